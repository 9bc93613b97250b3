package com.obrovex.alr;

import android.graphics.Bitmap;

import com.obrovex.formats.AlImage;

/**
 * One slot of calcVisual's decoded-image cache: the image, its name and the halving it was
 * decoded with, and the bitmap (null when decoding failed).
 */
public class StoredImage {
	public AlImage ais = null;
	public String name = null;
	public int scale = 0;
	public Bitmap image = null;
}
