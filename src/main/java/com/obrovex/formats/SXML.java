/*
 * Scans an XML byte stream one character at a time with a state machine, decoding each character
 * by the current code page and passing text through appendChar. It also tracks tag names,
 * attributes, comments, CDATA and entities. parseBody drives everything: it reads the file in
 * 65536-byte chunks, decodes a character, then hands it to the switch on parseStage, which may
 * handle the same character several times as the state changes. Tag and attribute names are kept
 * only as rolling hashes. Only attributes that isNeedAttribute accepts are copied into the
 * reusable tags list, counted by attrCount. When a tag ends, prepareTAG lets a subclass act
 * through externPrepareTAG; otherwise it reads the encoding of an 'xml' declaration and sets the
 * code page.
 */
package com.obrovex.formats;

import android.util.Log;

import java.util.ArrayList;

public class SXML extends AlScan {
	private final static int STATE_XML_TEXT = 0;
	private final static int STATE_XML_STAG = 1;
	private final static int STATE_XML_TAG = 2;
	private final static int STATE_XML_TAG_ERROR = 3;
	private final static int STATE_XML_ETAG = 4;
	private final static int STATE_XML_ETAG2 = 5;
	private final static int STATE_XML_TEST = 6;
	private final static int STATE_XML_TEST_COMMENT = 7;
	private final static int STATE_XML_COMMENT = 8;
	private final static int STATE_XML_ECOMMENT1 = 9;
	private final static int STATE_XML_ECOMMENT2 = 10;
	
	private final static int STATE_XML_TEST_CDATA = 11;
	private final static int STATE_XML_CDATA = 12;
	private final static int STATE_XML_ECDATA1 = 13;
	private final static int STATE_XML_ECDATA2 = 14;
	
	private final static int STATE_XML_ATTRIBUTE_NAME = 15;
	private final static int STATE_XML_ATTRIBUTE_ENAME = 16;
	/**
	 * The quoted-value states sit at 256 and 512, apart from the small states, so an entity offset
	 * can be added to them and later subtracted back. VALUE1 is a single-quoted value and VALUE2 a
	 * double-quoted one.
	 */
	private final static int STATE_XML_ATTRIBUTE_VALUE1 = 256;
	private final static int STATE_XML_ATTRIBUTE_VALUE2 = 512;

	/**
	 * Entity offsets are added to the base state the '&' was met in (text 0, value 256 or 512), so
	 * the sum records both. The offsets chain: after '&' a letter gives 4096 + 4096 = 8192
	 * (ADDDEF); '#' gives 4096 + 8192 = 12288 (ADDNUM0). From there a digit gives 16384 (ADDNUM1)
	 * and 'x' gives 20480 (ADDNUMHEX).
	 */
	private final static int STATE_XML_ENTITY_ADDSTART = 4096;
	private final static int STATE_XML_ENTITY_ADDDEF = 8192;
	private final static int STATE_XML_ENTITY_ADDNUM0 = 12288;
	private final static int STATE_XML_ENTITY_ADDNUM1 = 16384;
	private final static int STATE_XML_ENTITY_ADDNUMHEX = 20480;
	
	// tag and attribute names are hashed as hash = hash * 31 + ch
	private int xml_tag = 0;
	/**
	 * Rolling hash of the attribute name being read; it restarts at its first letter and after a
	 * namespace colon.
	 */
	private int xml_atrname = 0;
	/**
	 * Cleared at each opening quote; the value states append plain characters only while it is
	 * shorter than 512.
	 */
	private final StringBuilder xml_atrval = new StringBuilder(512);

	/**
	 * Set when the tag began with '</'; a further '/' in the same tag then makes it an error.
	 * Cleared at each '<'.
	 */
	protected boolean tagOpen = false;
	/**
	 * Set when a '/' follows a tag name or its attributes; cleared at each '<'.
	 */
	protected boolean rootClosed = false;
	/**
	 * Number of valid leading entries in tags for the current tag; entries past it are left over
	 * from earlier tags.
	 */
	protected int attrCount = 0;

