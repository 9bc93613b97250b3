package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;
import com.obrovex.util.Base32Hex;

import java.util.ArrayList;
import java.util.Map;

public class UHTML_PARS extends AlFormats {

	private int html_tag = 0;
	private int html_atrname = 0;
	private StringBuilder html_atrval = new StringBuilder(512);

	private final static int STATE_HTML_STAG = 0x1;
	private final static int STATE_HTML_TAG = 0x2;
	private final static int STATE_HTML_TAG_ERROR = 0x3;
	private final static int STATE_HTML_ETAG = 0x4;
	private final static int STATE_HTML_ETAG2 = 0x5;
	private final static int STATE_HTML_TEST = 0x6;
	private final static int STATE_HTML_TEST_COMMENT = 0x7;
	private final static int STATE_HTML_COMMENT = 0x8;
	private final static int STATE_HTML_ECOMMENT1 = 0x9;
	private final static int STATE_HTML_ECOMMENT2 = 0xa;
	private final static int STATE_HTML_ATTRIBUTE_NAME = 0xf;
	private final static int STATE_HTML_ATTRIBUTE_ENAME = 0x10;
	private final static int STATE_HTML_ATTRIBUTE_VALUE1 = 0x100;
	private final static int STATE_HTML_ATTRIBUTE_VALUE2 = 0x200;
	private final static int STATE_HTML_ATTRIBUTE_VALUE3 = 0x300;
	private final static int STATE_HTML_ENTITY_ADDSTART = 0x1000;
	private final static int STATE_HTML_ENTITY_ADDDEF = 0x2000;
	private final static int STATE_HTML_ENTITY_ADDNUM0 = 0x3000;
	private final static int STATE_HTML_ENTITY_ADDNUM1 = 0x4000;
	private final static int STATE_HTML_ENTITY_ADDNUMHEX = 0x5000;

	protected ArrayList<UHTMLTag> attributes;

	protected boolean slashSeen = false;
	protected boolean tagEnded = false;

	protected boolean isAuthorText = false;
	protected boolean isTitleText = false;
	protected boolean isContentText = false;
	protected int contentStyle = 0;
	protected int contentLevel = 0;

	protected int unusedCounter = 0;
	protected int attrCount = 0;

	protected boolean charsetFound = false;

	public class UHTMLTag {
		public int aName;
		public StringBuilder aValue;

		public UHTMLTag() {
			aName = 0;
			aValue = new StringBuilder(512);
		}
	}

	public UHTML_PARS(AlFiles af) {
		super(af);
		formatName = "aHTML";
		cpChangeable = true;
		editFlags = 1;
	}

	private void addTestContect(String text) {
		if (text == null) return;
		String t = text.trim();
		if (t.length() == 0) return;
		addContent(AlContent.addContent(t, contentLevel, contentStyle));
	}

	protected void addBookTitle() {
		if (book_title == null)
			book_title = textBuffer.toString().trim();
	}

	private void addBookAuthor() {
		if (book_authors == null) book_authors = new ArrayList<>();
		book_authors.add(textBuffer.toString().trim());
	}

 	public boolean addImages() {

		String iname = getAttributeValue(114148 /*src*/);
		if (iname != null && iname.startsWith("kindle:embed:")) {
			iname = iname.substring(13);
			int p = iname.indexOf('?');
			if (p > 1)
				iname = iname.substring(0, p);
			try {
				p = (int) Base32Hex.decode2int(iname, false) - 1;
				if (p >= 0)
					iname = Integer.toString(p);
				else
					iname = null;
			} catch (Exception e) {
				iname = null;
			}
		}

		if (iname ==  null)
			iname = getAttributeValue(3211051 /*href*/);

		if (iname ==  null) {
			iname = getAttributeValue(-804894142 /*recindex*/);
			if (iname != null) {
				try {
					int p = Integer.parseInt(iname) - 1;
					if (p >= 0)
						iname = Integer.toString(p);
					else
						iname = null;
				} catch (Exception e) {
					iname = null;
				}
			}
		}

		if (iname !=  null) {
			// only the cover image name is wanted
			if ((stateFlags & 0x4000000000L) != 0L) {
				if (iname.length() > 0 && iname.charAt(0) == '#')
					iname = iname.substring(1);
				defaultImageName = iname;
				return false;
			}
			addTextFromTag("\u0002" + iname + '\u0003', false);
		}
		return false;
	}

