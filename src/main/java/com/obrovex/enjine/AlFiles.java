package com.obrovex.enjine;

import android.util.Log;

import com.obrovex.alr.AlLinkPressed;
import com.obrovex.alr.PrefManager;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlImage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The base of every book file: a byte stream of size bytes, read through readBytes into two
 * cached blocks, with sequential helpers at readPosition. A file inside another one (an archive
 * entry, a decoded stream) keeps that one as parent; the names of the book come from the chain.
 * Files made of several parts (EPUB, FB3, CHM...) keep them in contentFile, each part wrapped in
 * an extfile element that tells the readers which part they are in.
 */
public abstract class AlFiles {

	private static final int BLOCK_SIZE = 65536;

	/**
	 * One part of a book made of several files. kind is 0 for text, 1 for an image, 2 for notes;
	 * fileNum is the addon file of the part, dataSize its size, headBytes and tailBytes the
	 * wrapper around it. start_pos is free for the format (the level of a TOC entry).
	 */
	public static class OneContent {
		public String fileNameFull = null;
		public String fileNameShort = null;
		public String resId = null;
		public int kind = 0;
		public int fileNum = -1;
		public byte[] headBytes = null;
		public byte[] tailBytes = null;
		public int headSize = 0;
		public int dataSize = 0;
		public int tailSize = 0;
		public int start_pos = 0;
	}

	protected AlFiles parent = null;
	protected ArrayList<AlFileList> fileList = null;
	protected String fileName = null;
	protected int size = 0;
	/**
	 * What the file is, as the detection gave it (2 gz, 3 zip, 5 odt, 6 epub, 8 tcr, 17 fb3...).
	 */
	protected int fileType = 0;
	protected int readPosition = 0;
	protected long fileTime = 0;
	protected int state = 0;

	protected int readOffset = 0;
	protected final int[] startPositions = {0, 0};
	protected final int[] endPositions = {0, 0};
	private final byte[][] blocks = new byte[2][];

	protected final ArrayList<OneContent> contentFile = new ArrayList<OneContent>();
	protected int totalSize = 0;
	protected Object fileStamp = null;

	private boolean loadTime = false;
	private long readTime = 0;
	private int readCount = 0;
	private String lastError = null;

	public AlFiles() {
	}

	/**
	 * Fills buf with the bytes from pos on and returns how many it gave: fewer at the end of the
	 * stream, 0 past it.
	 */
	abstract int readBytes(int pos, byte[] buf);

	public int getSize() {
		return size;
	}

	public AlFiles getParent() {
		return parent;
	}

	/**
	 * Makes the block that holds pos the active one, reading it when neither block has it.
	 */
	private boolean loadBlock(int pos) {
		if (pos >= startPositions[readOffset] && pos < endPositions[readOffset])
			return true;

		int other = 1 - readOffset;
		if (pos >= startPositions[other] && pos < endPositions[other]) {
			readOffset = other;
			return true;
		}

		int all = getSize();
		if (pos < 0 || pos >= all)
			return false;

		if (blocks[other] == null)
			blocks[other] = new byte[BLOCK_SIZE];

		long t = loadTime ? System.currentTimeMillis() : 0;

		// blocks start at a multiple of their size; a stream that gives less than asked is read
		// again from pos itself
		int start = pos & ~(BLOCK_SIZE - 1);
		int count = readBytes(start, blocks[other]);
		if (count <= 0 || pos >= start + count) {
			start = pos;
			count = readBytes(start, blocks[other]);
		}
		if (count > all - start)
			count = all - start;

		if (loadTime) {
			readTime += System.currentTimeMillis() - t;
			readCount++;
		}

		if (count <= 0) {
			startPositions[other] = 0;
			endPositions[other] = 0;
			return false;
		}

		startPositions[other] = start;
		endPositions[other] = start + count;
		readOffset = other;
		return true;
	}

	public final byte getByte(int pos) {
		if (!loadBlock(pos))
			return 0;
		return blocks[readOffset][pos - startPositions[readOffset]];
	}

	public final int getUByte(int pos) {
		return getByte(pos) & 0xff;
	}

	/**
	 * The byte at readPosition, which moves on.
	 */
	public final int getUByte() {
		return getByte(readPosition++) & 0xff;
	}

	/**
	 * Two bytes at readPosition, low byte first.
	 */
	public final char getWord() {
		int lo = getUByte();
		int hi = getUByte();
		return (char) (lo | (hi << 8));
	}

