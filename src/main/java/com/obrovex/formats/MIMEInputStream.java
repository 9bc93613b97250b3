/*
 * Decodes base64 text that lies in the book file between two positions, one byte per read() call.
 * The only state between calls is a bit accumulator and the flags. Chars between '<' and '>' are
 * skipped. The first '=' sets done, so every later read() returns -1. The standard alphabet and
 * its URL-safe form are both accepted.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.InputStream;

/**
 * Base64 data of the source bytes positionS..positionE, decoded. Blanks, stray bytes and any
 * markup around the data (the tags of the element that holds it) are skipped; '=' ends it.
 */
public class MIMEInputStream extends InputStream {
	private final AlFiles file;
	private int pos;
	private final int end;
	private int bits = 0;
	private int bitCount = 0;
	private boolean inTag = false;
	private boolean done = false;

	public MIMEInputStream(AlFormats format, int positionS, int positionE) {
		this(format.bookFile, positionS, positionE);
	}

	public MIMEInputStream(AlScan scan, int positionS, int positionE) {
		this(scan.file, positionS, positionE);
	}

	private MIMEInputStream(AlFiles file, int positionS, int positionE) {
		this.file = file;
		pos = positionS;
		end = Math.min(positionE, file.getSize());
	}

	private static int value(int ch) {
		if (ch >= 'A' && ch <= 'Z') return ch - 'A';
		if (ch >= 'a' && ch <= 'z') return ch - 'a' + 26;
		if (ch >= '0' && ch <= '9') return ch - '0' + 52;
		// '-' and '_' are the URL-safe forms of '+' and '/'.
		if (ch == '+' || ch == '-') return 62;
		if (ch == '/' || ch == '_') return 63;
		return -1;
	}

	@Override
	public int read() {
		while (!done && pos < end) {
			int ch = file.getUByte(pos++);
			if (inTag) {
				if (ch == '>')
					inTag = false;
				continue;
			}
			if (ch == '<') {
				inTag = true;
				continue;
			}
			if (ch == '=') {
				done = true;
				break;
			}
			int v = value(ch);
			if (v == -1)
				continue;
			// Each char adds 6 bits, and a byte is given once 8 are pending. For "TW" the values
			// are 19 and 22, giving bits 1238 with 12 pending. Then 1238 >> 4 = 77, and 4 bits are
			// left for the next call. Bits pushed off the top of the int are never read again.
			bits = (bits << 6) | v;
			bitCount += 6;
			if (bitCount >= 8) {
				bitCount -= 8;
				return (bits >> bitCount) & 0xff;
			}
		}
		return -1;
	}
}