	protected boolean addNotes() {
		String href = getAttributeValue(3211051 /*href*/);
		if (href != null) addTextFromTag("\u0001" + href + '\u0004', false);

		return href != null;
	}

	protected boolean externPrepareTAG(int html_tag) {
		return false;
	}

	protected boolean isNeedAttribute(int aName) {
		
		switch (aName) {
			case -1882631503:
			case -859615206:
			case -855048669:
			case -854983848: // filepos
			case -804894142: // recindex
			case 3355: // id
			case 114148: // src
			case 3211051: // href
			case 3373707: // name
			case 3387378: // note
			case 3506294: // role
			case 3575610: // type
			case 92903173: // align
			case 111972721: // value
			case 739074380: // charset
			case 951530617: // content
				return true;
		}

		return false;
	}

	private void doAddAtributeValue() {
		UHTMLTag uta;

		if (attributes == null)
			attributes = new ArrayList<>();


		if (!isNeedAttribute(html_atrname))
			return;

		if (attributes.size() <= attrCount) {
			uta = new UHTMLTag();
			uta.aName = html_atrname;
			uta.aValue.setLength(0);
			uta.aValue.append(html_atrval);
			attributes.add(uta);
		} else {
			uta = attributes.get(attrCount);
			uta.aName = html_atrname;
			uta.aValue.setLength(0);
			uta.aValue.append(html_atrval);
		}
		attrCount += 1;
	}

	private void prepareTAG() {
		if (externPrepareTAG(html_tag))
			return;

		// a <meta> tag may give the code page when it was not set explicitly
		if (html_tag == 3347973 /*meta*/ && autoCodePage) {
			int cp = -1;
			for (int i = 0; i < attrCount; i++) {
				if (attributes.get(i).aValue != null && attributes.get(i).aName == 739074380 /*charset*/) {
					Integer x = AlSymbols.encodingXMLMap.get(attributes.get(i).aValue.toString().toLowerCase());
					if (x != null)
						cp = x;
					break;
				} else if (attributes.get(i).aValue != null && attributes.get(i).aName == 951530617 /*content*/) {
					String s = attributes.get(i).aValue.toString().trim().toLowerCase();
					int p = s.indexOf("charset=");
					if (p >= 0) {
						for (Map.Entry<String, Integer> e : AlSymbols.encodingXMLMap.entrySet()) {
							if (s.indexOf(e.getKey()) > p) {
								cp = e.getValue();
								break;
							}
						}

						if (cp != -1)
							break;
					}
				}
			}

			if (cp != -1) {
				setCodePage(cp, false, -1);
				charsetFound = true;
			}
		}
	}

	private int read_real_codepage() {
		Integer x;

		for (int i = 0; i < attrCount; i++) {
			if (attributes.get(i).aValue != null && attributes.get(i).aName == 739074380 /*charset*/) {
					x = AlSymbols.encodingXMLMap.get(attributes.get(i).aValue.toString().toLowerCase());
					return x == null ? -1 : x;
			} else if (attributes.get(i).aValue != null && attributes.get(i).aName == 951530617 /*content*/) {
				String s = attributes.get(i).aValue.toString().trim().toLowerCase();
				int p = s.indexOf("charset=");
				if (p >= 0) {
					for (Map.Entry<String, Integer> e : AlSymbols.encodingXMLMap.entrySet()) {
						if (s.indexOf(e.getKey()) > p)
							return e.getValue();
					}
				}
			}
		}

		return -1;
	}

	private void resetTAGCRC() {
		html_tag = 0;
		slashSeen = false;
		tagEnded = false;
		attrCount = 0;
		lastValue = lastIndex;
	}

	@Override
	protected void addChar(char ch, boolean fromTag) {
		if (!extraFlagOne) {
			if (linksEnabled) {
				if (paragraphOpen) {
					textLength++;

					skipParagraphBreak = skipParagraphBreak || (ch != '\u00a0' && ch != ' ');
					parStackDepth = lastIndex;

					if (textLength - parStart > 16383 && !AlSymbols.isLetterOrDigit(ch) && !inTextUpdate) {
						flushParagraph();
					}
				} else if (ch != ' ') {
					parAddon = lastPos;
					buildParagraphFlags();
					parStart = textLength;
					paragraphOpen = true;
					skipParagraphBreak = skipParagraphBreak || ch != '\u00a0';
					textLength++;
					parStackDepth = lastIndex;
				}
			} else {
				if (paragraphOpen) {
					storedPar.data[parCharCount++] = ch;
				} else if (ch != ' ') {
					storedPar.data[parCharCount++] = ch;
					paragraphOpen = true;
				}
			}
		}

		if (extraFlagThree && fromTag) {
			textBuffer.append(ch);
		}
	}