	/**
	 * Four bytes at readPosition, low byte first, unsigned.
	 */
	public final long getDWord() {
		long lo = getWord();
		long hi = getWord();
		return lo | (hi << 16);
	}

	/**
	 * Copies len bytes from pos on into dst and returns how many there were; 0 at the end.
	 */
	public final int getByteBuffer(int pos, byte[] dst, int len) {
		if (len > dst.length)
			len = dst.length;

		int res = 0;
		while (res < len && loadBlock(pos + res)) {
			int from = pos + res - startPositions[readOffset];
			int n = Math.min(len - res, endPositions[readOffset] - (pos + res));
			System.arraycopy(blocks[readOffset], from, dst, res, n);
			res += n;
		}
		return res;
	}

	private void resetBlocks() {
		readOffset = 0;
		startPositions[0] = startPositions[1] = 0;
		endPositions[0] = endPositions[1] = 0;
	}

	/**
	 * The name the book is known by: the path, "archive:/entry" for an archive entry; a file
	 * that only decodes its parent has the parent's name.
	 */
	public String getFullName() {
		if (parent == null)
			return fileName;
		return isArchive() ? parent.getFullName() + ":" + fileName : parent.getFullName();
	}

	/**
	 * The full name to show, with archive names decoded.
	 */
	public String getPublicFullName() {
		return parent == null ? fileName : parent.getPublicFullName();
	}

	/**
	 * The last part of the own name; a file without one has its parent's.
	 */
	public String getLastName02(boolean encode) {
		if (fileName == null)
			return parent != null ? parent.getLastName02(encode) : null;
		return fileName.substring(fileName.lastIndexOf('/') + 1);
	}

	/**
	 * The path of the file on disk that holds the book.
	 */
	public String getRealFilePath() {
		return parent == null ? fileName : parent.getRealFilePath();
	}

	public boolean isArchive() {
		return false;
	}

	public void resetArchiveName() {
	}

	/**
	 * Points this object at another file, as a scan does with one object for many files.
	 */
	public void resetNewFile(String name, AlFiles mFile, ArrayList<AlFileList> preload) {
		parent = mFile;
		fileName = name;
		fileList = preload;
		readPosition = 0;
		resetBlocks();
	}

	/**
	 * Frees the cached blocks and closes the files below this one.
	 */
	public void closeFile() {
		resetBlocks();
		blocks[0] = null;
		blocks[1] = null;
		if (parent != null)
			parent.closeFile();
	}

	/**
	 * The name of a file the book refers to, if it exists beside it; null here.
	 */
	public String externalFileExists(String name) {
		return null;
	}

	/**
	 * Reads addon file num (an archive entry, a file beside the book) into buf.
	 */
	public boolean fillExtermalFile(int num, byte[] buf) {
		return false;
	}

	public int getAddonFileNum(String name) {
		return -1;
	}

	public int getAddonFileSize(int num) {
		if (fileList == null || num < 0 || num >= fileList.size())
			return -1;
		return fileList.get(num).fUSize;
	}

	/**
	 * Finds the data of an image that is not in the text: sets iType 0x2ff, positionS to the
	 * addon file and positionE to its size.
	 */
	public boolean getExternalImage(AlImage img) {
		return false;
	}

	/**
	 * Resolves href against the folder of base ("/dir/file" or "/dir/"): "./" and "../" are
	 * followed, a name starting with '/' is taken as it is, and a fragment stays. Null for an
	 * address with a scheme and for one that leaves the root.
	 */
	public String getRealExternalFileName(String base, String href) {
		if (href == null || href.length() == 0 || href.indexOf(':') != -1)
			return null;

		href = href.replace('\\', '/');

		String fragment = "";
		int f = href.indexOf('#');
		if (f != -1) {
			fragment = href.substring(f);
			href = href.substring(0, f);
		}

		String path;
		if (href.length() > 0 && href.charAt(0) == '/') {
			path = href;
		} else {
			String dir = "/";
			if (base != null) {
				base = base.replace('\\', '/');
				int p = base.lastIndexOf('/');
				if (p != -1)
					dir = base.substring(0, p + 1);
			}
			if (dir.length() == 0 || dir.charAt(0) != '/')
				dir = "/" + dir;
			path = dir + href;
		}

		ArrayList<String> parts = new ArrayList<String>();
		for (String part : path.split("/", -1)) {
			if (part.length() == 0 || part.equals("."))
				continue;
			if (part.equals("..")) {
				if (parts.size() == 0)
					return null;
				parts.remove(parts.size() - 1);
				continue;
			}
			parts.add(part);
		}

		StringBuilder sb = new StringBuilder();
		for (String part : parts)
			sb.append('/').append(part);
		if (sb.length() == 0)
			sb.append('/');
		return sb.append(fragment).toString();
	}

