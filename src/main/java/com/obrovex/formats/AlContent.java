/*
 * Holds one named entry with a start position and an integer type; addContent builds it, cutting
 * any name over 256 characters to 255 plus an ellipsis.
 */
package com.obrovex.formats;

public class AlContent {
	public String name = null;
	public int positionS = 0;
	public int iType = 0;

	public static AlContent addContent(String name, int positionS, int iType) {
		AlContent res = new AlContent();

		// long titles are cut and end with an ellipsis
		res.name = (name.length() > 256) ? name.substring(0, 255) + '\u2026' : name;
		res.positionS = positionS;
		res.iType = iType;

		return res;
	}

	@Override
	public String toString() {
		return iType + "/" + name + "/" + positionS;
	}
}
