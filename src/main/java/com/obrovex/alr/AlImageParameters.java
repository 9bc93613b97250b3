package com.obrovex.alr;

/**
 * Size of the image being laid out: real_width and real_height as decoded, width and height as
 * it is placed on the page.
 */
public class AlImageParameters {
	public int width = 0;
	public int height = 0;
	public int real_width = 0;
	public int real_height = 0;
}
