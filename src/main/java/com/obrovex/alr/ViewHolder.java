/*
 * Holds a row's views, found once at inflation, so ContentAdapter.getView avoids repeated lookups
 * on recycled rows.
 */
package com.obrovex.alr;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder {
    public TextView titleView;
    public TextView positionView;
    public TextView sizeView;
    public LinearLayout linearLayout;
    public ImageView imageView;
}
