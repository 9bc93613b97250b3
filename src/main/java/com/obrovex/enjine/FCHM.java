package com.obrovex.enjine;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.UAddonFile;
import com.obrovex.formats.UAddonHandler;
import com.obrovex.formats.UHTML_PARS;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * A CHM book (compiled HTML help): the directory of its files (ITSF header, ITSP directory of
 * PMGL chunks), read from section 0 (stored) or section 1 (LZX compressed). The pages are the
 * files of the contents (.hhc) in its order, then the other HTML files, each wrapped in an
 * extfile element as FEPUB does; the files are the addon files of the book.
 */
public class FCHM extends AlFiles {

	public static final int CHM_FILE = 12;

	private static final String LZX_PATH = "::DataSpace/Storage/MSCompressed/";
	private static final String RESET_TABLE = LZX_PATH + "Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable";

	/**
	 * The files of the CHM: fName, fUSize (length), fPosition (offset in its section) and
	 * fCompress (the section, 0 or 1).
	 */
	private final ArrayList<AlFileList> chmFiles = new ArrayList<AlFileList>();
	private final ArrayList<AlFiles.OneContent> toc = new ArrayList<AlFiles.OneContent>();

	private int dataStart = 0;

	private int lzxStart = -1;
	private int lzxSize = 0;
	private long lzxLength = 0;
	private long[] resetTable = null;
	private int resetFrames = 1;
	private int windowBits = 0;
	private LZXDecoder lzx = null;
	private int lastFrame = -1;
	private final byte[] frameData = new byte[LZXDecoder.FRAME_SIZE];
	private byte[] frameInput = null;

	private byte[] tmp = null;

	public FCHM(String file_name, AlFiles mF, ArrayList<AlFileList> fL) {
		parent = mF;
		fileType = CHM_FILE;
		fileList = fL;

		readDirectory();
		initLZX();
		readTOC();

		// the pages: those of the contents first, then the other HTML files
		for (AlFiles.OneContent t : toc)
			addPage(t.fileNameFull);
		for (AlFileList f : chmFiles) {
			String n = f.fName.toLowerCase();
			if (n.startsWith("/#") || n.startsWith("/$"))
				continue;
			if (n.endsWith(".htm") || n.endsWith(".html"))
				addPage(f.fName);
		}

		totalSize = 0;
		for (int i = 0; i < contentFile.size(); i++) {
			AlFiles.OneContent c = contentFile.get(i);
			prepareContent(c, i, CHM_FILE);
			totalSize += c.headSize + c.dataSize + c.tailSize;
		}
		size = totalSize;
	}

	/**
	 * CHM_FILE when f starts as a CHM file (ITSF), else 0.
	 */
	static public int isCHMFile(String firstFileName, AlFiles mF, ArrayList<AlFileList> fL, String ext) {
		if (ext != null && !ext.equalsIgnoreCase(".chm"))
			return 0;
		if (mF.getSize() < 0x60)
			return 0;
		if (mF.getByte(0) != 'I' || mF.getByte(1) != 'T' || mF.getByte(2) != 'S' || mF.getByte(3) != 'F')
			return 0;
		mF.readPosition = 4;
		long version = mF.getDWord();
		return version == 2 || version == 3 ? CHM_FILE : 0;
	}

	private int getLE32(int pos) {
		parent.readPosition = pos;
		return (int) parent.getDWord();
	}

