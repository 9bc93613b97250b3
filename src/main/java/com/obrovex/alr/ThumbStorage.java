/*
 * Public holder for a byte array, initially null, and an int.
 */
package com.obrovex.alr;

public class ThumbStorage {
	private static final int BUFF_SIZE = 1024;
	
	public byte[] data = null;
	public int sz = 0;
}
