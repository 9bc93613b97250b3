package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.InputStream;

/**
 * Hex data of the source bytes positionS..positionE (as pictures are kept in RTF), decoded two
 * digits to a byte; anything that is no hex digit is skipped.
 */
public class HEXInputStream extends InputStream {
	private final AlFiles file;
	private int pos;
	private final int end;

	public HEXInputStream(AlFormats format, int positionS, int positionE) {
		file = format.bookFile;
		pos = positionS;
		end = Math.min(positionE, file.getSize());
	}

	private int nextDigit() {
		while (pos < end) {
			char ch = (char) file.getUByte(pos++);
			if (AlSymbols.isHEXDigit(ch))
				return Character.digit(ch, 16);
		}
		return -1;
	}

	@Override
	public int read() {
		int hi = nextDigit();
		int lo = nextDigit();
		if (hi == -1 || lo == -1)
			return -1;
		return (hi << 4) | lo;
	}
}
