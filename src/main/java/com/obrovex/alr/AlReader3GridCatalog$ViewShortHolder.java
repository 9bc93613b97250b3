/*
 * Caches one catalog row's views, kept as that row's tag.
 */
package com.obrovex.alr;

import android.widget.ImageView;
import android.widget.TextView;

class AlReader3GridCatalog$ViewShortHolder {
    public TextView textView0;
    public TextView textView2;
    public ImageView imageView;
}