	private static int getLE32(byte[] b, int pos) {
		return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8) | ((b[pos + 2] & 0xff) << 16) | ((b[pos + 3] & 0xff) << 24);
	}

	private static long getLE64(byte[] b, int pos) {
		return (getLE32(b, pos) & 0xffffffffL) | ((long) getLE32(b, pos + 4) << 32);
	}

	/**
	 * A number of the directory: 7 bits a byte, the highest first, while the top bit is set.
	 */
	private static long getEncInt(byte[] b, int[] pos, int end) {
		long res = 0;
		while (pos[0] < end) {
			int v = b[pos[0]++] & 0xff;
			res = (res << 7) | (v & 0x7f);
			if ((v & 0x80) == 0)
				break;
		}
		return res;
	}

	private void readDirectory() {
		int version = getLE32(4);
		int headLen = getLE32(8);
		int dirStart = getLE32(72);
		int dirLen = getLE32(80);
		dataStart = version >= 3 && headLen >= 0x60 ? getLE32(88) : dirStart + dirLen;

		if (getLE32(dirStart) != 0x50535449) // ITSP
			return;
		int dirHead = getLE32(dirStart + 8);
		int chunkSize = getLE32(dirStart + 16);
		int chunk = getLE32(dirStart + 32);
		int chunks = getLE32(dirStart + 44);
		if (chunkSize < 20 || chunks <= 0)
			return;

		byte[] b = new byte[chunkSize];
		int[] pos = new int[1];
		Charset utf8 = Charset.forName("UTF-8");
		// the listing chunks (PMGL) are chained from the first one
		for (int n = 0; n < chunks && chunk >= 0 && chunk < chunks; n++) {
			if (parent.getByteBuffer(dirStart + dirHead + chunk * chunkSize, b, chunkSize) < chunkSize)
				break;
			if (getLE32(b, 0) != 0x4c474d50) // PMGL
				break;
			int end = chunkSize - getLE32(b, 4);
			pos[0] = 20;
			while (pos[0] < end) {
				int len = (int) getEncInt(b, pos, end);
				if (len <= 0 || pos[0] + len > end)
					break;
				String name = new String(b, pos[0], len, utf8);
				pos[0] += len;
				int section = (int) getEncInt(b, pos, end);
				long offset = getEncInt(b, pos, end);
				long length = getEncInt(b, pos, end);
				chmFiles.add(AlFileList.addListRec(name, (int) length, (int) length, (int) offset, section, 0L, 0x800));
			}
			chunk = getLE32(b, 16);
		}
	}

	private int findFile(String name) {
		for (int i = 0; i < chmFiles.size(); i++)
			if (chmFiles.get(i).fName.equalsIgnoreCase(name))
				return i;
		return -1;
	}

	private byte[] readSection0(String name) {
		int num = findFile(name);
		if (num == -1 || chmFiles.get(num).fCompress != 0)
			return null;
		byte[] b = new byte[chmFiles.get(num).fUSize];
		return readFile(num, 0, b, 0, b.length) == b.length ? b : null;
	}

	/**
	 * Section 1: its LZX data (a file of section 0), the window and reset interval from its
	 * control data and the compressed offset of each frame from the reset table.
	 */
	private void initLZX() {
		byte[] ctl = readSection0(LZX_PATH + "ControlData");
		byte[] rt = readSection0(RESET_TABLE);
		int content = findFile(LZX_PATH + "Content");
		if (ctl == null || rt == null || content == -1 || ctl.length < 24 || rt.length < 40)
			return;
		if (getLE32(ctl, 4) != 0x43585a4c) // LZXC
			return;

		long interval = getLE32(ctl, 12) & 0xffffffffL;
		long window = getLE32(ctl, 16) & 0xffffffffL;
		if (getLE32(ctl, 8) == 2) {
			interval *= LZXDecoder.FRAME_SIZE;
			window *= LZXDecoder.FRAME_SIZE;
		}
		int bits = 15;
		while (bits < 21 && (1L << bits) < window)
			bits++;
		if ((1L << bits) != window)
			return;
		resetFrames = (int) Math.max(interval / LZXDecoder.FRAME_SIZE, 1);

		int entries = getLE32(rt, 4);
		int entrySize = getLE32(rt, 8);
		int head = getLE32(rt, 12);
		lzxLength = getLE64(rt, 16);
		long frameLen = getLE64(rt, 32);
		if (entrySize != 8 || frameLen != LZXDecoder.FRAME_SIZE || entries < 0 || head + entries * 8L > rt.length)
			return;
		resetTable = new long[entries];
		for (int i = 0; i < entries; i++)
			resetTable[i] = getLE64(rt, head + i * 8);

		AlFileList c = chmFiles.get(content);
		lzxStart = dataStart + c.fPosition;
		lzxSize = c.fUSize;
		windowBits = bits;
	}

	/**
	 * Decodes frame f of section 1 into frameData, going on from the last frame when it can and
	 * else from the reset before f.
	 */
	private boolean loadFrame(int f) {
		if (f == lastFrame)
			return true;
		if (resetTable == null || f < 0 || f >= resetTable.length)
			return false;
		if (lzx == null)
			lzx = new LZXDecoder(windowBits);

		int from = f - f % resetFrames;
		if (lastFrame >= from && lastFrame < f)
			from = lastFrame + 1;
		lastFrame = -1;

		for (int i = from; i <= f; i++) {
			if (i % resetFrames == 0)
				lzx.reset();
			int start = (int) resetTable[i];
			int end = i + 1 < resetTable.length ? (int) resetTable[i + 1] : lzxSize;
			if (start < 0 || end > lzxSize || end < start)
				return false;
			if (frameInput == null || frameInput.length < end - start)
				frameInput = new byte[end - start];
			parent.getByteBuffer(lzxStart + start, frameInput, end - start);
			int outLen = (int) Math.min(LZXDecoder.FRAME_SIZE, lzxLength - (long) i * LZXDecoder.FRAME_SIZE);
			if (!lzx.decodeFrame(frameInput, 0, end - start, frameData, outLen))
				return false;
			lastFrame = i;
		}
		return true;
	}

	/**
	 * Reads len bytes from pos on of file num into dst at off; returns how many there were.
	 */
	private int readFile(int num, int pos, byte[] dst, int off, int len) {
		AlFileList f = chmFiles.get(num);
		len = Math.min(len, f.fUSize - pos);
		if (len <= 0)
			return 0;

		if (f.fCompress == 0) {
			if (tmp == null || tmp.length < len)
				tmp = new byte[Math.max(len, 4096)];
			int n = parent.getByteBuffer(dataStart + f.fPosition + pos, tmp, len);
			System.arraycopy(tmp, 0, dst, off, n);
			return n;
		}

		if (f.fCompress != 1)
			return 0;

		int res = 0;
		while (res < len) {
			long at = (long) f.fPosition + pos + res;
			int frame = (int) (at / LZXDecoder.FRAME_SIZE);
			if (!loadFrame(frame))
				break;
			int from = (int) (at % LZXDecoder.FRAME_SIZE);
			int n = Math.min(len - res, LZXDecoder.FRAME_SIZE - from);
			System.arraycopy(frameData, from, dst, off + res, n);
			res += n;
		}
		return res;
	}

	/**
	 * The file that name (a path, with or without a fragment, maybe URL-encoded) points at.
	 */
	@Override
	public int getAddonFileNum(String name) {
		if (name == null)
			return -1;
		int p = name.indexOf('#');
		if (p != -1)
			name = name.substring(0, p);
		if (name.length() > 0 && name.charAt(0) != '/')
			name = "/" + name;
		int num = findFile(name);
		if (num == -1) {
			try {
				num = findFile(URLDecoder.decode(name, "UTF-8"));
			} catch (Exception e) {
				num = -1;
			}
		}
		return num;
	}

	@Override
	public int getAddonFileSize(int num) {
		if (num < 0 || num >= chmFiles.size())
			return -1;
		return chmFiles.get(num).fUSize;
	}

	@Override
	public boolean fillExtermalFile(int num, byte[] buf) {
		if (num < 0 || num >= chmFiles.size())
			return false;
		int len = Math.min(buf.length, chmFiles.get(num).fUSize);
		return readFile(num, 0, buf, 0, len) == len;
	}

	@Override
	public boolean getExternalImage(AlImage img) {
		int num = getAddonFileNum(img.name);
		if (num == -1)
			return false;
		img.iType = 0x2ff;
		img.positionS = num;
		img.positionE = chmFiles.get(num).fUSize;
		return true;
	}

	private void addPage(String name) {
		int num = getAddonFileNum(name);
		if (num == -1)
			return;
		String full = chmFiles.get(num).fName;
		for (AlFiles.OneContent c : contentFile)
			if (c.fileNameFull.equalsIgnoreCase(full))
				return;
		AlFiles.OneContent c = newContent();
		c.fileNameFull = full;
		c.fileNameShort = full.substring(1);
		c.kind = 0;
		contentFile.add(c);
	}

	/**
	 * Reads the contents (the first .hhc file): the sitemap objects of its lists, with their
	 * name, page and list depth.
	 */
	private void readTOC() {
		int num = -1;
		for (int i = 0; i < chmFiles.size() && num == -1; i++)
			if (chmFiles.get(i).fName.toLowerCase().endsWith(".hhc"))
				num = i;
		if (num == -1)
			return;

		final String hhc = chmFiles.get(num).fName;
		UAddonHandler handler = new UAddonHandler() {
			int level = 0;
			boolean inObject = false;
			String name = null;
			String local = null;

			@Override
			public void init(int operation_mode, String file_name) {
			}

			@Override
			public void startElement(int code, ArrayList<UHTML_PARS.UHTMLTag> attributes, int attrCount) {
				switch (code) {
					case AlFormats.TAG_UL:
						level++;
						break;
					case AlFormats.TAG_OBJECT:
						inObject = true;
						name = null;
						local = null;
						break;
					case AlFormats.TAG_PARAM:
						if (!inObject)
							break;
						String n = getAttributeValue(AlFormats.TAG_NAME, attributes, attrCount);
						String v = getAttributeValue(AlFormats.TAG_VALUE, attributes, attrCount);
						if (n == null || v == null)
							break;
						if (name == null && n.equalsIgnoreCase("name"))
							name = v;
						else if (local == null && n.equalsIgnoreCase("local"))
							local = v;
						break;
				}
			}

			@Override
			public void endElement(int code) {
				switch (code) {
					case AlFormats.TAG_UL:
						if (level > 0)
							level--;
						break;
					case AlFormats.TAG_OBJECT:
						if (inObject && name != null && local != null)
							addTOC(hhc, name, local, Math.max(level - 1, 0));
						inObject = false;
						break;
				}
			}

			@Override
			public void characters(char value) {
			}
		};

		try {
			UAddonFile up = new UAddonFile(new FHHCFile(this, num), handler);
			up.openFormat(-1, UAddonFile.OPEN_CHM_TOC);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addTOC(String hhc, String name, String local, int level) {
		String path = getRealExternalFileName(hhc, local);
		if (path == null)
			return;
		// the page as the directory names it, the fragment kept
		int num = getAddonFileNum(path);
		if (num != -1) {
			int p = path.indexOf('#');
			path = chmFiles.get(num).fName + (p != -1 ? path.substring(p) : "");
		}
		AlFiles.OneContent c = newContent();
		c.fileNameFull = path;
		c.fileNameShort = name.trim();
		c.start_pos = level;
		toc.add(c);
	}

	/**
	 * The contents of the book: fileNameFull the page (with its fragment), fileNameShort the
	 * title, start_pos the level. Null when the book has none.
	 */
	public ArrayList<AlFiles.OneContent> getTOC() {
		return toc.size() > 0 ? toc : null;
	}

	/**
	 * The stream is each page's head bytes, its data and its tail bytes, one page after another.
	 */
	@Override
	final int readBytes(int offset, byte[] result) {
		int res = 0;
		int need = result.length;
		int cur = 0;
		for (int i = 0; i < contentFile.size() && res < need; i++) {
			AlFiles.OneContent c = contentFile.get(i);

			int x = offset + res;
			if (x >= cur && x < cur + c.headSize) {
				int n = Math.min(need - res, cur + c.headSize - x);
				System.arraycopy(c.headBytes, x - cur, result, res, n);
				res += n;
			}
			cur += c.headSize;

			x = offset + res;
			if (res < need && x >= cur && x < cur + c.dataSize) {
				int n = Math.min(need - res, cur + c.dataSize - x);
				int got = readFile(c.fileNum, x - cur, result, res, n);
				// what can't be read stays blank, so the stream keeps its size
				for (int j = got; j < n; j++)
					result[res + j] = ' ';
				res += n;
			}
			cur += c.dataSize;

			x = offset + res;
			if (res < need && x >= cur && x < cur + c.tailSize) {
				int n = Math.min(need - res, cur + c.tailSize - x);
				System.arraycopy(c.tailBytes, x - cur, result, res, n);
				res += n;
			}
			cur += c.tailSize;
		}
		return res;
	}

	@Override
	public void closeFile() {
		lastFrame = -1;
		lzx = null;
		frameInput = null;
		tmp = null;
		super.closeFile();
	}
}
