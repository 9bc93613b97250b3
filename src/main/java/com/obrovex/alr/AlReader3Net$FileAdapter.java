/*
 * Presents the rows of the owning activity's recent-files cursor as list items without copying
 * them. Each getItem or getItemId call moves the shared cursor to that row and reads it, and
 * getItem builds a fresh AlReader3Net$OneFileItem each time. The adapter is therefore only usable
 * while net.mCursor is open, and the activity replaces it whenever it swaps the cursor. getView
 * reuses AlReader3GridOpenFile's ViewHolder, colours the icon by whether the file exists on disk,
 * and applies the text size and scale preferences.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrovex.util.APIWrap;

import java.io.File;

public class AlReader3Net$FileAdapter extends BaseAdapter {
    final com.obrovex.alr.AlReader3Net net;

    private Context mContext;
    private LayoutInflater mInflater;

    @Override
    public int getCount() {
        // The count comes straight from the cursor, which init_list replaces together with this
        // adapter.
        return this.net.mCursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        this.net.mCursor.moveToPosition(position);

        // Columns are read as 0 id, 1 name, 5 display name, 3 position, 4 size and 2 the
        // timestamp, matching the constructor's parameter order.
        final AlReader3Net$OneFileItem i = new AlReader3Net$OneFileItem(net, this.net.mCursor.getInt(0), this.net.mCursor.getString(1), this.net.mCursor.getString(5),
                this.net.mCursor.getInt(3), this.net.mCursor.getInt(4), this.net.mCursor.getLong(2)
        );

        return i;
    }

    @Override
    public long getItemId(int position) {
        this.net.mCursor.moveToPosition(position);

        // Column 0 is the id used for deleting a row and for comparing against the open book.
        return this.net.mCursor.getInt(0);
    }

    public AlReader3Net$FileAdapter(final AlReader3Net net, Context context) {
        super();
        this.net = net;
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlReader3GridOpenFile.ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.usr_open_net_list, null, true);

            holder = new AlReader3GridOpenFile.ViewHolder();

            holder.textMain = (TextView) convertView.findViewById(R.id.textView);
            holder.textLastTime = (TextView) convertView.findViewById(R.id.textView0);
            holder.textType = (TextView) convertView.findViewById(R.id.textView2);
            holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linear_layout);

            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

            convertView.setTag(holder);
        } else {
            holder = (AlReader3GridOpenFile.ViewHolder) convertView.getTag();
        }

        APIWrap.setFilterImageView(holder.imageView);

        final AlReader3Net$OneFileItem i = (AlReader3Net$OneFileItem)getItem(position);

        // the part before ':' is the path of the file on disk
        String fname = i.name;
        // For example "a.zip:inner" checks "a.zip"; a name without ':' is checked whole.
        if (i.name.indexOf(':') != -1)
            fname = i.name.substring(0, i.name.indexOf(':'));

        // The existence check runs on every bind, so the icon follows files moved or deleted since
        // the entry was stored: blue if the path exists, red if not.
        if (new File(fname).exists())
            holder.imageView.setImageResource(R.drawable.file_blue);
        else
            holder.imageView.setImageResource(R.drawable.file_red);

        holder.textMain.setText(i.pname);
        holder.textLastTime.setText(i.info0);
        holder.textType.setText(i.info1);

        // The main line follows the catalog rule: 0 keeps the layout size, otherwise 22 plus the
        // value, floored at 5.
        int s = PrefManager.getInt(R.string.key_text_size);
        if (s != 0) {
            s += 22;
            if (s < 5) s = 5;
            holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
        }

        s = PrefManager.getInt(R.string.key_addon_size);
        // Both secondary lines share one size based on 15 dip.
        if (s != 0) {
            s += 15;
            if (s < 5) s = 5;
            holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
            holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
        }


        s = PrefManager.getInt(R.string.key_font_scalex);
        // The percent scale is applied to all three lines alike.
        if (s != 90) {
            holder.textMain.setTextScaleX(s / 100.0f);
            holder.textLastTime.setTextScaleX(s / 100.0f);
            holder.textType.setTextScaleX(s / 100.0f);
        }

        return convertView;
    }
}
