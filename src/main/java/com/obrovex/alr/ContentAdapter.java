/*
 * Renders each contents entry indented by its level. The active entry is underlined, and also bold
 * on the dark theme. Each row shows the entry's position as a percent and a page, and its size in
 * pages. Data come straight from AlReader3Content's ttl, sizeBook and active, so the activity must
 * fill them before the list draws. Rows reuse views through ViewHolder tags, and text sizes and
 * widths follow the same preference offsets as the other screens.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrovex.formats.AlContent;

public class ContentAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    final AlReader3Content content;
    
    public ContentAdapter(AlReader3Content cntnt, Context c) {
    	content = cntnt;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
	public int getCount() {
        return content.ttl.size();
    }

    @Override
	public Object getItem(int position) {
        return content.ttl.get(position);
    }

    @Override
	public long getItemId(int position) {
        return position;
    }

    @Override
	public View getView(int position, View convert, ViewGroup parent) {
         View convertView;
         convertView = convert;
         ViewHolder viewHolder;

         // Views are looked up only when a row is first inflated; recycled rows get their cached
         // holder from the tag.
         if (convertView == null) {
             convertView = mInflater.inflate(R.layout.content_item, null, true);
             viewHolder = new ViewHolder();
             viewHolder.titleView = (TextView)convertView.findViewById(R.id.header_tittle);
             viewHolder.positionView = (TextView)convertView.findViewById(R.id.header_position);
             viewHolder.sizeView = (TextView)convertView.findViewById(R.id.header_size);
            viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.ll_content_item);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_content_item);
             convertView.setTag(viewHolder);
         } else {
             viewHolder = (ViewHolder) convertView.getTag();
         }

         AlContent item = (AlContent) this.getItem(position);
        // An entry's size is the distance to the next entry's start, or to the book end for the
        // last entry. Starts 100 and 400 give 300; a last start of 900 in a book of 1000 gives
        // 100.
        int isize = content.sizeBook;
        if (position < getCount() - 1)
            isize = ((AlContent) this.getItem(position + 1)).positionS;
        isize = isize - item.positionS;

        viewHolder.imageView.setVisibility(View.GONE);
        // Indents 15dp per level in iType, so level 0 gets no padding.
        viewHolder.linearLayout.setPadding((int) (15.0f * AlApp.main_metrics.density) * item.iType, 0, 0, 0);

        viewHolder.titleView.setText(item.name);
        int f = PrefManager.isNeedWhiteTheme() ? Paint.UNDERLINE_TEXT_FLAG : Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG;
        int p = viewHolder.titleView.getPaintFlags();
        // Style flags are cleared first, so a recycled row that was active earlier loses its
        // highlight.
        p &= (~f);
        viewHolder.titleView.setPaintFlags(position == content.active ? p | f : p);

        int posMode = PrefManager.getInt(R.string.pref_posmode);
        String strPos = AlApp.main_resource.getString(R.string.infoPosition);
        // Modes 9 to 12 count pages by shifting: page = 1 + (pos >> mode), so mode 10 with pos
        // 5000 gives 5. Other modes divide by the calculator's page size, using 1024 when it is
        // not positive. The percentage is guarded against a zero book size.
        switch (posMode) {
            case 9:
            case 10:
            case 11:
            case 12:
                strPos = String.format(strPos, content.sizeBook > 0 ? (item.positionS * 100.0f) / content.sizeBook : 0, 1+ (item.positionS >> posMode));
                break;
            default:
                int i = AlApp.main_calc.getPageSize();
                if (i <= 0)
                    i = 1024;
                strPos = String.format(strPos, content.sizeBook > 0 ? (item.positionS * 100.0f) / content.sizeBook : 0, 1+ item.positionS / i);
                break;
        }

        String strSize = AlApp.main_resource.getString(R.string.infoSize);
        switch (posMode) {
            case 9:
            case 10:
            case 11:
            case 12:
                strSize = String.format(strSize, 1+ (isize >> posMode));
                break;
            default:
                int i = AlApp.main_calc.getPageSize();
                if (i <= 0)
                    i = 1024;
                strSize = String.format(strSize, 1+ isize / i);
                break;
        }


        viewHolder.positionView.setText(strPos);
        viewHolder.sizeView.setText(strSize);

        int fs = PrefManager.getInt(R.string.key_text_size);
        if (fs != 0) {
            // Title sizes use an offset of 22 instead of 15, with the same floor of 5.
            fs += 22;
            if (fs < 5)
                fs = 5;

            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
        }
        fs = PrefManager.getInt(R.string.key_addon_size);
        if (fs != 0) {
            fs += 15;
            if (fs < 5)
                fs = 5;

            viewHolder.positionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
            viewHolder.sizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
        }

        int fw = PrefManager.getInt(R.string.key_font_scalex);
        if (fw != 90) {
            viewHolder.titleView.setTextScaleX(fw / 100.0f);
            viewHolder.positionView.setTextScaleX(fw / 100.0f);
            viewHolder.sizeView.setTextScaleX(fw / 100.0f);
        }


        return convertView;
    }

}
