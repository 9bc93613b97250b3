/*
 * Reads one addon file of the book into a byte array once, in the constructor, and then serves it
 * from memory. pos moves from 0 up to memsz. A size of zero or less, or a failed fill, leaves
 * memsz at 0, so the stream is empty at once.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.InputStream;

/**
 * An addon file of the book (an archive entry, a file beside it) read whole into mem.
 */
public class MEMOInputStream extends InputStream {
	public byte[] mem;
	public int memsz;
	private int pos = 0;

	public MEMOInputStream(AlFormats format, int num, int size) {
		this(format.bookFile, num, size);
	}

	public MEMOInputStream(AlScan scan, int num, int size) {
		this(scan.file, num, size);
	}

	private MEMOInputStream(AlFiles file, int num, int size) {
		mem = new byte[Math.max(size, 0)];
		// memsz stays 0 when the fill fails, so a failed read ends the stream at once instead of
		// giving a buffer of zeros.
		memsz = size > 0 && file.fillExtermalFile(num, mem) ? size : 0;
	}

	@Override
	public int read() {
		// The & 0xff mask keeps a byte such as 0xFF from being returned as -1, which would read as
		// end of stream.
		return pos < memsz ? mem[pos++] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0)
			return 0;
		if (pos >= memsz)
			return -1;
		int n = Math.min(len, memsz - pos);
		System.arraycopy(mem, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public int available() {
		return memsz - pos;
	}
}
