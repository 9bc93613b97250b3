/*
 * Feeds the catalog's listGoto entries to a list view, one short row per entry showing an icon,
 * the entry name and a second label. getView reuses recycled rows through a holder kept as the
 * view's tag. It picks the icon and label from the entry's rst value, then applies the user's text
 * size and horizontal scale preferences on every bind, so a changed setting shows on the next
 * redraw.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovex.util.APIWrap;

class AlReader3GridCatalog$GotoAdapter extends BaseAdapter {
    final com.obrovex.alr.AlReader3GridCatalog catalog;
    private LayoutInflater mInflater;

    @Override
    public int getCount() {
        // A null list counts as empty, so the view asks for no items before the catalog has filled
        // it.
        return this.catalog.listGoto == null ? 0 : this.catalog.listGoto.size();
    }

    @Override
    public Object getItem(int position) {
        return this.catalog.listGoto.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public AlReader3GridCatalog$GotoAdapter(final AlReader3GridCatalog catalog, Context context) {
        super();
        this.catalog = catalog;
        this.mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlReader3GridCatalog$ViewShortHolder holder;

        // New rows are inflated once and their child views cached in a holder; recycled rows get
        // that holder back from their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_catalogshort, null, true);

            holder = new AlReader3GridCatalog$ViewShortHolder();

            holder.textView0 = (TextView) convertView.findViewById(R.id.textView);
            holder.textView2 = (TextView) convertView.findViewById(R.id.textView2);

            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

            convertView.setTag(holder);
        } else {
            holder = (AlReader3GridCatalog$ViewShortHolder) convertView.getTag();
        }

        final AlReader3GridCatalog$OneFileItem i = (AlReader3GridCatalog$OneFileItem) getItem(position);

        holder.textView0.setText(i.name);
        holder.textView2.setText(null);

        // An rst of 1 gets the open-folder icon and label; any other value gets the book icon and
        // the action label.
        if (i.rst == 1) {
            holder.imageView.setImageResource(R.drawable.folder_open);
            holder.textView2.setText(R.string.open_file_folder);
        } else {
            holder.imageView.setImageResource(R.drawable.book_orange);
            holder.textView2.setText(R.string.action);

        }
        APIWrap.setFilterImageView(holder.imageView);

        // A stored 0 keeps the layout's size; any other value is an offset from 22 dip, floored at
        // 5, so 4 gives 26 and -20 gives 5.
        int s = PrefManager.getInt(R.string.key_text_size);
        if (s != 0) {
            s += 22;
            if (s < 5) s = 5;
            holder.textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
        }

        // The second label uses the same scheme based on 15 dip.
        s = PrefManager.getInt(R.string.key_addon_size);
        if (s != 0) {
            s += 15;
            if (s < 5) s = 5;
            holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
        }


        // The scale is stored in percent, so 110 stretches the text to 1.1 times its normal width.
        s = PrefManager.getInt(R.string.key_font_scalex);
        if (s != 90) {
            holder.textView0.setTextScaleX(s / 100.0f);
            holder.textView2.setTextScaleX(s / 100.0f);
        }

        return convertView;
    }
}