	protected void setSpecialText(boolean what) {
		if (what) {
			extraFlagThree = true;
			textBuffer.setLength(0);
		} else {
			if (isTitleText) {
				addBookTitle();
				isTitleText = false;
			} else if (isContentText) {
				addTestContect(textBuffer.toString());
				isContentText = false;
			} else if (isAuthorText) {
				addBookAuthor();
				isAuthorText = false;
			}
			extraFlagThree = false;
		}
	}

	@Override
	protected void flushParagraph() {
		super.flushParagraph();
		if (extraFlagThree)
			textBuffer.append(' ');
	}

	@Override
	protected void setLineBreakFlag() {
		super.setLineBreakFlag();
		if (extraFlagThree)
			textBuffer.append(' ');
	}

	@Override
	protected void setParagraphEnd() {
		super.setParagraphEnd();
		if (extraFlagThree)
			textBuffer.append(' ');
	}

	protected final void detectCodepage() {
		char[] buf = new char[256];

		setCodePage(1200, false, -1);
		readPos = 0;
		for (int i = 0; i < 256; i++)
			buf[i] = readChar();
		if (String.copyValueOf(buf, 0, 256).indexOf("<html ") != -1) {
			readPos = 0;
			codePage = 1200;
			return;
		} else {
			// UTF16BE versions...
			setCodePage(1201, false, -1);
			readPos = 0;
			for (int i = 0; i < 256; i++)
				buf[i] = readChar();
			if (String.copyValueOf(buf, 0, 256).indexOf("<html ") != -1) {
				readPos = 0;
				codePage = 1201;
				return;
			}
		}

		readPos = 0;
		codePage = -1;

	}

	@Override
	public void openFormat(int codepage, int fileencoding) {
		Log.i("open file "+formatName, "start");

		linksEnabled = true;
		textLength = 0;
		autoCodePage = codepage == -1;

		readPos = 0;

		if (codepage == -1) {
			codePage = detectEncoding();
			if (codePage == -1)
				detectCodepage();
		} else {
			detectEncoding();
			codePage = codepage;
		}

		setCodePage(codePage, false, 65001);

		// everything before the first tag is skipped
		parIndex = 17;
		extraFlagOne = true;
		handleTag(readPos, fileSize);
		linksEnabled = false;

		Log.i("open file "+formatName, "stop");
	}

