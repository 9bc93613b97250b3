/*
 * Holds a character array and its length, tied to an owning AlFormats; data starts as null.
 */
package com.obrovex.formats;

public class AlFormats$StoredPar {
	public AlFormats$StoredPar(AlFormats formats) {
		super();
		this.parentFormats = formats;
		this.data = null;
	}

	final AlFormats parentFormats;
	public char[] data;
	public int length;
}
