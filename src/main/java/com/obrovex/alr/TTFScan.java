package com.obrovex.alr;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the family name and the style of a TrueType or OpenType font file from its 'name',
 * 'OS/2' and 'head' tables. Type is 0 regular, 1 bold, 2 italic, 3 bold italic, the index into
 * FontInfo.aFile.
 */
public class TTFScan {

	private TTFScan() {
	}

	public static TTFInfo getTTFInfo(File file) {
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(file, "r");

			int version = f.readInt();
			// 0x00010000, 'true' or 'OTTO'
			if (version != 0x00010000 && version != 0x74727565 && version != 0x4f54544f)
				return null;

			int numTables = f.readUnsignedShort();
			f.skipBytes(6);

			long nameOff = -1, os2Off = -1, headOff = -1;
			int nameLen = 0, os2Len = 0;
			for (int i = 0; i < numTables; i++) {
				int tag = f.readInt();
				f.skipBytes(4);
				long off = f.readInt() & 0xffffffffL;
				int len = f.readInt();
				switch (tag) {
					case 0x6e616d65: // name
						nameOff = off;
						nameLen = len;
						break;
					case 0x4f532f32: // OS/2
						os2Off = off;
						os2Len = len;
						break;
					case 0x68656164: // head
						headOff = off;
						break;
				}
			}

			if (nameOff == -1 || nameLen <= 6)
				return null;

			TTFInfo res = new TTFInfo();
			res.Name = readFamily(f, nameOff);
			if (res.Name == null)
				return null;

			if (os2Off != -1 && os2Len >= 64) {
				f.seek(os2Off + 62);
				int fsSelection = f.readUnsignedShort();
				res.Type = ((fsSelection & 0x20) != 0 ? 1 : 0) | ((fsSelection & 0x01) != 0 ? 2 : 0);
			} else if (headOff != -1) {
				f.seek(headOff + 44);
				int macStyle = f.readUnsignedShort();
				res.Type = ((macStyle & 0x01) != 0 ? 1 : 0) | ((macStyle & 0x02) != 0 ? 2 : 0);
			}

			return res;
		} catch (Exception e) {
			return null;
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The family (name id 1) in US English from the Windows platform, else from any Windows or
	 * Unicode record, else the Macintosh Roman one.
	 */
	private static String readFamily(RandomAccessFile f, long nameOff) throws IOException {
		f.seek(nameOff);
		f.skipBytes(2);
		int count = f.readUnsignedShort();
		long strings = nameOff + f.readUnsignedShort();

		String best = null;
		int bestRank = 0;
		for (int i = 0; i < count; i++) {
			f.seek(nameOff + 6 + i * 12L);
			int platform = f.readUnsignedShort();
			int encoding = f.readUnsignedShort();
			int language = f.readUnsignedShort();
			int nameId = f.readUnsignedShort();
			int len = f.readUnsignedShort();
			int off = f.readUnsignedShort();

			if (nameId != 1 || len == 0)
				continue;

			int rank;
			if (platform == 3 && language == 0x409)
				rank = 4;
			else if (platform == 3 || platform == 0)
				rank = 3;
			else if (platform == 1 && encoding == 0)
				rank = 2;
			else
				continue;
			if (rank <= bestRank)
				continue;

			byte[] b = new byte[len];
			f.seek(strings + off);
			f.readFully(b);

			String s;
			if (platform == 1) {
				StringBuilder sb = new StringBuilder(len);
				for (int j = 0; j < len; j++)
					sb.append((char) (b[j] & 0xff));
				s = sb.toString();
			} else {
				s = new String(b, "UTF-16BE");
			}
			s = s.trim();
			if (s.length() == 0)
				continue;

			best = s;
			bestRank = rank;
		}
		return best;
	}
}
