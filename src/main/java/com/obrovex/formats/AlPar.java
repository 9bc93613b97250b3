package com.obrovex.formats;

/**
 * One paragraph of the text index. positionS and positionE are the first and the last source
 * byte, start and length the place in the text; iType0 holds the state flags at its start and
 * addon the packed code page and parser flags that beginParagraph restores.
 */
public class AlPar {
	public int positionS;
	public int positionE;
	public int start;
	public int length;
	public long iType0;
	public int addon;
	public long[] stack;
	public int[] cp;

	public static AlPar addPar(int positionS, int positionE, int start, int length, long iType0, int addon, long[] stack, int[] cp) {
		AlPar res = new AlPar();

		res.positionS = positionS;
		res.positionE = positionE;
		res.start = start;
		res.length = length;
		res.iType0 = iType0;
		res.addon = addon;
		res.stack = stack;
		res.cp = cp;

		return res;
	}

	@Override
	public String toString() {
		return start + "/" + length + " [" + positionS + "-" + positionE + "] 0x" + Long.toHexString(iType0) + " 0x" + Integer.toHexString(addon);
	}
}
