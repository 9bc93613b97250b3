/*
 * Supplies grid cells for the favorites list by reading rows from the activity's shared cursor and
 * turning each row into a OneFileItem. getCount records the real row count and, when a shelf
 * background is set, pads the count up to whole rows. getItem and getItemId rely on that recorded
 * count to return null or -1 for padding cells. getView inflates or recycles a cell, sizes it
 * through setLayoutHeight, then fills in text, the icon or cover, and the background from the item
 * and the preferences.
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

import com.obrovex.util.APIWrap;

import java.io.File;

public class AlReader3GridFavor$FileAdapter extends BaseAdapter {
    final AlReader3GridFavor favor;

    public AlReader3GridFavor$FileAdapter(AlReader3GridFavor favor, Context context) {
        super();
        this.favor = favor;

        // The inflater comes from the context passed in, which init_list supplies as the activity
        // itself.
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The grid's column count decides how much padding is needed; with one column no padding
        // can result, because every count divides by one.
        int nc = favor.mGrid.columnCount();

        // realCount is refreshed only here, so getItem and getItemId depend on getCount having run
        // after the cursor last changed.
        realCount = favor.mCursor.getCount();

        // Without a shelf background the rows are shown as they are. With one, 7 rows in 3 columns
        // give 7 + 3 - 7 % 3 = 9 cells, so two empty cells fill out the last shelf row.
        if (favor.mBack == null || (realCount % nc) == 0) {
            return realCount;
        } else
            return realCount + nc - (realCount % nc);
    }

    @Override
    public Object getItem(int position) {
        // Positions past the real rows are shelf padding and yield null, which getView, the click
        // handler and the context menu all treat as an empty cell.
        if (position >= realCount) return null;

        // The cursor is shared with the activity and is left at this position; its columns are
        // read as id, file name, display name and time.
        favor.mCursor.moveToPosition(position);

        return new AlReader3GridFavor$OneFileItem(favor, favor.mCursor.getInt(0), favor.mCursor.getString(1), favor.mCursor.getString(2), favor.mCursor.getLong(3));
    }

    /**
     * Number of cursor rows as of the last getCount; cells at or beyond this index are padding.
     */
    private int realCount;

    @Override
    public long getItemId(int position) {
        // Padding cells get the id -1.
        if (position >= realCount) return -1;

        favor.mCursor.moveToPosition(position);
        return (long)favor.mCursor.getInt(0);
    }

    /**
     * Extra vertical space, twice three density-scaled pixels, added to the image height; a value
     * of zero also marks that the cached sizes have not been computed yet.
     */
    private int addonIamgeHeight = 0;
    private int addonTextHeight = 0;

    /**
     * Line heights of the title and of the small text lines, measured once from the preference
     * font sizes on the first layout that is not single-column without shelf; each new adapter
     * measures them again.
     */
    private int largeTextHeight = 0;
    private int smallTextHeight = 0;

    /**
     * Sets the image width, the cell height and the title's line limit. A single-column list
     * without shelf uses a wrap-content height with a minimum taken from the activity's layer
     * heights. Otherwise the height is fixed from the image width, grown if needed to fit the
     * title plus countLineSmall small lines, and the title gets as many lines as fit in the space
     * left.
     */
    private void setLayoutHeight(AlReader3GridOpenFile.ViewHolder holder, int mainwidth, boolean small, int countLineSmall, boolean isAll) {

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
        param.width = mainwidth;
        holder.imageView.setLayoutParams(param);

        if (favor.mBack == null && favor.mGrid.columnCount() == 1) {
            holder.textMain.setMaxLines(2);

            // isAll selects the taller minimum, used for items whose file type has covers.
            holder.linearLayout.setMinimumHeight(isAll ? favor.fullLayerHeight : favor.normalLayerHeight);

            LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();

            param2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            holder.linearLayout.setLayoutParams(param2);

            return;
        }

        if (addonIamgeHeight == 0) {
            // For example, density 2 gives (int)(6.5) * 2 = 12 pixels.
            addonIamgeHeight = (int) (AlApp.main_metrics.density * 3 + 0.5f) * 2;
            addonTextHeight = (int) (AlApp.main_metrics.density * 3 + 0.5f) * 2;

            Paint.FontMetrics fm = new Paint.FontMetrics();

            // The title size is 22 dip plus the preference offset and is never below 5 dip;
            // getView applies the same rule when the offset is nonzero.
            int fsize = 22 + PrefManager.getInt(2131624590);
            if (fsize < 5)
                fsize = 5;

            // The size is set on the holder's own text view before measuring, so the metrics come
            // from that view's paint at that size.
            holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsize);
            holder.textMain.getPaint().getFontMetrics(fm);

            largeTextHeight += (int) (fm.bottom - fm.top + fm.leading + 0.5f);

            fsize = 15 + PrefManager.getInt(2131624591);
            if (fsize < 5) fsize = 5;

            holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsize);
            holder.textLastTime.getPaint().getFontMetrics(fm);

            smallTextHeight = (int) (fm.bottom - fm.top + fm.leading + 0.5f);
        }

        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();

        if (small) {
            // Small cells are one and a half times as tall as they are wide: a width of 100
            // becomes 150, then 162 with a 12 pixel addon.
            mainwidth += (mainwidth >> 1);
            param2.height = mainwidth + addonIamgeHeight;
        } else
            param2.height = mainwidth + addonIamgeHeight * 2;

        // The height must at least hold the padding, one title line and countLineSmall small
        // lines.
        int minHeight = addonTextHeight + largeTextHeight + countLineSmall * smallTextHeight;

        if (minHeight > param2.height) {
            param2.height = minHeight;
        }

        float calc = ((float) param2.height);

        // The space left after the small lines and the padding is divided by 95 percent of a title
        // line height; for example (162 - 2*25 - 12) / (0.95*40) = 2.6, which truncates to 2
        // lines.
        int maxline = (int)((calc - countLineSmall * smallTextHeight - addonTextHeight) / (0.95f * (float) largeTextHeight));

        holder.textMain.setMaxLines(maxline);

        holder.linearLayout.setLayoutParams(param2);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlReader3GridOpenFile.ViewHolder holder;
        // New cells are inflated and their subviews cached in a ViewHolder tag; recycled cells
        // reuse that holder, so each field below has to be reset on every call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item, null, true);

            holder = new AlReader3GridOpenFile.ViewHolder();
            holder.layoutBack = (LinearLayout) convertView.findViewById(R.id.maint);
            holder.textMain = (TextView) convertView.findViewById(R.id.item_main_topleft);
            holder.textLastTime = (TextView) convertView.findViewById(R.id.item_main_bottomleft);
            holder.textType = (TextView) convertView.findViewById(R.id.item_main_bottomright);
            holder.textDescription0 = (TextView) convertView.findViewById(R.id.item_main_second);
            holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.llayout);
            holder.imageView = (ImageView) convertView.findViewById(R.id.list_item_icon);

            holder.separator = (TextView)convertView.findViewById(R.id.separator);

            convertView.setTag(holder);
        } else {
            holder = (AlReader3GridOpenFile.ViewHolder) convertView.getTag();
        }


        APIWrap.setFilterImageView(holder.imageView);

        // getItem moves the shared cursor and returns null for padding cells.
        AlReader3GridFavor$OneFileItem fileitem = (AlReader3GridFavor$OneFileItem) getItem(position);

        // Cells always use the small layout with two small text lines; the width depends on
        // whether covers are on.
        setLayoutHeight(holder, (favor.useCover ? favor.fullImageWidth : favor.normalImageWidth), true, 2, (fileitem != null && fileitem.isCover));

        // The separator is shown only when no shelf background is drawn.
        holder.separator.setVisibility(favor.mBack == null ? View.VISIBLE : View.GONE);

        // Padding cells are cleared of every text, image and tag left over from recycling, but
        // still get the shelf background so the shelf drawing spans the whole row.
        if (fileitem == null) {
            holder.textMain.setText(null);
            holder.textLastTime.setText(null);
            holder.textType.setText(null);
            holder.textDescription0.setText(null);
            holder.imageView.setImageBitmap(null);

            if (favor.mBack != null) {
                holder.layoutBack.setBackgroundDrawable(favor.mBack);
            } else {
                holder.layoutBack.setBackgroundDrawable(null);
            }

            holder.imageView.setTag(null);

            return convertView;
        }

        // A cover is requested only when covers are enabled and OneFileItem marked the file type
        // as having covers.
        boolean needCover = favor.useCover && fileitem.isCover;

        // Names containing a colon are cut at the first colon for the file checks, for example
        // "/sdcard/a.zip:b.fb2" gives "/sdcard/a.zip". The full name is still used for the cover
        // request and for the second line.
        String fn = fileitem.fname.indexOf(':') != -1 ?fileitem.fname.substring(0, fileitem.fname.indexOf(':')) : fileitem.fname;

        java.io.File fullFName = new java.io.File(fn);

        // Existence, size and modification time come from the file system; a missing file shows
        // the delete icon instead of a cover.
        boolean fileExist = fullFName.exists();
        int size = (int)fullFName.length();
        long dtime = (int)fullFName.lastModified();


        // The second line shows the full name only when that name does not already end with the
        // display name.
        if (fileitem.fname.endsWith(fileitem.pname)) {
            holder.textDescription0.setVisibility(View.GONE);
        } else {
            holder.textDescription0.setVisibility(View.VISIBLE);
            holder.textDescription0.setText(fileitem.info3);
        }


        if (needCover) {
            if (fileExist) {
				// The tag is set to the name being loaded and cleared in every other branch, so a
				// recycled view carries a name only while a cover was requested for it.
				holder.imageView.setTag(fileitem.fname);
                CoverManager.INSTANCE.loadBitmap(fileitem.fname, holder, size, dtime, 0, true);
			} else {
				holder.imageView.setTag(null);
                holder.imageView.setImageResource(R.drawable.delete);
            }
        } else {
            holder.imageView.setTag(null);
            holder.imageView.setImageResource(fileExist ? R.drawable.cvr : R.drawable.delete);
        }

        holder.textMain.setText(fileitem.pname);
        holder.textLastTime.setText(fileitem.info0);
        holder.textType.setText(fileitem.info1);

        // An offset of zero keeps the size from the layout. Otherwise the rule of 22 plus the
        // offset with a minimum of 5 applies, so -20 gives 2, which is raised to 5.
        int fsize = PrefManager.getInt(2131624590);
        if (fsize != 0) {
            fsize = 22 + fsize;

            if (fsize < 5)
                fsize = 5;

            holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsize);
        }
        // Small text lines use a base of 15 dip with the same minimum of 5.
        fsize = PrefManager.getInt(2131624591);
        if (fsize != 0) {
            fsize = 15 + fsize;

            if (fsize < 5)
                fsize = 5;

            holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsize);
            holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsize);
            holder.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fsize);
        }

        // The horizontal scale is the preference divided by 100, so 80 gives 0.8; the value 90
        // leaves the views' scale untouched.
        fsize = PrefManager.getInt(2131624592);
        if (fsize != 90) {
            holder.textMain.setTextScaleX(fsize / 100f);
            holder.textLastTime.setTextScaleX(fsize / 100f);
            holder.textType.setTextScaleX(fsize / 100f);
            holder.textDescription0.setTextScaleX(fsize / 100f);
        }

        // The background is set again on every bind because a recycled cell may carry a different
        // one.
        if (favor.mBack != null) {
            holder.layoutBack.setBackgroundDrawable(favor.mBack);
        } else {
            holder.layoutBack.setBackgroundDrawable(null);
        }

        return convertView;
    }

    private LayoutInflater mInflater;
}
