package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.File;
import java.util.ArrayList;

/**
 * The base of the library scan parsers: one object reads the metadata of many books in turn.
 * reset points it at a book file, openFormat fills the book_* fields, applyScan makes them fit
 * for the catalogue. Subclasses decode the bytes of file themselves (parseBody) with the state
 * kept here: the code page, the read buffer, the positions and the capture flags.
 */
public abstract class AlScan {
	/**
	 * Stands for an author, series or language the book doesn't give; the catalogue's SQL names it as '*'.
	 */
	public static final String NOT_VALUE = "*";

	protected AlFiles file = null;
	public int formatKind = 0;

	public boolean isReady = false;
	/**
	 * The cover is wanted: the parse goes on past the metadata until it has it.
	 */
	protected boolean loadImages = false;
	/**
	 * Set from the "publish series" option: the series of the publisher count too.
	 */
	protected boolean coverOnly = false;

	public String book_title = null;
	public String book_lang = null;
	public String book_annotation = null;
	public String book_cover = null;
	public ArrayList<String> book_authors0 = null;
	public ArrayList<ScanSeries> book_series = null;
	public int book_genres0 = 0;
	public int book_year = 0;
	public int book_annotation_start = 0;
	public int book_annotation_stop = 0;
	public AlImage image_cover = null;

	protected int codePage = -1;
	protected char[] codeTable = null;
	protected final byte[] readBuffer = new byte[65538];

	/**
	 * bytePos is where readChar reads; tagStart the first byte of the char being parsed, tagEnd
	 * the '<' of the last tag, scanIndex the last text char; parseStage the parser state (0
	 * text, 17 skip to the next tag, 18 stop).
	 */
	protected int bytePos = 0;
	protected int tagStart = 0;
	protected int tagEnd = 0;
	protected int scanIndex = 0;
	protected int parseStage = 0;

	protected final StringBuilder textBuffer = new StringBuilder(256);
	protected final StringBuilder textOut = new StringBuilder(1024);
	protected boolean collectingText = false;

	protected boolean annotationFlag = false;
	protected boolean titleFlag = false;
	protected boolean langFlag = false;
	protected boolean genreFlag = false;
	protected boolean yearFlag = false;
	protected boolean seriesFlag = false;
	protected boolean dateFlag = false;
	protected boolean numberFlag = false;
	protected boolean textFlag = false;
	protected boolean nestedFlag = false;

	protected boolean authorFlag = false;
	protected boolean isbnFlag = false;
	protected boolean publisherFlag = false;
	protected int inMetadata = 0;
	protected int coverPos = 0;
	protected int depth = 0;

	public void reset(AlFiles f, boolean publishSeries) {
		file = f;
		coverOnly = publishSeries;

		isReady = false;
		loadImages = false;

		book_title = null;
		book_lang = null;
		book_annotation = null;
		book_cover = null;
		book_authors0 = null;
		book_series = null;
		book_genres0 = 0;
		book_year = 0;
		book_annotation_start = 0;
		book_annotation_stop = 0;
		image_cover = null;

		codePage = -1;
		codeTable = null;
		bytePos = 0;
		tagStart = 0;
		tagEnd = 0;
		scanIndex = 0;
		parseStage = 0;

		textBuffer.setLength(0);
		textOut.setLength(0);
		collectingText = false;

		annotationFlag = false;
		titleFlag = false;
		langFlag = false;
		genreFlag = false;
		yearFlag = false;
		seriesFlag = false;
		dateFlag = false;
		numberFlag = false;
		textFlag = false;
		nestedFlag = false;
		authorFlag = false;
		isbnFlag = false;
		publisherFlag = false;
		inMetadata = 0;
		coverPos = 0;
		depth = 0;
	}

	public abstract void openFormat(boolean loadCover);

	protected abstract void parseBody();

	protected void setCodePage(int cp) {
		codePage = cp;
		codeTable = AlCodeConvert.getCP(cp);
	}

	/**
	 * The code page a byte order mark gives, with bytePos after the mark; -1 without one.
	 */
	protected int detectBom() {
		int b0 = file.getUByte(0);
		int b1 = file.getUByte(1);

		if (b0 == 0xef && b1 == 0xbb && file.getUByte(2) == 0xbf) {
			bytePos = 3;
			return 65001;
		}
		if (b0 == 0xff && b1 == 0xfe) {
			bytePos = 2;
			return 1200;
		}
		if (b0 == 0xfe && b1 == 0xff) {
			bytePos = 2;
			return 1201;
		}
		return -1;
	}

