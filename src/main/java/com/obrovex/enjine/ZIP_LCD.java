package com.obrovex.enjine;

/**
 * A record of the central directory of a zip archive, read at the file's readPosition.
 * Sizes of 0xffffffff (zip64) read as -1 until the extra field gives them.
 */
public class ZIP_LCD {
	long signature;
	char flags;
	int compression;
	int fileDate;
	long compressedSize;
	long uncompressedSize;
	int nameLength;
	int extraLength;
	int commentLength;
	long offset;

	long extCompressedSize;
	long extUncompressedSize;

	final char[] buffer = new char[65536];
	String name;

	// where the name of this record starts
	private int namePosition;

	public static void ReadLCD(ZIP_LCD rec, AlFiles mFile) {
		rec.signature = mFile.getDWord();
		mFile.getWord();	// version made by
		mFile.getWord();	// version needed
		rec.flags = mFile.getWord();
		rec.compression = mFile.getWord();
		mFile.getWord();	// time
		rec.fileDate = mFile.getWord();
		mFile.getDWord();	// crc
		rec.compressedSize = mFile.getDWord();
		rec.uncompressedSize = mFile.getDWord();
		rec.nameLength = mFile.getWord();
		rec.extraLength = mFile.getWord();
		rec.commentLength = mFile.getWord();
		mFile.getWord();	// disk
		mFile.getWord();	// internal attributes
		mFile.getDWord();	// external attributes
		rec.offset = mFile.getDWord();

		if (rec.compressedSize == 0xffffffffL)
			rec.compressedSize = -1;
		if (rec.uncompressedSize == 0xffffffffL)
			rec.uncompressedSize = -1;
		rec.extCompressedSize = 0;
		rec.extUncompressedSize = 0;
		rec.name = null;
		rec.namePosition = mFile.readPosition;
	}

	/**
	 * At the name of the record, reads len bytes of it into buffer as chars 0..255. Right after
	 * the name, reads the zip64 sizes from the extra field of len bytes without moving on.
	 */
	public static void ReadBuffer(ZIP_LCD rec, AlFiles mFile, int len) {
		if (mFile.readPosition == rec.namePosition) {
			for (int i = 0; i < len; i++)
				rec.buffer[i] = (char) mFile.getUByte();
			return;
		}

		int pos = mFile.readPosition;
		int end = pos + len;
		while (pos + 4 <= end) {
			int id = mFile.getUByte(pos) | (mFile.getUByte(pos + 1) << 8);
			int sz = mFile.getUByte(pos + 2) | (mFile.getUByte(pos + 3) << 8);
			pos += 4;
			if (id == 0x0001) {
				// the zip64 field holds only the values that are 0xffffffff in the record
				int p = pos;
				if (rec.uncompressedSize == -1 && p + 8 <= pos + sz) {
					rec.extUncompressedSize = readLong(mFile, p);
					p += 8;
				}
				if (rec.compressedSize == -1 && p + 8 <= pos + sz)
					rec.extCompressedSize = readLong(mFile, p);
				break;
			}
			pos += sz;
		}
	}

	private static long readLong(AlFiles mFile, int pos) {
		long res = 0;
		for (int i = 7; i >= 0; i--)
			res = (res << 8) | mFile.getUByte(pos + i);
		return res;
	}
}
