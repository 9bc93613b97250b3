/*
 * Reads a TCR-style text file whose first decoded characters begin with PPL, and splits it into
 * paragraphs. openFormat picks a code page, then handleTag reads the file in 64 KiB chunks,
 * decodes each character and runs a two-state parser. Line feeds end paragraphs, and the first
 * character of the following line decides whether a '*' heading, a book-title line or plain text
 * follows. Heading or title text is collected into textBuffer between setSpecialText calls and
 * becomes content entries through addTestContent.
 */
package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

public class UTCR extends AlFormats {
	/**
	 * Parser states kept in parIndex: TEXT handles ordinary characters, and 0A inspects the first
	 * character after a line feed.
	 */
	final static private int STATE_TCR_TEXT = 0;
	final static private int STATE_TCR_0A = 4;

	/**
	 * True while textBuffer collects a line that will become the book title; cleared by
	 * setSpecialText(false).
	 */
	protected boolean el_rdt = false;

	/**
	 * True while textBuffer collects a '*' heading line that will become a content entry.
	 */
	protected boolean currentRDT = false;

	/**
	 * textLength at the moment the current title or heading began; it is used as the position of
	 * the content entry.
	 */
	private int content_start = 0;

	/**
	 * Adds the trimmed text as a level 0 content entry at content_start, unless it is null or
	 * empty, or stateFlags has bit 0x40000000000L set.
	 */
	private void addTestContent(String s) {
		if (s == null)
			return;

		s = s.trim();
		if (s.length() == 0)
			return;

		if ((stateFlags & 0x40000000000L) == 0) {
			AlContent sa = AlContent.addContent(s, content_start, 0);

			addContent(sa);
		}
	}

	public UTCR(AlFiles book_file) {
		super(book_file);

		formatName = "TCR";
		cpChangeable = true;
		editFlags = 1;
	}

	/**
	 * Decodes the first eight characters with code page 1250 and accepts the file only when they
	 * start with PPL.
	 */
	public static boolean isTCR(AlFiles bF) {
		char[] s = new char[8];
		decodeText(bF, 1250, s);

		return String.copyValueOf(s, 0, 8).indexOf("PPL") == 0;
	}

	/**
	 * With linksEnabled it only counts characters: the first character other than 32 opens a
	 * paragraph and records its start in parStart and parAddon. An open paragraph longer than
	 * 16383 characters is flushed at the next character that is not a letter or digit. Without
	 * linksEnabled the character is stored in storedPar.data. While collecting (extraFlagThree),
	 * characters passed with some set are also appended to textBuffer.
	 */
	@Override
	protected final void addChar(char ch, boolean some) {
		if (linksEnabled) {
			if (paragraphOpen) {
				textLength++;
				parStackDepth = lastIndex;
				skipParagraphBreak = skipParagraphBreak || (ch != 160 && ch != 32);

				if (textLength - parStart > 16383 && !AlSymbols.isLetterOrDigit(ch) && !inTextUpdate)
					flushParagraph();
			} else {
				if (ch != 32) {
					paragraphOpen = true;

					parAddon = lastIndex;
					buildParagraphFlags();

					parStart = textLength;
					skipParagraphBreak = skipParagraphBreak || (ch != 160 && ch != 32);
					textLength++;
					parStackDepth = lastIndex;
				}
			}
		} else {
			if (paragraphOpen) {
				storedPar.data[parCharCount++] = ch;
			} else {
				if (ch != 32) {
					paragraphOpen = true;
					storedPar.data[parCharCount++] = ch;
				}
			}
		}

		if (extraFlagThree && some)
			textBuffer.append(ch);
	}

