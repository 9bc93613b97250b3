package com.obrovex.alr;

import android.graphics.Bitmap;

/**
 * What CoverManager loads for one book: the cover picture and the short "author • title" text.
 * Both stay null until the loader fills them.
 */
public class CoverData {
	public Bitmap bitmap = null;
	public String text = null;
}
