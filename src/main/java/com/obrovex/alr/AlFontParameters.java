package com.obrovex.alr;

/**
 * Metrics of the paint's current font, filled by AlFont.modifyPaint. height, def_line_down,
 * space_width, hyph_width and def_reserv are set only for the base style 0; the others follow
 * every style change.
 */
public class AlFontParameters {
	public float space_width_current = 0;
	public float space_width_standart = 0;
	public float space_width = 0;
	public float hyph_width_current = 0;
	public float hyph_width = 0;
	public float shadow = 0;

	public int height = 0;
	public int def_line_down = 0;
	public int def_reserv = 0;
	public int base_line_up = 0;
	public int base_line_down = 0;
	public int base_ascent = 0;
}