	/**
	 * Reads from tmp_start up to fSize in chunks of 65536 bytes, asking for two extra bytes so
	 * that a multi-byte character split at the chunk end can still be completed. localPos may then
	 * pass localStart, and tmp_start advances by localPos so those bytes are not decoded twice.
	 */
	@Override
	protected final void handleTag(int tmp_start, int fSize) {
		int localStart, localPos;

		paragraphOpen = false;

		while (tmp_start < fSize) {
			// In the last chunk, if fewer bytes come back than remain, only those bytes are
			// decoded.
			if (tmp_start + 65536 > fSize) {
				localStart = fSize - tmp_start;
				int readCount = bookFile.getByteBuffer(tmp_start, byteBuffer, localStart + 2);
				if (readCount <= localStart)
					localStart = readCount;
			} else
				localStart = bookFile.getByteBuffer(tmp_start, byteBuffer, 65536 + 2) - 2;

			localPos = 0;
			while (localPos < localStart) {
				lastIndex = tmp_start + localPos;
				char ch = (char) byteBuffer[localPos++];
				ch = (char) (ch & 0x00ff);

				switch (codePage) {
				case 65001:
					// A lead byte with 0x20 set takes two continuation bytes, otherwise one; e.g.
					// E2 82 AC gives ((0x02<<6)+0x02)<<6 + 0x2C = 0x20AC.
					if ((ch & 0x80) != 0)
						if ((ch & 0x20) != 0)
							ch = (char) (((char) (((char) (((char) ((ch & 0x1f) << 6)) + (char) (byteBuffer[localPos++] & 0x3f))) << 6)) + (char) (byteBuffer[localPos++] & 0x3f));
						else
							ch = (char) (((char) ((ch & 0x1f) << 6)) + (char) (byteBuffer[localPos++] & 0x3f));
					break;
				case 936:
					// Double-byte lookup with a trail byte in 64..254; lead bytes 128 and 255
					// stand alone.
					if (ch >= 128) {
						switch (ch) {
						case 128:
							ch = 0x20ac;
							break;
						case 255:
							ch = 0;
							break;
						default:
							char ch2 = (char) (byteBuffer[localPos++] & 0xff);
							if (ch2 < 64 || ch2 > 254)
								ch = 0;
							else
								ch = AlCodeConvert.get936Char(ch, ch2);
							break;
						}
					}
					break;
				case 950:
					if (ch >= 128) {
						switch (ch) {
						case 128:
							ch = 0x00;
							break;
						case 255:
							ch = 0x00;
							break;
						default:
							char ch2 = (char) (byteBuffer[localPos++] & 0xff);
							if (ch2 < 64 || ch2 > 254)
								ch = 0;
							else
								ch = AlCodeConvert.get950Char(ch, ch2);
							break;
						}
					}
					break;
				case 932:
					// Lead bytes 161..223 are single bytes mapped by adding 0xfec0, e.g. 161 gives
					// 0xFF61; other leads above 128 read a trail byte that must lie in 64..252.
					if (ch > 128)
						switch (ch) {
						case 253:
						case 254:
						case 255:
							ch = 0;
							break;
						default:
							if (ch < 161 || ch > 223) {
								char ch2 = (char) (byteBuffer[localPos++] & 0xff);
								if (ch2 < 64 || ch2 > 252)
									ch = 0;
								else
									ch = AlCodeConvert.get932Char(ch, ch2);
							} else {
								ch = (char) (ch + 0xfec0);
							}
							break;
						}
					break;
				case 949:
					if (ch >= 128) {
						switch (ch) {
						case 128:
						case 255:
							ch = 0;
							break;
						default:
							char ch2 = (char) (byteBuffer[localPos++] & 0xff);
							if (ch2 < 65 || ch2 > 254)
								ch = 0;
							else
								ch = AlCodeConvert.get949Char(ch, ch2);
							break;
						}
					}
					break;
				case 1200:
					// Little-endian: the second byte is the high byte, and the char cast cuts off
					// the sign extension of the shifted byte.
					ch = (char) (ch | (char) (byteBuffer[localPos++] << 8));
					break;
				case 1201:
					ch = (char) (ch << 8);
					ch = ((char) (ch | (char) (byteBuffer[localPos++] & 0xff)));
					break;
				// All other code pages map bytes 128..255 through charTable.
				default:
					if (ch >= 128)
						ch = charTable[ch - 128];
					break;
				}

				// a character that leaves STATE_TCR_0A without being consumed is handled again as text
				boolean noNext;
				do {
					noNext = true;

					switch (parIndex) {
					case STATE_TCR_TEXT:
						lastPos = lastIndex;
						// Characters at byte offsets below 3 are ignored. A tab becomes a space,
						// and a line feed adds a space, ends the paragraph and moves to the 0A
						// state. Other control characters and characters in 0xE400..0xE7FF are
						// dropped.
						if (lastIndex >= 3) {
							if (ch < 0x20) {
								switch (ch) {
								case 0x09:
									addChar(' ', true);
									break;
								case 0x0a:
									addChar(' ', true);
									flushParagraph();
									parIndex = STATE_TCR_0A;
									break;
								}
							} else {
								if ((ch & 0xfc00) != 0xe400)
									addChar(ch, true);
							}
						}
						break;
					case STATE_TCR_0A:
						// A tab after a line break ends any collected title or heading and clears
						// flags 0x6000000000000L. It is then reprocessed as text, so it becomes a
						// space.
						if (ch == 9) {
							if (linksEnabled) {
								if (extraFlagThree) {
									setSpecialText(false);
									addFlags(0x80000L);
								}
								removeFlags(0x6000000000000L);
							}
							parIndex = 0;
							noNext = false;
						} else if (ch == 42) {
							// A '*' line starts a heading: the '*' itself is consumed, any earlier
							// collection is closed, and collection restarts at the current
							// textLength with flags 0x2000000000000L and 0x80000L.
							parIndex = 0;
							if (linksEnabled) {
								if (extraFlagThree) {
									setSpecialText(false);
								}
								addFlags(0x2000000000000L);
								currentRDT = true;
								content_start = textLength;
								setSpecialText(true);
								addFlags(0x80000L);
							}
						} else if ((ch > 0x20) || (ch == 0x0a)) {
							// Any other visible character, or another line feed, returns to the
							// text state and is reprocessed. While no title exists and nothing is
							// being collected, this line starts the title collection. Spaces and
							// other control characters stay in this state and are dropped.
							parIndex = 0;
							noNext = false;
							if (book_title == null && linksEnabled && !extraFlagThree) {
								el_rdt = true;
								content_start = textLength;
								setSpecialText(true);
								addFlags(0x4000000000000L);
							}
						}
						break;
					}

				} while (!noNext);
			}

			tmp_start += localPos;
		}

		// Closes the last paragraph of the range that was read.
		if (linksEnabled) {
			flushParagraph();
		}
	}

