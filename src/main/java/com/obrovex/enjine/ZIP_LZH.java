package com.obrovex.enjine;

/**
 * The local header before each entry of a zip archive; its name and extra field lie between the
 * header and the data.
 */
public class ZIP_LZH {
	int nameLength;
	int extraLength;

	public static void ReadLZH(ZIP_LZH rec, AlFiles mFile) {
		// signature, version, flags, compression, time, date, crc, sizes: 26 bytes
		mFile.readPosition += 26;
		rec.nameLength = mFile.getWord();
		rec.extraLength = mFile.getWord();
	}
}