	/**
	 * Takes UTF-16 without a byte order mark from a first '<' with a zero byte beside it.
	 */
	protected void detectEncoding() {
		int b0 = file.getUByte(0);
		int b1 = file.getUByte(1);

		if (b0 == '<' && b1 == 0)
			codePage = 1200;
		else if (b0 == 0 && b1 == '<')
			codePage = 1201;
	}

	/**
	 * Decodes the char at bytePos in the current code page and moves bytePos past it.
	 */
	protected char readChar() {
		char ch = (char) file.getUByte(bytePos++);

		switch (codePage) {
			case 1200:
				ch |= (char) (file.getUByte(bytePos++) << 8);
				break;
			case 1201:
				ch = (char) ((ch << 8) | file.getUByte(bytePos++));
				break;
			case 65001:
				if ((ch & 0x80) != 0) {
					if ((ch & 0x20) != 0) {
						ch = (char) (((ch & 0x1f) << 6) + (file.getUByte(bytePos++) & 0x3f));
						ch = (char) ((ch << 6) + (file.getUByte(bytePos++) & 0x3f));
					} else {
						ch = (char) (((ch & 0x1f) << 6) + (file.getUByte(bytePos++) & 0x3f));
					}
				}
				break;
			case 932:
				if (ch >= 0xa1 && ch <= 0xdf)
					ch += 0xfec0;
				else if (ch > 0x80)
					ch = AlCodeConvert.get932Char(ch, (char) file.getUByte(bytePos++));
				break;
			case 936:
				if (ch > 0x80)
					ch = AlCodeConvert.get936Char(ch, (char) file.getUByte(bytePos++));
				break;
			case 949:
				if (ch > 0x80)
					ch = AlCodeConvert.get949Char(ch, (char) file.getUByte(bytePos++));
				break;
			case 950:
				if (ch > 0x80)
					ch = AlCodeConvert.get950Char(ch, (char) file.getUByte(bytePos++));
				break;
			default:
				if (ch >= 0x80) {
					if (codeTable == null)
						codeTable = AlCodeConvert.getCP(codePage);
					ch = codeTable[ch - 0x80];
				}
				break;
		}
		return ch;
	}

	protected void appendChar(char ch) {
		if (collectingText)
			textOut.append(ch);
	}

	protected void appendString(String s) {
		if (collectingText)
			textOut.append(s);
	}

	/**
	 * Makes the result fit for the catalogue: trimmed values, the file name for a missing title,
	 * NOT_VALUE for a missing author, series or language. Returns what was missing: 0x1 author,
	 * 0x2 title, 0x4 cover, 0x40000 genre (the last two only for the formats that carry them).
	 */
	public int applyScan() {
		int err = 0;

		if (book_authors0 == null)
			book_authors0 = new ArrayList<>();
		for (int i = book_authors0.size() - 1; i >= 0; i--) {
			String s = book_authors0.get(i);
			if (s == null || s.trim().length() == 0)
				book_authors0.remove(i);
			else
				book_authors0.set(i, s.trim());
		}
		if (book_authors0.size() == 0) {
			err |= 0x01;
			book_authors0.add(NOT_VALUE);
		}

		if (book_title != null)
			book_title = book_title.trim();
		if (book_title == null || book_title.length() == 0) {
			err |= 0x02;
			String s = file.getLastName02(true);
			if (s == null)
				s = NOT_VALUE;
			int p = s.lastIndexOf('.');
			book_title = p > 0 ? s.substring(0, p) : s;
		}

		if (book_series == null)
			book_series = new ArrayList<>();
		for (int i = book_series.size() - 1; i >= 0; i--) {
			ScanSeries s = book_series.get(i);
			if (s.Name == null || s.Name.trim().length() == 0)
				book_series.remove(i);
			else
				s.Name = s.Name.trim();
		}
		if (book_series.size() == 0)
			book_series.add(ScanSeries.addSeries(NOT_VALUE, 0));

		if (book_lang != null)
			book_lang = book_lang.trim();
		if (book_lang == null || book_lang.length() == 0)
			book_lang = NOT_VALUE;

		switch (formatKind) {
			case AlBookScan.TYPE_FB2:
			case AlBookScan.TYPE_FB3:
				if (book_genres0 == 0)
					err |= 0x40000;
				// falls through
			case AlBookScan.TYPE_EPUB:
			case AlBookScan.TYPE_MOBI:
				if (book_cover == null && image_cover == null)
					err |= 0x04;
				break;
		}

		return err;
	}

	public String getFullName() {
		return file.getFullName();
	}

	public String getPublicFullName() {
		return file.getPublicFullName();
	}

	/**
	 * The time of the file on disk that holds the book.
	 */
	public long getLastModifed() {
		String path = file.getRealFilePath();
		return path != null ? new File(path).lastModified() : 0;
	}
}