	public OneContent getEPUBContent(int i) {
		return contentFile.get(i);
	}

	public OneContent newContent() {
		return new OneContent();
	}

	private static String escapeXML(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(ch); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Finds the addon file of one part and builds its wrapper: the part index and its name in
	 * the extfile element (with note="1" for notes), and for an image an img element in place of
	 * the data. type is the kind of book the part belongs to.
	 */
	public void prepareContent(OneContent c, int index, int type) {
		c.fileNum = c.fileNameFull == null ? -1 : getAddonFileNum(c.fileNameFull);
		c.dataSize = c.fileNum == -1 ? 0 : Math.max(getAddonFileSize(c.fileNum), 0);

		String name = c.fileNameFull == null ? "" : escapeXML(c.fileNameFull);
		StringBuilder head = new StringBuilder();
		head.append("<extfile numfiles=\"").append(index).append("\" realfile=\"").append(name).append('"');
		if (c.kind == 2)
			head.append(" note=\"1\"");
		head.append('>');
		if (c.kind == 1)
			head.append("<img src=\"").append(name).append("\"/>");

		c.headBytes = head.toString().getBytes(Charset.forName("UTF-8"));
		c.tailBytes = "</extfile>".getBytes(Charset.forName("UTF-8"));
		c.headSize = c.headBytes.length;
		c.tailSize = c.tailBytes.length;
	}

	/**
	 * What identifies the opened file: its name, size and time.
	 */
	public Object openStamp() {
		return getFullName() + "|" + getSize() + "|" + (parent != null ? parent.fileTime : fileTime);
	}

	/**
	 * The name of a stream decoded from its parent: the parent's name as a text file.
	 */
	public String defaultFileName() {
		String name = parent != null ? parent.getLastName02(false) : null;
		if (name == null || name.length() == 0)
			return "/file.txt";
		int p = name.lastIndexOf('.');
		return "/" + (p > 0 ? name.substring(0, p) : name) + ".txt";
	}

	/**
	 * With on true the time spent reading is summed up and shown by toString.
	 */
	public void setLoadTime(boolean on) {
		loadTime = on;
		readTime = 0;
		readCount = 0;
	}

	public void reportError(String error) {
		lastError = error;
		Log.e("file error", error);
	}

	/**
	 * Writes the whole stream to newFile. With p given, the source bytes from p.word_start1 to
	 * p.word_end1 are replaced by p.textEdit written in codePage.
	 */
	public void save2Edit_real(String newFile, AlLinkPressed p, int codePage, int editParam) throws Exception {
		int end = getSize();
		int cutS = end, cutE = end;
		byte[] insert = null;
		if (p != null && p.word_start1 >= 0 && p.word_end1 >= p.word_start1) {
			cutS = Math.min(p.word_start1, end);
			cutE = Math.min(p.word_end1 + 1, end);
			if (p.textEdit != null) {
				Charset cs = AlCodeConvert.getCharset(codePage);
				insert = p.textEdit.getBytes(cs != null ? cs : Charset.forName("UTF-8"));
			}
		}

		FileOutputStream out = new FileOutputStream(newFile);
		try {
			byte[] buf = new byte[BLOCK_SIZE];
			copyBytes(out, buf, 0, cutS);
			if (insert != null)
				out.write(insert);
			copyBytes(out, buf, cutE, end);
		} finally {
			out.close();
		}
	}

	private void copyBytes(FileOutputStream out, byte[] buf, int from, int to) throws IOException {
		while (from < to) {
			int n = getByteBuffer(from, buf, Math.min(buf.length, to - from));
			if (n <= 0)
				break;
			out.write(buf, 0, n);
			from += n;
		}
	}

	/**
	 * Writes the stream as the readers see it to OReader/f.src, beside the reader's debug file.
	 */
	public void createDebugFile() {
		try {
			save2Edit_real(PrefManager.getString(2131624572) + "OReader/f.src", null, -1, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(' ').append(fileName).append(" type:").append(fileType)
				.append(" size:").append(getSize());
		if (loadTime)
			sb.append(" read:").append(readCount).append('/').append(readTime).append("ms");
		if (lastError != null)
			sb.append(" error:").append(lastError);
		sb.append("\r\n");
		if (parent != null)
			sb.append(parent.toString());
		return sb.toString();
	}
}