	@Override
	protected final void handleTag(int pos0, int end) {
		char ch;
		int i, len, page;

		paragraphOpen = false;

		while (pos0 < end) {
			// the buffer holds two extra bytes so a multibyte char at the end is read whole
			if (pos0 + 65536 > end) {
				len = end - pos0;
				int readed = bookFile.getByteBuffer(pos0, byteBuffer, len + 2);
				if (readed <= len)
					len = readed;
			} else {
				len = bookFile.getByteBuffer(pos0, byteBuffer, 65538) - 2;
			}
			i = 0;
			while (i < len) {
				page = codePage;
				lastIndex = pos0 + i;
				ch = (char) (byteBuffer[i++] & 0xff);
				switch (page) {
					case 1200: ch = (char) (ch | ((char) (byteBuffer[i++] << 8))); break;
					case 1201: ch = (char) ((ch << 8) | (0xff & (byteBuffer[i++]))); break;
					case 65001:
						if ((ch & 0x80) != 0) {
							if ((ch & 0x20) != 0) {
								ch = (char) ((char) (((ch & 0x1f) << 6) + (char) (((char) byteBuffer[i++] & 0x3f))) << 6);
								ch = (char) (ch + (char) ((char) byteBuffer[i++] & 0x3f));
							} else {
								ch = (char) ((char) ((ch & 0x1f) << 6) + (char) (byteBuffer[i++] & 0x3f));
							}
						}
						break;
					case 932:
						if (ch < 128 ) break;
						else if (ch == 128 || ch >= 253) ch = 0;
						else if (ch >= 161 && ch <= 223) ch = (char) (ch - 161 + 0xFF61);
						else {
							char c2 = (char) (byteBuffer[i++] & 0xff);

							if (c2 < 0x40 || c2 > 0xfc)
								ch = 0;
							else
								ch = AlCodeConvert.get932Char(ch, c2);
						}
						break;
					case 936:
						if (ch < 0x80) break;
						else if (ch == 0x80) {
							ch = 8364;
						}
						else if (ch == 0xff) ch = 0;
						else {
							char c2 = (char) (byteBuffer[i++] & 0xff);

							if (c2 < 0x40 || c2 > 0xfe)
								ch = 0;
							else
								ch = AlCodeConvert.get936Char(ch, c2);
						}
						break;
					case 949:
						if (ch < 0x80) break;
						else if (ch == 0x80 || ch == 0xff) ch = 0;
						else {
							char c2 = (char) (byteBuffer[i++] & 0xff);

							if (c2 < 0x41 || c2 > 0xfe)
								ch = 0;
							else
								ch = AlCodeConvert.get949Char(ch, c2);
						}
						break;
					case 950:
						if (ch < 0x80) break;
						else if (ch == 0x80 || ch == 0xff) ch = 0;
						else {
							char c2 = (char) (byteBuffer[i++] & 0xff);

							if (c2 < 0x40 || c2 > 0xfe)
								ch = 0;
							else
								ch = AlCodeConvert.get950Char(ch, c2);
						}
						break;
					default:
						if (ch >= 128)
							ch = charTable[ch - 128];
						break;
				}

				iterate:
				while (true) {
					switch (parIndex) {
						case 0: { // text
							lastPos = lastIndex;

							if (ch > '<') {
								// private use characters are skipped
								if ((ch & 0xfc00) == 0xe400)
									break iterate;
							} else if (ch == '<') {
								parIndex = STATE_HTML_STAG;
								resetTAGCRC();
								break iterate;
							} else if (ch == '&') {
								tagBuffer.setLength(0);
								tagBuffer.append('&');
								parIndex += STATE_HTML_ENTITY_ADDSTART;
								break iterate;
							} else if (ch < 32) {
								if (extraFlagTwo) {
									if (ch == 10) {
										flushParagraph();
										break iterate;
									}
								} else if (ch != 10 && ch != 9)
									break iterate;
								ch = ' ';
							}

							addChar(ch, true);

							break iterate;
						}

						case 17: { // before the first tag
							if (ch == '<') {
								parIndex = STATE_HTML_STAG;
								resetTAGCRC();
								break iterate;
							}
							switch (codePage) {
								case 1200:
									while (i < len && (char) byteBuffer[i] != '<')
										i += 2;
									break;
								case 1201:
									while (i < len && (char) byteBuffer[i + 1] != '<')
										i += 2;
									break;
								default:
									while (i < len && (char) byteBuffer[i] != '<')
										i++;
									break;
							}
							break iterate;
						}

						case STATE_HTML_STAG: {
							if (AlSymbols.isLetter(ch)) {
								parIndex = STATE_HTML_TAG;
								html_tag = html_tag * 31 + Character.toLowerCase(ch);
							} else if (ch == '/') {
								if (slashSeen)
									parIndex = STATE_HTML_TAG_ERROR;

								slashSeen = true;
								attrCount = 0;
							} else if (ch == '>') {
								parIndex = 0;
							} else if (ch == '!') {
								parIndex = STATE_HTML_TEST;
							} else if (ch != '?' && !AlSymbols.isSpace(ch)) {
								parIndex = STATE_HTML_TAG_ERROR;
							}
							break iterate;
						}

						case STATE_HTML_TAG: {
							if (ch == '>') {
								parIndex = 0;
								prepareTAG();
							} else if (AlSymbols.isSpace(ch)) {
								parIndex = STATE_HTML_ETAG;
							} else if (ch == '<' || ch == '&') {
								parIndex = STATE_HTML_TAG_ERROR;
							} else if (ch == '?') {
								parIndex = STATE_HTML_ETAG2;
							} else if (ch == '/') {
								parIndex = slashSeen ? STATE_HTML_TAG_ERROR : STATE_HTML_ETAG2;
								tagEnded = true;
							} else if (ch == ':') {
								// the tag name starts again after a namespace prefix
								readPos = pos0 + i;
								if (AlSymbols.isLetter(readChar()))
									html_tag = 0;
								else
									parIndex = STATE_HTML_TAG_ERROR;
							} else if (AlSymbols.isLetterOrDigit(ch) || ch == '-' || ch == '_') {
								html_tag = html_tag * 31 + Character.toLowerCase(ch);
							} else {
								parIndex = STATE_HTML_TAG_ERROR;
							}
							break iterate;
						}

						case STATE_HTML_TAG_ERROR: {
							if (ch == '<') {
								parIndex = STATE_HTML_STAG;
								resetTAGCRC();
							} else if (ch == '>') {
								parIndex = 0;
							}
							break iterate;
						}

						case STATE_HTML_TEST: { // after "<!"
							if (ch == '<') {
								parIndex = STATE_HTML_TAG_ERROR;
							} else if (ch == '-') {
								parIndex = STATE_HTML_TEST_COMMENT;
							} else if (ch == ' ' || ch == 9 || ch == 10) {
								html_tag = html_tag * 31 + ch;
								parIndex = STATE_HTML_ETAG;
							} else if (ch > 32) {
								html_tag = html_tag * 31 + 33;
								html_tag = html_tag * 31 + ch;
								parIndex = STATE_HTML_TAG;
							}
							break iterate;
						}

						case STATE_HTML_TEST_COMMENT: { // after "<!-"
							if (ch == '<') {
								parIndex = STATE_HTML_ETAG2;
							} else if (ch == '-') {
								parIndex = STATE_HTML_COMMENT;
							} else if (AlSymbols.isSpace(ch)) {
								html_tag = html_tag * 31 + 33;
								parIndex = STATE_HTML_ETAG;
							} else if (ch > 32) {
								html_tag = html_tag * 31 + 33;
								html_tag = html_tag * 31 + 45;
								html_tag = html_tag * 31 + ch;
								parIndex = STATE_HTML_TAG;
							}
							break iterate;
						}

						case STATE_HTML_COMMENT: {
							if (ch == '-')
								parIndex = STATE_HTML_ECOMMENT1;
							break iterate;
						}

						case STATE_HTML_ECOMMENT1: {
							parIndex = ch == '-' ? STATE_HTML_ECOMMENT2 : STATE_HTML_COMMENT;
							break iterate;
						}

						case STATE_HTML_ECOMMENT2: {
							if (ch == '>')
								parIndex = 0;
							else if (ch != '-')
								parIndex = STATE_HTML_COMMENT;
							break iterate;
						}

						case STATE_HTML_ETAG: {
							if (ch == '>') {
								parIndex = 0;
								prepareTAG();
							} else if (ch == '/') {
								parIndex = slashSeen ? STATE_HTML_TAG_ERROR : STATE_HTML_ETAG2;
								tagEnded = true;
							} else if (AlSymbols.isLetter(ch)) {
								html_atrname = 0;
								html_atrname = html_atrname * 31 + Character.toLowerCase(ch);
								parIndex = STATE_HTML_ATTRIBUTE_NAME;
							} else if (!AlSymbols.isSpace(ch) && ch != '?') {
								parIndex = STATE_HTML_TAG_ERROR;
							}
							break iterate;
						}

						case STATE_HTML_ETAG2: {
							if (ch == '>') {
								parIndex = 0;
								prepareTAG();
							}
							break iterate;
						}

						case STATE_HTML_ATTRIBUTE_NAME: {
							if (AlSymbols.isSpace(ch) || ch == '=') {
								parIndex = STATE_HTML_ATTRIBUTE_ENAME;
							} else if (ch == '/') {
								parIndex = STATE_HTML_ETAG;
								if (slashSeen)
									parIndex = STATE_HTML_TAG_ERROR;
								tagEnded = true;
							} else if (ch == '>') {
								parIndex = 0;
								prepareTAG();
							} else if (ch == '<' || ch == '&') {
								parIndex = STATE_HTML_TAG_ERROR;
							} else if (ch == ':') {
								// the attribute name starts again after a namespace prefix
								readPos = pos0 + i;
								if (AlSymbols.isLetter(readChar()))
									html_atrname = 0;
								else
									parIndex = STATE_HTML_TAG_ERROR;
							} else if (AlSymbols.isLetterOrDigit(ch) || ch == '-' || ch == '_') {
								html_atrname = html_atrname * 31 + Character.toLowerCase(ch);
							} else {
								parIndex = STATE_HTML_TAG_ERROR;
							}
							break iterate;
						}

						case STATE_HTML_ATTRIBUTE_ENAME: {
							if (ch == '\'')  {
								parIndex = STATE_HTML_ATTRIBUTE_VALUE1;
								html_atrval.setLength(0);
							} else if (ch == '\"')  {
								parIndex = STATE_HTML_ATTRIBUTE_VALUE2;
								html_atrval.setLength(0);
							} else if (ch != '=' && !AlSymbols.isSpace(ch)) {
								if (AlSymbols.isLetterOrDigit(ch)
										 || AlSymbols.isPunctuation(ch)) {
									parIndex = STATE_HTML_ATTRIBUTE_VALUE3;
									html_atrval.setLength(0);
									html_atrval.append(ch);
								} else
									parIndex = STATE_HTML_TAG_ERROR;
							}
							break iterate;
						}

						case STATE_HTML_ATTRIBUTE_VALUE3: {
							if (ch == '>')  {
								doAddAtributeValue();
								parIndex = 0;
								prepareTAG();
							} else if (ch == ';' || AlSymbols.isSpace(ch))  {
								doAddAtributeValue();
								parIndex = STATE_HTML_ETAG;
							} else if (ch == '&') {
								tagBuffer.setLength(0);
								tagBuffer.append('&');
								parIndex += STATE_HTML_ENTITY_ADDSTART;
							} else if (ch >= 32 && html_atrval.length() < 512)
								html_atrval.append(ch);
							break iterate;
						}

						case STATE_HTML_ATTRIBUTE_VALUE1:
						case STATE_HTML_ATTRIBUTE_VALUE2: {
							if (ch == '>') {
								parIndex = 0;
							} else if ((ch == '\'' && parIndex == STATE_HTML_ATTRIBUTE_VALUE1) ||
									(ch == '\"' && parIndex == STATE_HTML_ATTRIBUTE_VALUE2)) {
								doAddAtributeValue();
								parIndex = STATE_HTML_ETAG;
							} else if (ch == '&') {
								tagBuffer.setLength(0);
								tagBuffer.append('&');
								parIndex += STATE_HTML_ENTITY_ADDSTART;
							} else if (AlSymbols.isSpace(ch)) {
								if (html_atrval.length() < 512)
									html_atrval.append(' ');
							} else if (ch >= 32 && html_atrval.length() < 512)
								html_atrval.append(ch);
							break iterate;
						}

						case STATE_HTML_ENTITY_ADDSTART: {
							if (ch == '#') {
								tagBuffer.append(ch);
								parIndex += STATE_HTML_ENTITY_ADDDEF;
								break iterate;
							} else if (AlSymbols.isLetter(ch) && ch > 32 && ch < 128) {
								tagBuffer.append(ch);
								parIndex += STATE_HTML_ENTITY_ADDSTART;
								break iterate;
							}

							parIndex = 0;
							addChar('&', true);

							continue;
						}

						case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE1:
						case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE2:
						case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE3: {
							if (ch == '#') {
								tagBuffer.append(ch);
								parIndex += STATE_HTML_ENTITY_ADDDEF;
								break iterate;
							} else if (AlSymbols.isLetter(ch) && ch > 32 && ch < 128) {
								tagBuffer.append(ch);
								parIndex += STATE_HTML_ENTITY_ADDSTART;
								break iterate;
							}

							parIndex -= STATE_HTML_ENTITY_ADDSTART;
							html_atrval.append('&');

							continue;
						}

						case STATE_HTML_ENTITY_ADDDEF: {
							if (AlSymbols.isLetterOrDigit(ch) && ch > 32 && ch < 128) {
								tagBuffer.append(ch);
								break iterate;
							}

							parIndex = 0;
							Character c =  AlSymbols.entityMap.get(tagBuffer.substring(1));
							if (c != null) {
								addChar(c, true);
								if (ch != ';')
									continue;
								else
									break iterate;
							} else {
								addTextFromTag(tagBuffer.toString(), true);
								continue;
							}
						}

						case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE1:
						case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE2:
						case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE3: {
							if ((AlSymbols.isLetter(ch) && ch > 32 && ch < 128)) {
								tagBuffer.append(ch);
								break iterate;
							}

							parIndex -= STATE_HTML_ENTITY_ADDDEF;
							if (ch == ';') {
								Character c =  AlSymbols.entityMap.get(tagBuffer.substring(1));
								if (c != null) {
								html_atrval.append((char) (int)c);
								break iterate;
								}
							}
							html_atrval.append(tagBuffer.toString());

							continue;
						}

						case STATE_HTML_ENTITY_ADDNUM0: {
							if (ch == 'x') {
								tagBuffer.append(ch);
								parIndex += STATE_HTML_ENTITY_ADDDEF;
								break iterate;
							} else if (AlSymbols.isDecDigit(ch)) {
								tagBuffer.append(ch);
								parIndex += STATE_HTML_ENTITY_ADDSTART;
								break iterate;
							}

							parIndex = 0;
							addTextFromTag(tagBuffer.toString(), true);

							continue;
						}

						case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE1:
						case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE2:
						case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE3: {
							if (ch == 'x') {
								tagBuffer.append(ch);
								parIndex += STATE_HTML_ENTITY_ADDDEF;
								break iterate;
							} else if (AlSymbols.isDecDigit(ch)) {
								tagBuffer.append(ch);
								parIndex += STATE_HTML_ENTITY_ADDSTART;
								break iterate;
							}

							parIndex -= STATE_HTML_ENTITY_ADDNUM0;

							html_atrval.append(tagBuffer.toString());
							continue;
						}

						case STATE_HTML_ENTITY_ADDNUM1: {
							if (AlSymbols.isDecDigit(ch)) {
								tagBuffer.append(ch);
								break iterate;
							}

							parIndex = 0;
							try {
								addChar((char) Integer.parseInt(tagBuffer.substring(2), 10), true);
							} catch (NumberFormatException e) {
								addTextFromTag(tagBuffer.toString(), true);
							}
							if (ch == ';')
								break iterate;
							else
								continue;
						}

						case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE1:
						case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE2:
						case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE3: {
							if (AlSymbols.isDecDigit(ch)) {
								tagBuffer.append(ch);
								break iterate;
							}

							parIndex -= STATE_HTML_ENTITY_ADDNUM1;
							try {
								html_atrval.append((char) Integer.parseInt(tagBuffer.substring(2), 10));
							} catch (NumberFormatException e) {
								html_atrval.append(tagBuffer.toString());
							}
							if (ch == ';')
								break iterate;
							else
								continue;
						}

						case STATE_HTML_ENTITY_ADDNUMHEX: {
							if (AlSymbols.isHEXDigit(ch)) {
								tagBuffer.append(ch);
								break iterate;
							}

							parIndex = 0;
							try {
								addChar((char) Integer.parseInt(tagBuffer.substring(3), 16), true);
							} catch (NumberFormatException e) {
								addTextFromTag(tagBuffer.toString(), true);
							}
							if (ch == ';')
								break iterate;
							else
								continue;
						}

						case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE1:
						case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE2:
						case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE3: {
							if (AlSymbols.isHEXDigit(ch)) {
								tagBuffer.append(ch);
								break iterate;
							}

							parIndex -= STATE_HTML_ENTITY_ADDNUMHEX;
							try {
								html_atrval.append((char) Integer.parseInt(tagBuffer.substring(3), 16));
							} catch (NumberFormatException e) {
								html_atrval.append(tagBuffer.toString());
							}
							if (ch == ';')
								break iterate;
							else
								continue;
						}

						default:
							continue;
					} // switch parIndex
				} // iterate
			}
			pos0 += i;
		}

		if (linksEnabled) {
			flushParagraph();
		}

	}

	public char getEntity() {
		if (tagBuffer.length() > 1) {
			if (tagBuffer.charAt(1) == '#') {
				if (tagBuffer.length() > 2) {
					if (tagBuffer.charAt(2) == 'x') {
						String s = tagBuffer.substring(3);
						try {
							return (char) Integer.parseInt(s, 16);
						} catch (NumberFormatException e) {
							return '\uffff';
						}
					} else {
						String s = tagBuffer.substring(2);
						try {
							return (char) Integer.parseInt(s, 10);
						} catch (NumberFormatException e) {
							return '\uffff';
						}
					}
				} else
					return '\uffff';
			} else {
				String s = tagBuffer.substring(1);
				Character c =  AlSymbols.entityMap.get(s);
				if (c != null)
					return c;
			}
		}

		return '\uffff';
	}

	protected final String getAttributeValue(int attrName) {
		for (int i = 0; i < attrCount; i++) {
			if (attributes.get(i).aName == attrName) {
				if (attributes.get(i).aValue.length() > 0)
					return attributes.get(i).aValue.toString();
			}
		}
		return null;
	}
}
