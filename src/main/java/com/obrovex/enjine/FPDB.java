package com.obrovex.enjine;

import java.util.ArrayList;

/**
 * A Palm database book: the record list of the PDB and its text records, decompressed one at a
 * time, as one stream. For a PalmDoc (TEXtREAd) book the stream is plain text; FMOBI reads the
 * MOBI header over the same records. The records themselves are the addon files of the book.
 */
public class FPDB extends AlFiles {

	public static final int PDB_PALMDOC = 9;
	public static final int PDB_MOBI = 10;
	public static final int PDB_UNKNOWN = 11;

	static final int COMPRESS_NONE = 1;
	static final int COMPRESS_PALMDOC = 2;
	static final int COMPRESS_HUFF = 17480;

	protected int[] recStart;
	protected int[] recSize;

	protected int compression = COMPRESS_NONE;
	protected int textRecords = 0;
	/**
	 * The MOBI extra record data flags: what trails each text record.
	 */
	protected int extraFlags = 0;

	private int[] textStart;

	private int cacheRecord = -1;
	private byte[] cacheData = null;
	private int cacheLength = 0;

	protected byte[] recBuf = null;

	protected byte[] outBuf = new byte[8192];
	protected int outLen = 0;

	public FPDB(String file_name, AlFiles mF, ArrayList<AlFileList> fL) {
		this(mF, fL);
		fileType = PDB_PALMDOC;
		initText();
		fileName = defaultFileName();
	}

	protected FPDB(AlFiles mF, ArrayList<AlFileList> fL) {
		parent = mF;
		fileList = fL;

		int cnt = Math.max(getBE16(mF, 76), 0);
		int all = mF.getSize();
		recStart = new int[cnt];
		recSize = new int[cnt];
		for (int i = 0; i < cnt; i++)
			recStart[i] = getBE32(mF, 78 + i * 8);
		for (int i = 0; i < cnt; i++) {
			int end = i + 1 < cnt ? recStart[i + 1] : all;
			recSize[i] = Math.max(Math.min(end, all) - recStart[i], 0);
		}

		if (cnt > 0) {
			compression = getBE16(mF, recStart[0]);
			textRecords = Math.min(getBE16(mF, recStart[0] + 8), cnt - 1);
		}
	}

	static int getBE16(AlFiles f, int pos) {
		return (f.getUByte(pos) << 8) | f.getUByte(pos + 1);
	}

	static int getBE32(AlFiles f, int pos) {
		return (f.getUByte(pos) << 24) | (f.getUByte(pos + 1) << 16) | (f.getUByte(pos + 2) << 8) | f.getUByte(pos + 3);
	}

	static int getBE16(byte[] b, int pos) {
		return ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
	}