	/**
	 * Slots are reused from tag to tag, so the list grows only to the largest number of kept
	 * attributes seen in one tag.
	 */
	protected ArrayList<SXML$UXMLTag> tags;
	
	public SXML() {
		super();
		formatKind = 0;
	}

	@Override
	public void openFormat(boolean firstTime) {
		
	}
	
	/**
	 * Called when a quoted value ends. Attributes that isNeedAttribute rejects are dropped without
	 * raising attrCount, so kept ones stay at indices 0..attrCount-1. Example: if an earlier tag
	 * left two slots and this tag keeps one attribute, slot 0 is overwritten and attrCount becomes
	 * 1, leaving slot 1 stale.
	 */
	private void doAddAtributeValue() {
		if (tags == null)
			tags = new ArrayList<>();

		if (!isNeedAttribute(xml_atrname))
			return;

		SXML$UXMLTag tag;

		// A new slot is added only when every existing one is already used by this tag.
		if (tags.size() <= attrCount) {
			tag = new SXML$UXMLTag(this);
			tag.aName = xml_atrname;
			tag.aValue.setLength(0);
			// The value is copied because xml_atrval is cleared and reused for the next attribute.
			tag.aValue.append(xml_atrval);
			tags.add(tag);
		} else {
			tag = tags.get(attrCount);
			tag.aName = xml_atrname;
			tag.aValue.setLength(0);
			tag.aValue.append(xml_atrval);
		}
			
		attrCount++;
	}

	/**
	 * Runs when a tag ends with '>' from the name, attribute or end-mark states. A subclass takes
	 * over by returning true from externPrepareTAG.
	 */
	private void prepareTAG() {
		if (externPrepareTAG(xml_tag))
			return;

		// Hash of 'xml': 120 * 31 + 109 = 3829, then 3829 * 31 + 108 = 118807. '<?xml' reaches
		// this because the '?' after '<' is ignored. The encoding is read only while codePage is
		// still -1.
		if (xml_tag == 118807 && codePage == -1) { // 'xml'
			int acp = -1;
			for (int i = 0; i < attrCount; i++) {
				if (tags.get(i).aValue == null)
					continue;
				if (tags.get(i).aName == 1711222099) { //'encoding'
					// The name is looked up lowercased, and the first 'encoding' attribute found
					// decides; a name not in the map gives -1.
					Integer Val = AlSymbols.encodingXMLMap.get(tags.get(i).aValue.toString().toLowerCase());
					
					acp = (Val != null) ? Val : -1;
					break;
				}
			}
			setCodePage(codePage = acp);
		}
	}

	private int read_real_codepage() {
		for (int i = 0; i < attrCount; i++) {
			if (tags.get(i).aValue == null)
				continue;
			if (tags.get(i).aName == 1711222099) { //'encoding'
				Integer Val = AlSymbols.encodingXMLMap.get(tags.get(i).aValue.toString().toLowerCase());
				return Val != null ? Val : -1;
			}
		}
		return -1;
	}

	/**
	 * Called at each '<' that opens markup, so every tag starts with an empty name hash, no kept
	 * attributes and cleared flags. tagEnd moves to the offset of that '<'.
	 */
	private void resetTAGCRC() {
		xml_tag = 0;
		tagOpen = false;
		rootClosed = false;
		attrCount = 0;
		tagEnd = tagStart;
	}
	
	/**
	 * Receives the tag-name hash when a tag ends; returning true skips the 'xml' handling. The
	 * kept attributes are in tags[0..attrCount).
	 */
	public boolean externPrepareTAG(int atag) {return false;}
	/**
	 * Decides which attribute-name hashes doAddAtributeValue keeps; anything rejected never
	 * reaches tags.
	 */
	public boolean isNeedAttribute(int aTag) {
		return (aTag == 1711222099); //'encoding'
	}
	
