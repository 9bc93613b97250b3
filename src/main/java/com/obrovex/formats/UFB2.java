package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.util.ArrayList;

/**
 * Reader of FB2 books. The description gives the title, the authors, the genres, the series,
 * the annotation (shown at the start) and the cover; then come the bodies (a body with a name
 * holds the notes) and the binaries, whose base64 data stay in the file as images. Tags and
 * attributes are matched by the hash codes of their names.
 */
public class UFB2 extends UHTML_PARS {

	private int section_count = 0;
	private boolean inDescription = false;
	private boolean inTitleInfo = false;
	private boolean inAuthor = false;
	private boolean notesBody = false;

	/**
	 * What the collected text is for: 1..4 a part of an author's name, 5 a genre; 0 none of
	 * them.
	 */
	private int specialText = 0;
	private final String[] authorName = new String[4];

	private String binaryId = null;
	private int binaryStart = 0;

	public UFB2(AlFiles bookFile) {
		super(bookFile);

		formatName = "FB2";
		cpChangeable = true;
		editFlags = 1;
	}

	/**
	 * Whether the file starts as an FB2 book, read as single-byte text or as UTF-16 of either
	 * byte order.
	 */
	public static boolean isFB2(AlFiles b) {
		char[] cch = new char[1024];
		int[] cps = {1250, 1200, 1201};

		for (int cp : cps) {
			decodeText(b, cp, cch);
			if (String.copyValueOf(cch).toLowerCase().indexOf("<fictionbook") != -1)
				return true;
		}
		return false;
	}

	@Override
	protected void beginParagraph(long flags, int cp, long[] stack, int[] cpArray) {
		super.beginParagraph(flags, cp, stack, cpArray);
		parIndex = 0;
	}

	@Override
	protected boolean isNeedAttribute(int aName) {
		switch (aName) {
			case -1034364087:
			case 1711222099:
				return true;
			default:
				return super.isNeedAttribute(aName);
		}
	}

	private void addAuthor() {
		StringBuilder sb = new StringBuilder();
		int[] order = {2, 0, 1};

		for (int i : order) {
			if (authorName[i] != null && authorName[i].length() > 0) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(authorName[i]);
			}
		}
		if (sb.length() == 0 && authorName[3] != null)
			sb.append(authorName[3]);

		if (sb.length() > 0) {
			if (book_authors == null)
				book_authors = new ArrayList<>();
			book_authors.add(sb.toString());
		}

