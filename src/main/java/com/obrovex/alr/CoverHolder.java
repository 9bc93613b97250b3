package com.obrovex.alr;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The two views of a grid row that CoverManager fills: the cover image, whose tag holds the path
 * the row now expects, and the line that gets the short author and title text.
 */
public class CoverHolder {
	public ImageView imageView;
	public TextView textDescription0;
}