	@Override
	protected final void parseBody() {
		int ii, j, addi, textlen;
		byte[] buffer = readBuffer;
		char ch, ch2;

		int len = file.getSize();

		ii = 0;
		
		while (ii < len) {

			// Two bytes beyond each chunk are requested so a multibyte character starting near its
			// end can read buffer[j + 1] and buffer[j + 2]. A full chunk reports two fewer bytes,
			// so those bytes are only peeked at. The last chunk is capped to the bytes left in the
			// file.
			if (ii + 65536 > len) {
				textlen = file.getByteBuffer(ii, readBuffer, len - ii + 2);
				textlen = Math.min(textlen, len - ii);
			} else
				textlen = file.getByteBuffer(ii, readBuffer, 65536 + 2) - 2;

			j = 0;

			textLoop:
			while (j < textlen) {
				// Absolute byte offset of this character; resetTAGCRC copies it into tagEnd and
				// the stop state logs it.
				tagStart = ii + j;
				ch = (char) (buffer[j] & 0xff);
				addi = j + 1;
				

				// An undecodable sequence becomes 0, which the text state drops as a control
				// character.
				switch (codePage) {
					// Byte 0x80 alone gives 8364 (0x20AC) and 0xFF gives 0. Other lead bytes take
					// a trail byte 0x40 to 0xFE from the table. A bad trail byte still uses up
					// both bytes.
					case 936			:	if (ch >= 0x80) {
												if (ch == 0x80)
													 ch = 8364;
												else
													if ((ch != 255)) {
														ch2 = (char)(buffer[j + 1] & 0xff);
														if (ch2 >= 0x40 && ch2 <= 0xfe) {
															ch = AlCodeConvert.get936Char(ch, ch2);
														} else
															ch = 0;
														addi = j + 2;
													} else
														ch = 0;
											}							break;
					// Bytes 0xA1 to 0xDF are single characters shifted by 0xFEC0, so 0xA1 becomes
					// 0xFF61. Bytes 0xFD to 0xFF give 0. Other lead bytes above 0x80 take a trail
					// byte 0x40 to 0xFC, and 0x80 itself passes through unchanged.
					case 932			:	if (ch > 0x80) {
												if (ch == 0xfd || ch == 0xfe || ch == 0xff) {
													ch = 0;
												} else
												if ((ch >= 0xa1 && ch <= 0xdf)) {
													ch = (char) (ch + 0xfec0);
												} else {
													ch2 = (char)(buffer[j + 1] & 0xff);
													if ((ch2 >=0x40 && ch2 <= 0xfc)) {
														ch = AlCodeConvert.get932Char(ch, ch2);
													} else
														ch = 0;
													addi = j + 2;
												}
											}							break;
					// Same pattern with trail bytes 0x41 to 0xFE; 0x80 and 0xFF give 0.
					case 949			:	if (ch >= 0x80) {
												if (ch != 0x80 && ch != 0xff) {
													ch2 = (char)(buffer[j + 1] & 0xff);
													if (ch2 >=0x41 && ch2<=0xfe) {
														ch = AlCodeConvert.get949Char(ch, ch2);
													} else
														ch = 0;
													addi = j + 2;
												} else
													ch = 0;
											}							break;
					case 950			:	if (ch >= 0x80) {
												if (ch != 0x80 && ch != 0xff) {
													ch2 = (char)(buffer[j + 1] & 0xff);
													if ((ch2 >=0x40 && ch2 <= 0xfe)) {
														ch = AlCodeConvert.get950Char(ch, ch2);
													} else
														ch = 0;
													addi = j + 2;
												} else
													ch = 0;
											}
													  					break;
					// UTF-8: a lead byte with bit 0x20 set is read as three bytes, otherwise as
					// two. Example: 0xD0 0x96 gives (0x10 << 6) + 0x16 = 0x416.
					case 65001		:	if ((ch & 0x80) != 0) {
												if ((ch & 0x20) != 0) {
													ch = (char)(((((ch & 0x1f) << 6) + (char)(buffer[j + 1] & 0x3f)) << 6) + (char)(buffer[j + 2] & 0x3f));
													addi = j + 3;
												} else {
													ch = (char)(((ch & 0x1f) << 6) +  (char)(buffer[j + 1] & 0x3f));
													addi = j + 2;
												}
											}
													  					break;
					// Little-endian pairs. The byte-to-char cast sign-extends, but the final cast
					// keeps only the low 16 bits, so 0x3C 0x00 gives '<'.
					case 1200		: 	ch = (char) (ch | ((char) buffer[j + 1]) << 8);
												addi = j + 2;
																		break;
					case 1201		:	ch = (char) (ch << 8 | (0xff & ((char) buffer[j + 1])));
												addi = j + 2;			break;
					// Bytes 0x80 to 0xFF are looked up in codeTable at ch - 0x80; lower bytes are
					// used as they are.
					default			:	if (ch >= 0x80)			ch = codeTable[ch-0x80];
												break;
				}

				// "continue" processes the same character again in the new state
				while (true) {
					switch (parseStage) {
						case STATE_XML_TEXT:
										scanIndex = tagStart;

										// Characters above '<' (60) go to appendChar unless they
										// fall in 0xE400 to 0xE7FF, the range the mask selects.
										if (ch > 60) {
											// private use characters are skipped
											if ((ch & 0xfc00) == 0xe400)
												break;
										} else {
											if (ch == 60) { // <
												parseStage = STATE_XML_STAG;
												resetTAGCRC();
												break;
											}
											if (ch == 38) { //&
												// textBuffer collects the raw '&...' text so it can
												// be emitted unchanged if it does not resolve.
												parseStage += STATE_XML_ENTITY_ADDSTART;
												textBuffer.setLength(0);
												textBuffer.append('&');
												break;
											}
											// Other control characters are dropped, including CR
											// and the 0 from a failed decode; tab and line feed
											// are kept.
											if (ch < 32 && ch != 0x0a && ch != 0x09)
												break;
										}

										appendChar(ch);
										break;
						case STATE_XML_STAG: // <xxxxx
										// After '<': a letter starts the name hash, '/' marks a
										// closing tag, '!' leads to comments, CDATA and
										// declarations, and '<>' returns to text.
										if (AlSymbols.isLetter(ch)) {
											parseStage = STATE_XML_TAG;
											xml_tag = xml_tag * 31 + (int) ch;
										} else {
											switch(ch) {
												case '/': //</
													if (tagOpen)
														 parseStage = STATE_XML_TAG_ERROR;
													tagOpen = true;
													attrCount = 0;
													break;
												case '>':
													parseStage = STATE_XML_TEXT;
													break;
												case '?':
													break;
												case '!':
													parseStage = STATE_XML_TEST;
													break;
												default:
													if (AlSymbols.isSpace(ch))	break;
													parseStage = STATE_XML_TAG_ERROR;
													break;
											}
										}
										break;
						case STATE_XML_TAG:
										if (ch == '>') {
											parseStage = STATE_XML_TEXT;
											prepareTAG();
											break;
										}
										if (AlSymbols.isSpace(ch)) {
											parseStage = STATE_XML_ETAG;
											break;
										}

										switch(ch) {
											case 60:
											case 38:
												parseStage = STATE_XML_TAG_ERROR;
												break;
											case 58: // ':'
												// bytePos is pointed at the byte after the colon and
												// readChar's result is tested. If it is a letter the
												// hash restarts, so 'a:b' ends up hashed as 'b'.
												bytePos = ii + addi;
												ch2 = readChar();	
												if (AlSymbols.isLetter(ch2)) {
													xml_tag = 0;
													break;
												}
												parseStage = STATE_XML_TAG_ERROR;
												break;
											// '?' or '/' after the name leaves only the closing
											// '>' to wait for.
											case '?':
												parseStage = STATE_XML_ETAG2;
												break;
											case '/':
												parseStage = STATE_XML_ETAG2;
												if (tagOpen)
													parseStage = STATE_XML_TAG_ERROR;
												rootClosed = true;
												break;
											default:
												if (AlSymbols.isLetterOrDigit(ch) || ch == '-' || ch == '_') {
													xml_tag = xml_tag * 31 + (int) ch;
													break;
												}
												parseStage = STATE_XML_TAG_ERROR;
												break;
										}
										break;
						case STATE_XML_TAG_ERROR:
										// An invalid tag is skipped up to the next '>' without
										// prepareTAG.
										if (ch == '>') {
											parseStage = STATE_XML_TEXT;
											break;
										}
										break;
						case STATE_XML_ETAG2:
										if (ch == '>') {
											parseStage = STATE_XML_TEXT;
											prepareTAG();
											break;
										}
										break;
						case STATE_XML_ETAG:
										// Between attributes: whitespace and '?' are allowed, a
										// letter starts an attribute name and '/' marks a
										// self-closing tag.
										if (ch == '>') {
											parseStage = STATE_XML_TEXT;
											prepareTAG();
											break;
										}
										if (ch == '/') { // abc/>
											parseStage = STATE_XML_ETAG2;
											if (tagOpen)
												parseStage = STATE_XML_TAG_ERROR;
											rootClosed = true;
											break;
										}

										if (AlSymbols.isLetter(ch)) {
											parseStage = STATE_XML_ATTRIBUTE_NAME;
											xml_atrname = 0;
											xml_atrname = xml_atrname * 31 + (int) ch;
											break;
										}

										if (!AlSymbols.isSpace(ch) && ch != '?') {
											parseStage = STATE_XML_TAG_ERROR;
											break;
										}
										break;
						case STATE_XML_ATTRIBUTE_NAME:
										// Whitespace ends the name too, so 'a = "x"' is accepted;
										// ENAME then skips the spaces and '='.
										if (ch == '=' || AlSymbols.isSpace(ch)) {
											parseStage = STATE_XML_ATTRIBUTE_ENAME;
											break;
										}
										if (ch == 38 || ch == 60 || ch == '>' || ch == '/') {
											parseStage = STATE_XML_TAG_ERROR;
											break;
										}
										if (ch == ':') {
											bytePos = ii + addi;
											ch2 = readChar();	
											if (AlSymbols.isLetter(ch2)) {
												xml_atrname = 0;
												break;
											}
											parseStage = STATE_XML_TAG_ERROR;
										} else {
											if (AlSymbols.isLetterOrDigit(ch) || ch == 45 || ch == 95)
												xml_atrname = xml_atrname * 31 + (int) ch;
											else
												parseStage = STATE_XML_TAG_ERROR;
										}
										break;
						case STATE_XML_ATTRIBUTE_ENAME:
										// The opening quote picks the value state, which only the
										// same quote ends; xml_atrval is cleared just then.
										if (ch == '\'')	parseStage = STATE_XML_ATTRIBUTE_VALUE1; else
											if (ch == '"')	parseStage = STATE_XML_ATTRIBUTE_VALUE2; else {
												if (ch != '=' && !AlSymbols.isSpace(ch))
													parseStage = STATE_XML_TAG_ERROR;
												break;
											}
										xml_atrval.setLength(0);
										break;
						case STATE_XML_ATTRIBUTE_VALUE1:
						case STATE_XML_ATTRIBUTE_VALUE2:
									// A '>' inside a value returns to text at once, without
									// storing the value or calling prepareTAG.
									if (ch == '>') {
										parseStage = STATE_XML_TEXT;
										break;
									}

									// Only the quote that opened the value closes it, so "it's"
									// keeps its apostrophe.
									if (((ch == '\'') && (parseStage == STATE_XML_ATTRIBUTE_VALUE1)) || ((ch == '"') && (parseStage == STATE_XML_ATTRIBUTE_VALUE2))) {
										doAddAtributeValue();
										parseStage = STATE_XML_ETAG;
										break;
									}
									
									if (ch == 38) {
										parseStage += STATE_XML_ENTITY_ADDSTART;
										textBuffer.setLength(0);
										textBuffer.append('&');
										break;
									}
									
									// Each whitespace character, line breaks included, becomes one
									// space; runs are not merged.
									if (AlSymbols.isSpace(ch)) {
										if (xml_atrval.length() < 512)
											xml_atrval.append(' ');
										break;
									}

									if (ch >= 32 && xml_atrval.length() < 512) {
										xml_atrval.append(ch);
									}
									break;
		
							// After '&' in text, a character that is neither '#' nor a letter
							// emits the '&' and is reprocessed as text, so 'a & b' stays as
							// written.
							case STATE_XML_ENTITY_ADDSTART + STATE_XML_TEXT:
										if (ch == '#') {
											textBuffer.append(ch);
											parseStage += STATE_XML_ENTITY_ADDDEF;
											break;
										}
										if (AlSymbols.isLetter(ch) && ch > 32 && ch < 128) {
											textBuffer.append(ch);
											parseStage += STATE_XML_ENTITY_ADDSTART;
											break;
										}
										parseStage = STATE_XML_TEXT;
										appendChar('&');
										continue;
							// The base state is restored by subtraction because it may be 256 or
							// 512.
							case STATE_XML_ENTITY_ADDSTART + STATE_XML_ATTRIBUTE_VALUE1:
							case STATE_XML_ENTITY_ADDSTART + STATE_XML_ATTRIBUTE_VALUE2:
										if (ch == '#') {
											textBuffer.append(ch);
											parseStage += STATE_XML_ENTITY_ADDDEF;
											break;
										}
										if (AlSymbols.isLetter(ch) && ch > 32 && ch < 128) {
											textBuffer.append(ch);
											parseStage += STATE_XML_ENTITY_ADDSTART;
											break;
										}
										parseStage -= STATE_XML_ENTITY_ADDSTART;
										xml_atrval.append('&');
										continue;
							// Letters collect until any other character. A name found in entityMap
							// is emitted as its character and a following ';' is consumed. An
							// unknown name is emitted raw and ch reprocessed, so '&foo;' stays
							// '&foo;'.
							case STATE_XML_ENTITY_ADDDEF + STATE_XML_TEXT: {
										if (AlSymbols.isLetter(ch) && ch > 32 && ch < 128) {
											textBuffer.append(ch);
											break;
										}
										parseStage = STATE_XML_TEXT;
										Character tempField = AlSymbols.entityMap.get(textBuffer.substring(1));
										if (tempField != null) {
											appendChar(tempField);
											if (ch == ';')
												break;
											continue;
										}
										appendString(textBuffer.toString());
										continue;
									}
							case STATE_XML_ENTITY_ADDDEF + STATE_XML_ATTRIBUTE_VALUE1:
							// In values a name is looked up only when ';' ends it, so '&amp,'
							// stays raw and the ',' is reprocessed.
							case STATE_XML_ENTITY_ADDDEF + STATE_XML_ATTRIBUTE_VALUE2: {
										if (AlSymbols.isLetter(ch) && ch > 32 && ch < 128) {
											textBuffer.append(ch);
											break;
										}
										parseStage -= STATE_XML_ENTITY_ADDDEF;
										if (ch == ';') {
											Character field = AlSymbols.entityMap.get(textBuffer.substring(1));
											if (field != null) {
												xml_atrval.append(field);
												break;
											}
										}
										xml_atrval.append(textBuffer.toString());
										continue;
									}
									
								// After '&#', a character that is neither 'x' nor a digit emits
								// '&#' raw and is reprocessed.
								case STATE_XML_ENTITY_ADDNUM0 + STATE_XML_TEXT:
										if (ch == 120) {
											parseStage += STATE_XML_ENTITY_ADDDEF;
											textBuffer.append(ch);
											break;
										}
										if (AlSymbols.isDecDigit(ch)) {
											textBuffer.append(ch);
											parseStage += STATE_XML_ENTITY_ADDSTART;
											break;
										}
										parseStage = STATE_XML_TEXT;
										appendString(textBuffer.toString());
										continue;
								case STATE_XML_ENTITY_ADDNUM0 + STATE_XML_ATTRIBUTE_VALUE1:
								case STATE_XML_ENTITY_ADDNUM0 + STATE_XML_ATTRIBUTE_VALUE2:
										if (ch == 120) {
											parseStage += STATE_XML_ENTITY_ADDDEF;
											textBuffer.append(ch);
											break;
										}
										if (AlSymbols.isDecDigit(ch)) {
											textBuffer.append(ch);
											parseStage += STATE_XML_ENTITY_ADDSTART;
											break;
										}
										parseStage -= STATE_XML_ENTITY_ADDNUM0;
										xml_atrval.append(textBuffer.toString());
										continue;
											
							case STATE_XML_ENTITY_ADDNUM1 + STATE_XML_TEXT:
										if (AlSymbols.isDecDigit(ch)) {
											textBuffer.append(ch);
											break;
										}
										parseStage = STATE_XML_TEXT;
										try {
											// textBuffer holds '&#' plus digits. No digits, or a
											// number past int range, throws and keeps the raw
											// text. The cast keeps the low 16 bits, so '&#65;'
											// gives 'A'.
											ch2 = (char) Integer.parseInt(textBuffer.substring(2));
											appendChar(ch2);
										} catch (NumberFormatException e) {
											appendString(textBuffer.toString());
										}
										// A ';' ending the reference is consumed; any other ending
										// character is reprocessed as text.
										if (ch != ';')
											continue;
										break;
							case STATE_XML_ENTITY_ADDNUM1 + STATE_XML_ATTRIBUTE_VALUE1:
							case STATE_XML_ENTITY_ADDNUM1 + STATE_XML_ATTRIBUTE_VALUE2:
										if (AlSymbols.isDecDigit(ch)) {
											textBuffer.append(ch);
											break;
										}
										parseStage -= STATE_XML_ENTITY_ADDNUM1;
										try {
											ch2 = (char) Integer.parseInt(textBuffer.substring(2));
											xml_atrval.append(ch2);
										} catch (NumberFormatException e) {
											xml_atrval.append(textBuffer.toString());
										}
										if (ch != ';')
											continue;
										break;
									
									case STATE_XML_ENTITY_ADDNUMHEX + STATE_XML_TEXT:
										if (AlSymbols.isHEXDigit(ch)) {
											textBuffer.append(ch);
											break;
										}
										parseStage = STATE_XML_TEXT;
										try {
											// textBuffer holds '&#x' plus hex digits: '&#x41;'
											// gives 0x41.
											ch2 = (char) Integer.parseInt(textBuffer.substring(3), 16);
											appendChar(ch2);
										} catch (NumberFormatException e) {
											appendString(textBuffer.toString());
										}
										if (ch != ';')
											continue;
										break;
									case STATE_XML_ENTITY_ADDNUMHEX + STATE_XML_ATTRIBUTE_VALUE2:
									case STATE_XML_ENTITY_ADDNUMHEX + STATE_XML_ATTRIBUTE_VALUE1:
										if (AlSymbols.isHEXDigit(ch)) {
											textBuffer.append(ch);
											break;
										}
										// Subtracting 20480 restores the value state; e.g.
										// '&#x26;' appends char 0x26.
										parseStage -= STATE_XML_ENTITY_ADDNUMHEX;
										try {
											ch2 = (char) Integer.parseInt(textBuffer.substring(3), 16);
											xml_atrval.append(ch2);
										} catch (NumberFormatException e) {
											xml_atrval.append(textBuffer.toString());
										}
										if (ch != ';')
											continue;
										break;
																				
							// A comment ends at '-', '-', '>'; a single '-' goes back to the
							// comment body.
							case STATE_XML_ECOMMENT1: // -
										if (ch == '-') {
											parseStage = STATE_XML_ECOMMENT2;
											break;
										}
										parseStage = STATE_XML_COMMENT;
										break;
							// Extra dashes keep waiting for '>', so '--->' also closes.
							case STATE_XML_ECOMMENT2: // --
										if (ch == '>') {
											parseStage = STATE_XML_TEXT;
											break;
										}
										if (ch != '-')
											parseStage = STATE_XML_COMMENT;
										break;
									// '<!-' without a second '-' is hashed as a tag named '!-'
									// plus what follows (33 is '!'). A space instead leaves the
									// name '!' and moves to attributes.
									case STATE_XML_TEST_COMMENT: // <!-
											if (ch == '<') {
												parseStage = STATE_XML_ETAG2;
												break;
											}
											if (ch == '-') {
												parseStage = STATE_XML_COMMENT;
												break;
											}
											if (AlSymbols.isSpace(ch)) {
												xml_tag = xml_tag * 31 + 33;
												parseStage = STATE_XML_ETAG;
											} else
												if (ch > 32) {
													xml_tag = xml_tag * 31 + 33;
													xml_tag = xml_tag * 31 + '-';
													xml_tag = xml_tag * 31 + (int) ch;
													parseStage = STATE_XML_TAG;
												}
											break;
									case STATE_XML_COMMENT: // <!-- XXXXX -->
										if (ch == '-') {
											parseStage = STATE_XML_ECOMMENT1;
											break;
										}
										break;
											
									// Other names get a leading '!' (33) in the hash, as in
									// '<!DOCTYPE', and are parsed like tags.
									case STATE_XML_TEST: // <!
										if (ch == '<') {
											parseStage = STATE_XML_TAG_ERROR;
											break;
										} 

										if (ch == '-') {
											parseStage = STATE_XML_TEST_COMMENT;
											break;
										} 

										if (ch == '[') {
											parseStage = STATE_XML_TEST_CDATA;
											break;
										}

										if (ch == ' ' || ch == 0x09 || ch == 0x0a) {
											xml_tag = xml_tag * 31 + (int) ch;
											parseStage = STATE_XML_ETAG;
										} else
											if (ch > 32) {
												xml_tag = xml_tag * 31 + 33;
												xml_tag = xml_tag * 31 + (int) ch;
												parseStage = STATE_XML_TAG;
											}
										break;
									// Only the 'C' is checked, so the rest of 'CDATA[' falls into
									// the CDATA state and is skipped with the content.
									case STATE_XML_TEST_CDATA: // <![
										if (ch == '<') {
											parseStage = STATE_XML_ETAG2;
											break;
										}
										if (ch == 'C') {
											parseStage = STATE_XML_CDATA;
											break;
										}
										if (AlSymbols.isSpace(ch)) {
											xml_tag = xml_tag * 31 + 33;
											parseStage = STATE_XML_ETAG;
										} else
											if (ch > 32) {
												xml_tag = xml_tag * 31 + 33;
												xml_tag = xml_tag * 31 + '-';
												xml_tag = xml_tag * 31 + (int) ch;
												parseStage = STATE_XML_TAG;
											}
										break;
									// CDATA content is not passed to appendChar.
									case STATE_XML_CDATA:
										if (ch == ']') {
											parseStage = STATE_XML_ECDATA1;
											break;
										}
										break;
									case STATE_XML_ECDATA1:
										if (ch == ']') {
											parseStage = STATE_XML_ECDATA2;
											break;
										}
										parseStage = STATE_XML_CDATA;
										break;
									// Extra ']' keep waiting for '>'; any other character returns
									// to the content.
									case STATE_XML_ECDATA2:
										if (ch == '>') {
											parseStage = STATE_XML_TEXT;
											break;
										}
										if (ch != ']')
											parseStage = STATE_XML_CDATA;
										break;
						case 17: // skip text up to the next tag
								if (ch == '<') {
									parseStage = STATE_XML_STAG;
									resetTAGCRC();
									break;
								}
								// Raw bytes are scanned for '<' without decoding: in the first
								// byte of each pair for 1200, the second for 1201. continue
								// textLoop skips j = addi, so the '<' byte is decoded next. With
								// no '<', j runs past textlen and the chunk ends.
								switch (codePage) {
									case 1200:
										for (j = addi; j < textlen && buffer[j] != '<'; j += 2) {}
										break;
									case 1201:
										for (j = addi; j < textlen && buffer[j + 1] != '<'; j += 2) {}
										break;
									default:
										for (j = addi; j < textlen && buffer[j] != '<'; j++) {}
										break;
								}
								continue textLoop;
						// Unless a cover is still looked for, parsing ends here and tagStart is
						// logged as the stop offset.
						case 18: // stop point of the scan
								if (!loadImages) {
									Log.e("end fb2 scan", Integer.toString(tagStart));
									return;
								}
								// With loadImages set, scanning carries on as plain text.
								parseStage = STATE_XML_TEXT;
								break;
						default:
								continue;
						}
					// Leaves the reprocessing loop once a state has taken the character.
					break;
				}
				j = addi;
			}
			// j may end up to two bytes past textlen when a multibyte character starts near the
			// chunk end; adding j starts the next chunk after that character.
			ii += j;
		}
	}
}
