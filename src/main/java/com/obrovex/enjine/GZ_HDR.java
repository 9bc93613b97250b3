/*
 * Holds the fixed fields of a gzip member header: ReadHDR reads magic, method, flags, modification
 * time, extra flags and OS type in order from mFile's current position.
 */
package com.obrovex.enjine;

public class GZ_HDR {
	char magic;
	char method;
	char flags;
	long modTime;
	char extraFlags;
	char osType;
	
	int position = 0;
	char buffer[] = new char[256];
	
	public static final void ReadHDR(GZ_HDR rec, AlFiles mFile) {
		rec.magic = mFile.getWord();
		rec.method = (char) mFile.getUByte();
		rec.flags = (char) mFile.getUByte();
		rec.modTime = mFile.getDWord();
		rec.extraFlags = (char) mFile.getUByte();
		rec.osType = (char) mFile.getUByte();
	}
}
