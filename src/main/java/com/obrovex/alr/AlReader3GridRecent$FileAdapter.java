/*
 * Feeds the recent-books grid from the activity's cursor, turning each row into a OneFileItem on
 * demand and binding it into a recycled item view. getCount pads the last row with empty cells
 * when a shelf background is set. For those padding positions getItem returns null and getItemId
 * returns -1, and getView draws them as blank shelf cells. setLayoutHeight sizes the cover and the
 * info block for each row, caching pixel metrics in adapter fields the first time it takes the
 * multi-column branch. Every cursor read first moves the shared activity cursor, so positions
 * passed to it must be below realCount.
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

public class AlReader3GridRecent$FileAdapter extends BaseAdapter {
    /**
     * Owning activity; its cursor, grid, shelf drawable and size settings are read on every bind.
     */
    final AlReader3GridRecent activity;
    private LayoutInflater mInflater;
    /**
     * Pixel padding and font line heights are computed once, on the first setLayoutHeight call
     * that takes the multi-column branch, and reused for all later rows; 0 in addonIamgeHeight
     * means they are not yet computed.
     */
    private int addonIamgeHeight = 0;
    private int addonTextHeight = 0;
    private int largeTextHeight = 0;
    private int smallTextHeight = 0;

    /**
     * Cursor row count saved by getCount, used by getItem and getItemId to tell real rows from
     * padding cells.
     */
    private int realCount;

    public AlReader3GridRecent$FileAdapter(AlReader3GridRecent a, Context context) {
        activity = a;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Example: 7 recent books, 3 columns, shelf on: lastCol is 1, so the count is 7 + 3 - 1 =
        // 9 cells, and positions 7 and 8 are padding. Without a shelf the count is the plain row
        // count.
        int numC = activity.mGrid.columnCount();
        realCount = activity.mCursor.getCount();
        if (activity.mBack != null) {
            int lastCol = realCount % numC;
            // pad the last shelf row with empty cells; realCount keeps the cursor size
            if (lastCol != 0)
                return realCount + numC - lastCol;
        }
        return realCount;
    }

    @Override
    public Object getItem(int position) {
        if (position >= realCount)
            return null;
        else {
            // Cursor columns map to the item constructor as: 0 id, 1 path, 5 display name, 3
            // position, 4 size, 2 last-read time.
            activity.mCursor.moveToPosition(position);
            return new AlReader3GridRecent$OneFileItem(activity, activity.mCursor.getInt(0),
                    activity.mCursor.getString(1),
                    activity.mCursor.getString(5),// title
                    activity.mCursor.getInt(3),
                    activity.mCursor.getInt(4),
                    activity.mCursor.getLong(2));

        }
    }

    @Override
    public long getItemId(int position) {
        if (position >= realCount)
            return -1;
        else {
            activity.mCursor.moveToPosition(position);
            return activity.mCursor.getInt(0);
        }
    }

    /**
     * Sets the cover width and the info block height. mul_t is the number of small text lines
     * reserved (getView passes 2 when the real author is shown), and cropSize picks the taller
     * minimum height in single-column list mode.
     */
    private void setLayoutHeight(AlReader3GridOpenFile.ViewHolder vh, int imageWidth, boolean isfb2, int mul_t, boolean cropSize) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.imageView
                .getLayoutParams();
        params.width = imageWidth;
        vh.imageView.setLayoutParams(params);

        // Single-column list without a shelf: the block wraps its content, is at least the full or
        // normal layer height, and the title is limited to two lines.
        if (activity.mBack == null && activity.mGrid.columnCount() == 1) {
            vh.textMain.setMaxLines(2);
            vh.linearLayout.setMinimumHeight(cropSize ? activity.fullLayerHeight : activity.normalLayerHeight);
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) vh.linearLayout
                    .getLayoutParams();
            lparams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            vh.linearLayout.setLayoutParams(lparams);
        } else {
            if (addonIamgeHeight == 0) {
                // The int cast happens before doubling, so at density 1.5 this is (int)(5.0) * 2 =
                // 10 px.
                addonIamgeHeight = (int) (3 * AlApp.main_metrics.density + 0.5f) * 2;
                addonTextHeight = (int) (3 * AlApp.main_metrics.density + 0.5f) * 2;

                Paint.FontMetrics fm = new Paint.FontMetrics();
                // Title text size is 22 dip plus the stored offset, floored at 5 dip, and its line
                // height is measured through the view's paint; the text size set here stays on the
                // view.
                int x = 22 + PrefManager.getInt(2131624590);
                if (x < 5) x = 5;
                vh.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, x);
                vh.textMain.getPaint().getFontMetrics(fm);
                largeTextHeight += (int) (fm.bottom - fm.top + fm.leading + 0.5f);

                x = 15 + PrefManager.getInt(2131624591);
                if (x < 5) x = 5;
                vh.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, x);
                vh.textLastTime.getPaint().getFontMetrics(fm);
                smallTextHeight = (int) (fm.bottom - fm.top + fm.leading + 0.5f);
            }

            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) vh.linearLayout
                    .getLayoutParams();

            // Block height follows the image: for isfb2 it is 1.5 times the width plus padding,
            // otherwise the width plus twice the padding. Example: width 100, padding 12 gives 100
            // + 50 + 12 = 162.
            lparams.height =
                    (isfb2
                            ? (imageWidth + (imageWidth >> 1) + addonIamgeHeight)
                            : (imageWidth + addonIamgeHeight * 2))
            ;

            // The block is raised to at least one title line, mul_t small lines and padding, so
            // the text always fits.
            int minH = addonTextHeight + largeTextHeight + smallTextHeight * mul_t;

            if (minH > lparams.height)
                lparams.height = minH;

            // Title lines that fit in what remains after the small lines and padding, with each
            // title line counted at 95% of its height. Example: 162 px, small 20, mul_t 1, padding
            // 12, title 30: (162 - 20 - 12) / 28.5 = 4.56, so 4 lines.
            float z = (lparams.height * 1.0f - smallTextHeight * mul_t - addonTextHeight) / (largeTextHeight * 0.95f);

            vh.textMain.setMaxLines((int) z);

            vh.linearLayout.setLayoutParams(lparams);
        }

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AlReader3GridOpenFile.ViewHolder vh = null; // view lookup cache stored in tag
        // Inflate and cache the child views in a ViewHolder only for new views; recycled views
        // reuse the holder from their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.a_list_alreader3gridrecent_item, null,
                    true);

            vh = new AlReader3GridOpenFile.ViewHolder();
            vh.layoutBack = (LinearLayout) convertView
                    .findViewById(R.id.LA_BACK);
            vh.textMain = (TextView) convertView
                    .findViewById(R.id.AR3G_NAME1);
            vh.textLastTime = (TextView) convertView
                    .findViewById(R.id.AR3G_NAME4);
            vh.textType = (TextView) convertView
                    .findViewById(R.id.AR3G_NAME3);
            vh.textDescription0 = (TextView) convertView
                    .findViewById(R.id.AR3G_NAME2);
            vh.linearLayout = (LinearLayout) convertView
                    .findViewById(R.id.LA_INFO);
            vh.imageView = (ImageView) convertView
                    .findViewById(R.id.ON_IMAGE);
            vh.separator = (TextView) convertView
                    .findViewById(R.id.text_tst);

            convertView.setTag(vh);
        } else {
            vh = (AlReader3GridOpenFile.ViewHolder) convertView.getTag();
        }

        AlReader3GridRecent$OneFileItem item = (AlReader3GridRecent$OneFileItem) getItem(position);

        // Layout is redone on every bind because a recycled view may have shown a different kind
        // of row; isfb2 is always passed as true here.
        APIWrap.setFilterImageView(vh.imageView);

        setLayoutHeight(vh,
                activity.useCover ? activity.fullImageWidth : activity.normalImageWidth,
                true,
                activity.useRealAuthor ? 2 : 1,
                (item != null && item.isCover && activity.useCover));

        vh.separator.setVisibility(activity.mBack == null ? View.VISIBLE : View.GONE);

        // Padding cell beyond the cursor: clear every field and the image tag, and keep only the
        // shelf background.
        if (item == null) {
            vh.textMain.setText(null);
            vh.textLastTime.setText(null);
            vh.textType.setText(null);
            vh.textDescription0.setText(null);
            vh.imageView.setImageBitmap(null);
            if (activity.mBack != null)
                vh.layoutBack.setBackgroundDrawable(activity.mBack);
            else
                vh.layoutBack.setBackgroundDrawable(null);
            vh.imageView.setTag(null);
            return convertView;
        } else {
            if (item.isCover) {
                vh.textDescription0.setVisibility(activity.useRealAuthor ? LinearLayout.VISIBLE : LinearLayout.GONE);
            } else {
                vh.textDescription0.setVisibility(LinearLayout.GONE);
            }
        }

        int fileSize = 0;
        long dateMod = 0;

        // The stored name may carry a suffix after ':'; only the part before it is checked on
        // disk, while the full name goes to the cover loader and into the image tag.
        String fileNameRaw = (item.name.indexOf(':') != -1 ?
                item.name.substring(0, item.name.indexOf(':')) : item.name);

        File flFile = new File(fileNameRaw);
        boolean fileExists = flFile.exists();
        if (fileExists) {
            dateMod = flFile.lastModified();
            // File length is truncated to int for the cover loader.
            fileSize = (int) flFile.length();
        }

        if (fileExists) {
            // Covers are requested only for formats flagged isCover, and only when covers or real
            // author names are enabled; the image tag holds the name being loaded, and other paths
            // set it to null.
            if (item.isCover && (activity.useCover || activity.useRealAuthor)) {
                vh.imageView.setTag(item.name);
                CoverManager.INSTANCE.loadBitmap(item.name, vh, fileSize, dateMod, 1, activity.useCover);
            } else {
                vh.imageView.setTag(null);
                vh.imageView.setImageResource(R.drawable.nocover_other_small);
            }
        } else {
            // A missing file gets the error image, no author line and the normal minimum height.
            vh.imageView.setTag(null);
            vh.textDescription0.setVisibility(LinearLayout.GONE);
            vh.linearLayout.setMinimumHeight(activity.normalLayerHeight);
            vh.imageView.setImageResource(R.drawable.nocover_other_error);
        }

        vh.textMain.setText(item.pname);

        vh.textLastTime.setText(item.info0);
        vh.textType.setText(item.info1);

        int x = PrefManager.getInt(2131624590);
        if (x != 0) {
            x += 22;

            if (x < 5)
                x = 5;

            vh.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, x);
        }
        x = PrefManager.getInt(2131624591);
        if (x != 0) {
            x += 15;

            if (x < 5)
                x = 5;

            vh.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, x);
            vh.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, x);
            vh.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, x);
        }

        x = PrefManager.getInt(2131624592);
        // Horizontal scale is stored in percent, with 90 taken as no change; 110, for example,
        // gives a scale of 1.10 on all four text views.
        if (x != 90) {
            float fx = x / 100.0f;
            vh.textMain.setTextScaleX(fx);
            vh.textLastTime.setTextScaleX(fx);
            vh.textType.setTextScaleX(fx);
            vh.textDescription0.setTextScaleX(fx);
        }

        // The background is set on each bind because a recycled view may carry the other state.
        if (activity.mBack != null)
            vh.layoutBack.setBackgroundDrawable(activity.mBack);
        else
            vh.layoutBack.setBackgroundDrawable(null);

        return convertView;
    }

}
