package com.obrovex.formats;

/**
 * A marked range of the text, from startPos to stopPos; -1 means no mark.
 */
public class AlMarker {
	public int startPos;
	public int stopPos;
	public boolean active;

	public AlMarker(int start, int stop) {
		startPos = start;
		stopPos = stop;
		active = true;
	}

	public static void clear(AlMarker m) {
		m.startPos = -1;
		m.stopPos = -1;
	}
}
