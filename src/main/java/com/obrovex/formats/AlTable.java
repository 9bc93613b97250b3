package com.obrovex.formats;

/**
 * A table kept as its source byte range.
 */
public class AlTable {
	public int positionS = 0;
	public int positionE = 0;

	@Override
	public String toString() {
		return positionS + "-" + positionE;
	}
}
