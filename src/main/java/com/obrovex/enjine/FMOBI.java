package com.obrovex.enjine;

import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlGenre;
import com.obrovex.formats.AlImage;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * A MOBI book (MOBI, PRC, AZW): the MOBI header and its EXTH records over the records of the
 * PDB, the text records (stored, PalmDoc or HUFF/CDIC compressed) as one HTML stream, and the
 * images by their index from the first image record.
 */
public class FMOBI extends FPDB {

	private int codePage = 1252;
	private int firstImage = -1;
	private int coverIndex = -1;
	private int genres = 0;
	private int year = 0;
	private String title = null;
	private String description = null;
	private String lang = null;
	private ArrayList<String> authors = null;

	// HUFF/CDIC: the code table, the code ranges by length and the phrases
	private final int[] huffDict1 = new int[256];
	private final long[] huffMinCode = new long[33];
	private final long[] huffMaxCode = new long[33];
	private byte[][] phrases = null;
	private boolean[] phraseReady = null;

	public FMOBI(String file_name, AlFiles mF, ArrayList<AlFileList> fL) {
		super(mF, fL);
		fileType = PDB_MOBI;

		if (recStart.length > 0)
			readHeader();

		initText();
	}

	private String getString(byte[] b, int pos, int len) {
		if (pos < 0 || len <= 0 || pos + len > b.length)
			return null;
		Charset cs = AlCodeConvert.getCharset(codePage);
		String s = new String(b, pos, len, cs != null ? cs : Charset.forName("UTF-8")).trim();
		return s.length() > 0 ? s : null;
	}

	private void readHeader() {
		byte[] h = new byte[recSize[0]];
		int len = parent.getByteBuffer(recStart[0], h, h.length);

		if (len >= 0x84 && h[16] == 'M' && h[17] == 'O' && h[18] == 'B' && h[19] == 'I') {
			int hlen = getBE32(h, 20);
			codePage = getBE32(h, 28);

			int nameOff = getBE32(h, 84);
			int nameLen = getBE32(h, 88);
			firstImage = getBE32(h, 108);
			if (firstImage <= 0 || firstImage >= recStart.length)
				firstImage = -1;

			if (hlen >= 0xe4 && len >= 0xf4)
				extraFlags = getBE16(h, 0xf2);

			if (compression == COMPRESS_HUFF)
				readHuff(getBE32(h, 112), getBE32(h, 116));

			if ((getBE32(h, 128) & 0x40) != 0)
				readEXTH(h, 16 + hlen, len);

			if (title == null)
				title = getString(h, nameOff, nameLen);
		}

		if (title == null) {
			byte[] name = new byte[32];
			parent.getByteBuffer(0, name, 32);
			int l = 0;
			while (l < 32 && name[l] != 0)
				l++;
			title = getString(name, 0, l);
		}
	}

	private void readEXTH(byte[] h, int pos, int len) {
		if (pos + 12 > len || h[pos] != 'E' || h[pos + 1] != 'X' || h[pos + 2] != 'T' || h[pos + 3] != 'H')
			return;

		int cnt = getBE32(h, pos + 8);
		pos += 12;
		for (int i = 0; i < cnt && pos + 8 <= len; i++) {
			int type = getBE32(h, pos);
			int rlen = getBE32(h, pos + 4);
			if (rlen < 8 || pos + rlen > len)
				break;
			int d = pos + 8, dlen = rlen - 8;
			String s;
			switch (type) {
				case 100:
					s = getString(h, d, dlen);
					if (s != null) {
						if (authors == null)
							authors = new ArrayList<String>();
						authors.add(s);
					}
					break;
				case 103:
					description = getString(h, d, dlen);
					break;
				case 105:
					s = getString(h, d, dlen);
					if (s != null)
						for (String g : s.split(";"))
							if (g.trim().length() > 0)
								genres |= AlGenre.getSympleGanre(g.trim());
					break;
				case 106:
					s = getString(h, d, dlen);
					if (s != null && s.length() >= 4) {
						try {
							year = Integer.parseInt(s.substring(0, 4));
						} catch (NumberFormatException e) {
							year = 0;
						}
					}
					break;
				case 201:
					if (dlen >= 4)
						coverIndex = getBE32(h, d);
					break;
				case 503:
					s = getString(h, d, dlen);
					if (s != null)
						title = s;
					break;
				case 524:
					lang = getString(h, d, dlen);
					break;
			}
			pos += rlen;
		}
	}

