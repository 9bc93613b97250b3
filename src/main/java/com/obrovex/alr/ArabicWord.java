/*
 * Holds a start, end and type triple, plus a helper that grows the parallel text, style, pos and
 * width arrays of a calcVisual.OneItem.
 */
package com.obrovex.alr;

public class ArabicWord {

	public int start;
	public int end;
	public int type;
	

	
	/**
	 * Copies the first realLength entries into arrays twice as long and stores the new length, so
	 * 40 becomes 80; a realLength of 0 stays 0.
	 */
	static final void growBuffers(final calcVisual.OneItem base) {
		final int len = base.realLength<<1;

		char[] d = new char[len];
	    System.arraycopy(base.text, 0, d, 0, base.realLength);
	    base.text = d;

		long[] d0 = new long[len];
	    System.arraycopy(base.style, 0, d0, 0, base.realLength);
	    base.style = d0;

		int[] d1 = new int[len];
	    System.arraycopy(base.pos, 0, d1, 0, base.realLength);
	    base.pos = d1;

		float[] d2 = new float[len];
	    System.arraycopy(base.width, 0, d2, 0, base.realLength);
	    base.width = d2;
	    
	    base.realLength = len;

	}	

}