		for (int i = 0; i < authorName.length; i++)
			authorName[i] = null;
	}

	private void addSeries() {
		String name = getAttributeValue(3373707);
		if (name == null || name.trim().length() == 0)
			return;

		String num = getAttributeValue(-1034364087);
		if (series == null)
			series = new ArrayList<>();
		series.add(num != null && num.trim().length() > 0 ? name.trim() + " " + num.trim() : name.trim());
	}

	/**
	 * The cover as a paragraph of its own; the same chars are given when the paragraph is read
	 * again.
	 */
	private void addCover() {
		boolean noText = extraFlagOne;

		extraFlagOne = false;
		flushParagraph();
		addFlags(0x4000000000L);
		addTextFromTag("\u0002" + coverToText + "\u0003", false);
		flushParagraph();
		removeFlags(0x4000000000L);
		extraFlagOne = noText;
	}

	private void startSpecialText(int what) {
		specialText = what;
		setSpecialText(true);
	}

	@Override
	protected void setSpecialText(boolean what) {
		if (!what && specialText != 0) {
			String s = textBuffer.toString().trim();
			if (specialText == 5) {
				if (s.length() > 0) {
					if (genres == null)
						genres = new ArrayList<>();
					genres.add(s);
				}
			} else {
				authorName[specialText - 1] = s;
			}
			specialText = 0;
			extraFlagThree = false;
			return;
		}

		super.setSpecialText(what);
	}

	private void styleTag(int style) {
		if (slashSeen)
			clearFlagBits(style);
		else if (!tagEnded)
			setFlagBits(style);
	}

	private void blockTag(long flag, boolean lineBreak) {
		if (slashSeen) {
			removeFlags(flag);
			flushParagraph();
			if (lineBreak)
				setLineBreakFlag();
		} else if (!tagEnded) {
			flushParagraph();
			if (lineBreak)
				setLineBreakFlag();
			addFlags(flag);
		}
	}

	@Override
	protected boolean externPrepareTAG(int tag) {
		switch (tag) {
			case 118807:
				if (autoCodePage && codePage != 1200 && codePage != 1201) {
					String enc = getAttributeValue(1711222099);
					Integer cp = enc != null ? AlSymbols.encodingXMLMap.get(enc.trim().toLowerCase()) : null;
					if (cp != null)
						setCodePage(cp, false, -1);
				}
				break;

			case -1724546052:
				if (slashSeen)
					inDescription = false;
				else if (!tagEnded)
					inDescription = true;
				break;

			case -1819862269:
				if (slashSeen)
					inTitleInfo = false;
				else if (!tagEnded)
					inTitleInfo = true;
				break;

			case 1208278644:
				if (inTitleInfo && linksEnabled) {
					if (slashSeen) {
						setSpecialText(false);
					} else if (!tagEnded) {
						isTitleText = true;
						setSpecialText(true);
					}
				}
				break;

			case -1406328437:
				if (inTitleInfo && linksEnabled) {
					if (slashSeen) {
						if (inAuthor)
							addAuthor();
						inAuthor = false;
					} else if (!tagEnded) {
						inAuthor = true;
					}
				}
				break;

			case -207161464:
			case 374896579:
			case 1966946146:
			case 70690926:
				if (inAuthor && linksEnabled) {
					if (slashSeen) {
						setSpecialText(false);
					} else if (!tagEnded) {
						startSpecialText(tag == -207161464 ? 1 : tag == 374896579 ? 2 : tag == 1966946146 ? 3 : 4);
					}
				}
				break;

			case 98240899:
				if (inTitleInfo && linksEnabled) {
					if (slashSeen)
						setSpecialText(false);
					else if (!tagEnded)
						startSpecialText(5);
				}
				break;

			case 1349547969:
				if (inTitleInfo && linksEnabled && !slashSeen)
					addSeries();
				break;

			case -1555043537:
				if (inDescription && !inTitleInfo)
					break;
				if (slashSeen) {
					removeFlags(0x80000000000L);
					flushParagraph();
					setLineBreakFlag();
					if (inDescription)
						extraFlagOne = true;
				} else if (!tagEnded) {
					if (inDescription)
						extraFlagOne = false;
					flushParagraph();
					addFlags(0x80000000000L);
				}
				break;

			case 1980564166:
				if (slashSeen) {
					removeFlags(0x4000000000L);
					// the second reading of the paragraph has no description state
					if (defaultImageName != null && (inTitleInfo || !linksEnabled))
						addCover();
				} else if (!tagEnded && inTitleInfo) {
					addFlags(0x4000000000L);
				}
				break;

			case 100313435:
				if (slashSeen)
					break;
				if ((stateFlags & 0x4000000000L) != 0L || paragraphOpen) {
					addImages();
				} else {
					flushParagraph();
					addImages();
					flushParagraph();
				}
				break;

			case 3029410:
				if (slashSeen) {
					closeLastLink();
					section_count = 0;
					removeFlags(0x40000000000L);
					flushParagraph();
					addFlags(0x40000L);
					extraFlagOne = true;
					notesBody = false;
				} else if (!tagEnded) {
					section_count = 0;
					notesBody = getAttributeValue(3373707) != null;
					extraFlagOne = false;
					flushParagraph();
				}
				break;

			case 1970241253:
				if (slashSeen) {
					section_count--;
					flushParagraph();
					if ((stateFlags & 0x40000000000L) == 0L)
						addFlags(0x40000L);
					closeLastLink();
				} else if (!tagEnded) {
					// the title of the notes body stays in the contents, its sections are notes
					if (notesBody)
						addFlags(0x40000000000L);
					section_count++;
					flushParagraph();
					firstParagraph = true;
				}
				break;

			case 110371416:
				if (inDescription)
					break;
				if (slashSeen) {
					removeFlags(0x6000000000000L);
					flushParagraph();
					setLineBreakFlag();
					if (linksEnabled)
						setSpecialText(false);
				} else if (!tagEnded) {
					flushParagraph();
					setLineBreakFlag();
					addFlags(section_count > 1 ? 0x4000000000000L : 0x2000000000000L);
					if (linksEnabled) {
						if ((stateFlags & 0x40000000000L) == 0L) {
							isContentText = true;
							contentLevel = textLength;
							contentStyle = section_count;
						}
						setSpecialText(true);
					}
				}
				break;

			case -2060497896:
				blockTag(0x100000000L, true);
				break;

			case -643941648:
				blockTag(0x100000000000L, true);
				break;

			case 3053911:
				blockTag(0x800000000000L, true);
				break;

			case 1667009067:
				blockTag(0x200000000000L, false);
				break;

			case 3446503:
				blockTag(0x400000000L, true);
				break;

			case -892487179:
				blockTag(0x200000000L, true);
				break;

			case 118:
				blockTag(0x2000000000L, false);
				break;

			case 112:
			case 110115790:
			case 3710:
			case 3696:
			case 3700:
				flushParagraph();
				break;

			case -1105554316:
				flushParagraph();
				setParagraphEnd();
				break;

			case 97:
				if (slashSeen) {
					if ((stateFlags & 4L) != 0L)
						clearFlagBits(4);
				} else if (!tagEnded && addNotes()) {
					setFlagBits(4);
				}
				break;

			case -891980137:
				styleTag(1);
				break;

			case 1189352828:
				styleTag(2);
				break;

			case 114254:
				styleTag(8);
				break;

			case 114240:
				styleTag(16);
				break;

			case -972521773:
				styleTag(64);
				break;

			case 3059181:
				styleTag(128);
				break;

			case -1388966911:
				// the base64 data stay in the file: the image is its byte range
				if (linksEnabled) {
					if (slashSeen) {
						if (binaryId != null)
							addImage(AlImage.addImage(binaryId, binaryStart, lastIndex, 0x100));
						binaryId = null;
					} else if (!tagEnded) {
						binaryId = getAttributeValue(3355);
						binaryStart = lastIndex + 1;
						parIndex = 17;
					}
				}
				return true;

			default:
				addAnchor();
				return false;
		}

		addAnchor();
		return true;
	}

	/**
	 * An element with an id is a link target (a note in the notes body).
	 */
	private void addAnchor() {
		if (!slashSeen && linksEnabled) {
			String id = getAttributeValue(3355);
			if (id != null)
				addLinkFromText(id);
		}
	}
}