	/**
	 * Loads the HUFF record (the code table: 256 entries by the first 8 bits of a code, then the
	 * lowest and highest code of each length) and the CDIC records that follow it (the phrases).
	 */
	private void readHuff(int rec, int cnt) {
		if (rec <= 0 || cnt < 2 || rec + cnt > recStart.length)
			return;

		int len = readRecord(rec);
		byte[] b = new byte[len];
		System.arraycopy(recBuf, 0, b, 0, len);
		if (len < 24 || b[0] != 'H' || b[1] != 'U' || b[2] != 'F' || b[3] != 'F')
			return;

		int off1 = getBE32(b, 8), off2 = getBE32(b, 12);
		if (off1 + 1024 > len || off2 + 256 > len)
			return;
		for (int i = 0; i < 256; i++)
			huffDict1[i] = getBE32(b, off1 + i * 4);
		for (int l = 1; l <= 32; l++) {
			long min = getBE32(b, off2 + (l - 1) * 8) & 0xffffffffL;
			long max = getBE32(b, off2 + (l - 1) * 8 + 4) & 0xffffffffL;
			huffMinCode[l] = min << (32 - l);
			huffMaxCode[l] = ((max + 1) << (32 - l)) - 1;
		}

		ArrayList<byte[]> list = new ArrayList<byte[]>();
		ArrayList<Boolean> ready = new ArrayList<Boolean>();
		for (int r = rec + 1; r < rec + cnt; r++) {
			len = readRecord(r);
			byte[] c = recBuf;
			if (len < 16 || c[0] != 'C' || c[1] != 'D' || c[2] != 'I' || c[3] != 'C')
				break;
			int total = getBE32(c, 8);
			int bits = getBE32(c, 12);
			int n = Math.min(1 << Math.min(bits, 16), total - list.size());
			for (int i = 0; i < n && 16 + i * 2 + 2 <= len; i++) {
				int off = 16 + getBE16(c, 16 + i * 2);
				if (off + 2 > len) {
					list.add(new byte[0]);
					ready.add(true);
					continue;
				}
				int blen = getBE16(c, off);
				int plen = Math.min(blen & 0x7fff, len - off - 2);
				byte[] p = new byte[plen];
				System.arraycopy(c, off + 2, p, 0, plen);
				list.add(p);
				ready.add((blen & 0x8000) != 0);
			}
		}

		phrases = list.toArray(new byte[list.size()][]);
		phraseReady = new boolean[phrases.length];
		for (int i = 0; i < phraseReady.length; i++)
			phraseReady[i] = ready.get(i);
	}

	private static long getBE64(byte[] b, int len, int pos) {
		long res = 0;
		for (int i = 0; i < 8; i++)
			res = (res << 8) | (pos + i < len ? b[pos + i] & 0xff : 0);
		return res;
	}

	/**
	 * Decodes Huffman-coded data into outBuf: each code picks a phrase, which may itself be
	 * coded and is then decoded once, on first use.
	 */
	@Override
	protected void unpackHuff(byte[] src, int len) {
		if (phrases == null)
			return;

		long bitsLeft = len * 8L;
		int pos = 0;
		long x = getBE64(src, len, pos);
		int n = 32;
		while (true) {
			if (n <= 0) {
				pos += 4;
				x = getBE64(src, len, pos);
				n += 32;
			}
			long code = (x >>> n) & 0xffffffffL;
			int d = huffDict1[(int) (code >>> 24)];
			int codeLen = d & 0x1f;
			if (codeLen == 0)
				break;
			long maxCode;
			if ((d & 0x80) == 0) {
				while (codeLen < 32 && code < huffMinCode[codeLen])
					codeLen++;
				maxCode = huffMaxCode[codeLen];
			} else {
				maxCode = ((((d >>> 8) & 0xffffffL) + 1) << (32 - codeLen)) - 1;
			}
			n -= codeLen;
			bitsLeft -= codeLen;
			if (bitsLeft < 0)
				break;

			int r = (int) ((maxCode - code) >>> (32 - codeLen));
			if (r < 0 || r >= phrases.length)
				continue;

			if (!phraseReady[r]) {
				// decoded once into a buffer of its own; an entry that uses itself stays empty
				byte[] coded = phrases[r];
				phrases[r] = new byte[0];
				phraseReady[r] = true;

				byte[] saveBuf = outBuf;
				int saveLen = outLen;
				outBuf = new byte[Math.max(coded.length * 4, 64)];
				outLen = 0;
				unpackHuff(coded, coded.length);
				byte[] p = new byte[outLen];
				System.arraycopy(outBuf, 0, p, 0, outLen);
				outBuf = saveBuf;
				outLen = saveLen;
				phrases[r] = p;
			}

			byte[] p = phrases[r];
			outEnsure(p.length);
			System.arraycopy(p, 0, outBuf, outLen, p.length);
			outLen += p.length;
		}
	}

	public int getCodePage() {
		return codePage;
	}

	public ArrayList<String> getAuthors() {
		return authors;
	}

	public int getGanre() {
		return genres;
	}

	public String getLang() {
		return lang;
	}

	public int getYear() {
		return year;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The image index of the cover (from the first image record), or -1.
	 */
	public int getCover() {
		return coverIndex;
	}

	/**
	 * img.name is the index of an image from the first image record: the record becomes the
	 * addon file of the image.
	 */
	@Override
	public boolean getExternalImage(AlImage img) {
		if (firstImage < 0 || img.name == null)
			return false;
		int num;
		try {
			num = Integer.parseInt(img.name.trim());
		} catch (NumberFormatException e) {
			return false;
		}
		num += firstImage;
		if (num < firstImage || num >= recSize.length || recSize[num] <= 0)
			return false;

		img.iType = 0x2ff;
		img.positionS = num;
		img.positionE = recSize[num];
		return true;
	}
}