	/**
	 * Restores stateFlags for a paragraph and restarts the parser in the text state.
	 */
	@Override
	protected final void beginParagraph(long pFlags, int d, long[] i, int[] pp) {
		stateFlags = pFlags;

		parIndex = 0;
	}

	/**
	 * Only the first collected title is kept.
	 */
	public void addBookTitle() {
		if (book_title == null) {
			book_title = textBuffer.toString();
		}
	}

	@Override
	protected final void buildParagraphFlags() {
		parFlags = stateFlags;
	}

	/**
	 * An empty or unopened paragraph gets flag 0x20000L before the base flush. While collecting, a
	 * space separates the flushed line from the next one in textBuffer.
	 */
	@Override
	protected final void flushParagraph() {
		if (textLength - parStart == 0 || !paragraphOpen)
			addFlags(0x20000L);

		super.flushParagraph();

		if (extraFlagThree)
			textBuffer.append(' ');
	}

	/**
	 * A requested -1, UTF-8 or UTF-16 value is replaced by the result of detectEncoding. If that
	 * leaves -1, detectCodePage is used, unless it returns a UTF-8 or UTF-16 value, and
	 * setCodePage gets 1252 as its fallback. Parsing runs with linksEnabled set, which is cleared
	 * afterwards.
	 */
	@Override
	public void openFormat(int cP, int lng) {
		Log.i("open file " + formatName, "start");

		linksEnabled = true;
		textLength = 0;
		autoCodePage = cP == -1;
		readPos = 0;

		if (cP == -1 || cP == 65001 || cP == 1200 || cP == 1201)
			cP = detectEncoding();
		else
			detectEncoding();

		codePage = cP;
		if (codePage == -1) {
			cP = detectCodePage();
			if (cP != -1)
				if (cP != 65001 && cP != 1200 && cP != 1201)
					codePage = cP;
		}
		setCodePage(codePage, false, 1252);
		handleTag(readPos, fileSize);

		flushParagraph();
		linksEnabled = false;

		Log.i("open file " + formatName, "stop");
	}

	/**
	 * true starts collecting into an emptied textBuffer. false turns the collected text into the
	 * book title plus a content entry, or into a heading content entry, depending on which
	 * collection was active, and then stops collecting.
	 */
	public void setSpecialText(boolean flag) {
		if (flag) {
			extraFlagThree = true;
			textBuffer.setLength(0);
		} else {
			if (el_rdt) {
				if (linksEnabled) {
					addBookTitle();
					addTestContent(textBuffer.toString());
				}
				el_rdt = false;
			} else if (currentRDT) {
				addTestContent(textBuffer.toString());
				currentRDT = false;
			}
			extraFlagThree = false;
		}
	}
}