	static int getBE32(byte[] b, int pos) {
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	private static String getType(AlFiles f) {
		StringBuilder sb = new StringBuilder(8);
		for (int i = 60; i < 68; i++)
			sb.append((char) f.getUByte(i));
		return sb.toString();
	}

	/**
	 * What kind of Palm database f holds: PDB_MOBI for a MOBI book (BOOKMOBI) without DRM,
	 * PDB_PALMDOC for a PalmDoc book (TEXtREAd), PDB_UNKNOWN for any other or encrypted one
	 * (FPDBUnk tells so), 0 when f is no Palm database. The list is left as it is.
	 */
	static public int isPDBFile(String firstFileName, AlFiles mF, ArrayList<AlFileList> fL, String ext) {
		if (ext != null && !ext.equalsIgnoreCase(".pdb") && !ext.equalsIgnoreCase(".prc") && !ext.equalsIgnoreCase(".mobi") &&
				!ext.equalsIgnoreCase(".azw") && !ext.equalsIgnoreCase(".azw3"))
			return 0;

		int all = mF.getSize();
		if (all < 78 + 8 + 16)
			return 0;

		int cnt = getBE16(mF, 76);
		if (cnt < 1 || 78 + cnt * 8 > all)
			return 0;

		// record offsets must lie in the file, one after another
		int last = 78 + cnt * 8;
		for (int i = 0; i < cnt; i++) {
			int pos = getBE32(mF, 78 + i * 8);
			if (pos < last || pos > all)
				return 0;
			last = pos;
		}

		String type = getType(mF);
		int rec0 = getBE32(mF, 78);
		int compression = getBE16(mF, rec0);

		if (type.equals("BOOKMOBI")) {
			if (getBE16(mF, rec0 + 12) != 0)
				return PDB_UNKNOWN;
			if (compression != COMPRESS_NONE && compression != COMPRESS_PALMDOC && compression != COMPRESS_HUFF)
				return PDB_UNKNOWN;
			return PDB_MOBI;
		}

		if (type.equals("TEXtREAd")) {
			if (compression != COMPRESS_NONE && compression != COMPRESS_PALMDOC)
				return PDB_UNKNOWN;
			return PDB_PALMDOC;
		}

		return PDB_UNKNOWN;
	}

	/**
	 * Decompresses every text record once to learn where each starts in the stream.
	 */
	protected void initText() {
		textStart = new int[textRecords + 1];
		int pos = 0;
		for (int i = 0; i < textRecords; i++) {
			textStart[i] = pos;
			pos += decodeRecord(i + 1) ? outLen : 0;
		}
		textStart[textRecords] = pos;
		size = pos;
	}

	/**
	 * Reads record num whole into recBuf and returns its length.
	 */
	protected int readRecord(int num) {
		int len = recSize[num];
		if (recBuf == null || recBuf.length < len)
			recBuf = new byte[len];
		return parent.getByteBuffer(recStart[num], recBuf, len);
	}

	/**
	 * The bytes that trail a MOBI text record: an entry for each flag above bit 0, each ending in
	 * its size written backwards, then the bytes of a character that goes on in the next record.
	 */
	private int sizeOfTrailing(byte[] data, int len) {
		int num = 0;
		for (int flags = extraFlags >> 1; flags != 0; flags >>= 1) {
			if ((flags & 1) == 0)
				continue;
			int res = 0, shift = 0, p = len - num;
			while (p > 0) {
				int v = data[--p] & 0xff;
				res |= (v & 0x7f) << shift;
				shift += 7;
				if ((v & 0x80) != 0 || shift >= 28)
					break;
			}
			num += res;
			if (num >= len)
				return len;
		}
		if ((extraFlags & 1) != 0 && len - num > 0)
			num += (data[len - num - 1] & 0x3) + 1;
		return Math.min(num, len);
	}

	protected final void outEnsure(int need) {
		if (outLen + need > outBuf.length) {
			byte[] n = new byte[Math.max(outBuf.length * 2, outLen + need)];
			System.arraycopy(outBuf, 0, n, 0, outLen);
			outBuf = n;
		}
	}

	/**
	 * Decompresses PalmDoc LZ77 data: literals, runs of 1..8 raw bytes, a space joined to the
	 * next character (0xc0..0xff) and copies of 3..10 bytes from up to 2047 bytes back.
	 */
	private void unpackPalmDoc(byte[] src, int len) {
		int i = 0;
		while (i < len) {
			int c = src[i++] & 0xff;
			if (c >= 1 && c <= 8) {
				outEnsure(c);
				for (int j = 0; j < c && i < len; j++)
					outBuf[outLen++] = src[i++];
			} else if (c < 0x80) {
				outEnsure(1);
				outBuf[outLen++] = (byte) c;
			} else if (c >= 0xc0) {
				outEnsure(2);
				outBuf[outLen++] = ' ';
				outBuf[outLen++] = (byte) (c ^ 0x80);
			} else {
				if (i >= len)
					break;
				int m = ((c << 8) | (src[i++] & 0xff)) & 0x3fff;
				int dist = m >> 3;
				int n = (m & 7) + 3;
				if (dist == 0 || dist > outLen)
					continue;
				outEnsure(n);
				for (int j = 0; j < n; j++, outLen++)
					outBuf[outLen] = outBuf[outLen - dist];
			}
		}
	}

	/**
	 * Huffman-coded records (the HUFF/CDIC compression of MOBI) are decoded by FMOBI.
	 */
	protected void unpackHuff(byte[] src, int len) {
	}

	/**
	 * Decompresses record num into outBuf (outLen bytes).
	 */
	protected boolean decodeRecord(int num) {
		outLen = 0;
		if (num < 1 || num >= recSize.length)
			return false;

		int len = readRecord(num);
		if (extraFlags != 0)
			len -= sizeOfTrailing(recBuf, len);

		switch (compression) {
			case COMPRESS_NONE:
				outEnsure(len);
				System.arraycopy(recBuf, 0, outBuf, 0, len);
				outLen = len;
				return true;
			case COMPRESS_PALMDOC:
				unpackPalmDoc(recBuf, len);
				return true;
			case COMPRESS_HUFF:
				unpackHuff(recBuf, len);
				return true;
		}
		return false;
	}

	private boolean loadText(int idx) {
		if (cacheRecord == idx)
			return true;
		cacheRecord = -1;
		if (!decodeRecord(idx + 1))
			return false;
		if (cacheData == null || cacheData.length < outLen)
			cacheData = new byte[Math.max(outLen, 4096)];
		System.arraycopy(outBuf, 0, cacheData, 0, outLen);
		cacheLength = outLen;
		cacheRecord = idx;
		return true;
	}

	@Override
	final int readBytes(int position, byte[] buffer) {
		if (position < 0 || position >= size)
			return 0;

		int lo = 0, hi = textRecords - 1;
		while (lo < hi) {
			int mid = (lo + hi + 1) >>> 1;
			if (textStart[mid] <= position)
				lo = mid;
			else
				hi = mid - 1;
		}

		int res = 0;
		for (int i = lo; i < textRecords && res < buffer.length; i++) {
			if (!loadText(i))
				break;
			int from = position + res - textStart[i];
			int n = Math.min(buffer.length - res, cacheLength - from);
			if (n > 0) {
				System.arraycopy(cacheData, from, buffer, res, n);
				res += n;
			}
		}
		return res;
	}

	@Override
	public int getAddonFileSize(int num) {
		if (num < 0 || num >= recSize.length)
			return -1;
		return recSize[num];
	}

	/**
	 * Reads record num of the database (an image of a MOBI book) into buf.
	 */
	@Override
	public boolean fillExtermalFile(int num, byte[] buf) {
		if (num < 0 || num >= recSize.length)
			return false;
		parent.getByteBuffer(recStart[num], buf, Math.min(buf.length, recSize[num]));
		return true;
	}

	@Override
	public void closeFile() {
		cacheRecord = -1;
		cacheData = null;
		recBuf = null;
		super.closeFile();
	}
}
