/*
 * Reads HTML books through the shared tag parser in UHTML_PARS. isHTML checks whether a file looks
 * like HTML before this reader is used. externPrepareTAG receives each tag's name hash and takes
 * one of three paths: closing tags (slashSeen), opening tags (tagEnded false) and self-closing
 * tags (tagEnded true). Opening and closing branches come in pairs: each sets style bits, block
 * flags or special-text capture that the matching close clears. testRealCodePage is tried from a
 * few opening and closing tags and changes the code page at most once.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

public class UHTML extends UHTML_PARS {

	/**
	 * Cleared after the first detection attempt, so the code page is guessed at most once per
	 * instance.
	 */
	private boolean needTestRealCodePage = true;

	public UHTML(AlFiles bookFile) {
		super(bookFile);
		formatName = "HTML";
	}
	
	/**
	 * Returns true when the first 1024 decoded characters, lowercased, contain "<html" plus at
	 * least one of "<head", "<body" or "<meta". Three code pages are tried in order and the method
	 * returns at the first match. The same buffer is passed to each decodeText call.
	 */
	public static boolean isHTML(AlFiles b) {

		char[] cch = new char[1024];
		String tmp;
		
		decodeText (b, 1250, cch);		
		tmp = String.copyValueOf(cch, 0 , 1024).toLowerCase(); 
		
		if (tmp.indexOf("<html") != -1 && (tmp.indexOf("<head") != -1 || tmp.indexOf("<body") != -1 || tmp.indexOf("<meta") != -1)) {
			return true;
		}
		
		decodeText (b, 1200, cch);		
		tmp = String.copyValueOf(cch, 0 , 1024).toLowerCase(); 
		
		if (tmp.indexOf("<html") != -1 && (tmp.indexOf("<head") != -1 || tmp.indexOf("<body") != -1 || tmp.indexOf("<meta") != -1)) {
			return true;
		}
		
		decodeText (b, 1201, cch);		
		tmp = String.copyValueOf(cch, 0 , 1024).toLowerCase(); 

		if (tmp.indexOf("<html") != -1 && (tmp.indexOf("<head") != -1 || tmp.indexOf("<body") != -1 || tmp.indexOf("<meta") != -1)) {
			return true;
		}

		return false;
	}
		
	/**
	 * Acts only while linksEnabled is set, no charset has been found and autoCodePage is on. The
	 * flag is cleared even when detectCodePage returns -1, so a failed guess is not retried.
	 */
	private void testRealCodePage() {
		if (linksEnabled) {
			if (!charsetFound && autoCodePage && needTestRealCodePage) {
				int tmp = detectCodePage();
				if (tmp != -1)
					setCodePage(tmp, false, -1);
				needTestRealCodePage = false;
			}	
		}
	}
	
	// cases are hashCode() values of tag names
	@Override
	public boolean externPrepareTAG(int nameIndex) {
		// Closing tags. True means the tag was handled here; false is returned for any name not
		// listed.
		if (slashSeen) {
			switch (nameIndex) {
				case 97:
					if ((stateFlags & 4L) != 0L)
						clearFlagBits(4);
					break;

				case 98:
				case -891980137:
					clearFlagBits(1);
					break;

				case 112:
				case 3200:
				case 3216:
				case 99473:
					flushParagraph();
					break;

				// These names clear their own flag and end the paragraph, then fall into the next
				// case. That case also clears its heading flag, adds a line break and ends
				// special-text capture.
				case 113:
				case 3053911:
				case 1303202319:
					removeFlags(140737488355328L);
					flushParagraph();
					setParagraphEnd();
					// falls through
				case 3273:
					removeFlags(562949953421312L);
					flushParagraph();
					setLineBreakFlag();
					
					if (linksEnabled) {
						setSpecialText(false);
					}
					break;
					
				case 3274:
				case 3275:
				case 3276:
				case 3277:
				case 3278:
				case 3279:
				case 3280:
				case 3281:
					removeFlags(1125899906842624L);
					flushParagraph();
					setLineBreakFlag();
					
					if (linksEnabled) {
						setSpecialText(false);
					}

					break;

				// unusedCounter tracks nesting and never goes below zero. Example: two opens bring
				// it to 2. The first close brings it to 1 and resets parIndex to 0x11. The second
				// close brings it to 0 and clears extraFlagOne.
				case -907685685:
				case 109780401:
					if (unusedCounter > 0)
						unusedCounter--;

					if (unusedCounter == 0)
						extraFlagOne = false;
					else
						parIndex = 0x11;
					
					break;

				case -891985998:
				case 99339:
					clearFlagBits(64);
					break;

				case 105:
				case 3240:
				case 99371:
					clearFlagBits(2);
					break;

				case 115:
				case 117:
				case 104430:
					clearFlagBits(32);
					break;

				case 3712:
					clearFlagBits(128);
					break;

				case 111267:
					removeFlags(281474976710656L);
					flushParagraph();
					extraFlagTwo = false;
					break;
					
				case 114240:
					clearFlagBits(16);
					break;
					
				case 114254:
					clearFlagBits(8);
					break;

				case 3029410:
					removeFlags(4398046511104L);
					flushParagraph();
					addFlags(262144L);
					break;

				case 3198432:
					testRealCodePage();
					removeFlags(268435456L);
					flushParagraph();
					break;

				case 110371416:
					if ((stateFlags & 0x10000000L) != 0L) {
						setSpecialText(false);
					}
					break;
					
				default:
					return false;
			}

			return true;
		}
		
		int i;
		
		// Opening and self-closing tags register a link from the first attribute with hash 3355
		// that has a non-empty value. The break means later matches are ignored.
		if (attrCount > 0 && linksEnabled) {
			for (i = 0; i < attrCount; i++) {
				if (attributes.get(i).aName == 3355 && attributes.get(i).aValue.length() > 0) {
						addLinkFromText(attributes.get(i).aValue.toString());
						break;
				}
			}
		}
		
		// Opening tags: each flag set here is cleared by the matching case in the closing branch.
		if (!tagEnded) {
			switch (nameIndex) {
				case 97:
					if (linksEnabled) {
						String attr = getAttributeValue(3373707);
						if (attr != null)
							addLinkFromText(attr);
					}
					if (addNotes()) 
						setFlagBits(4);
					break;

				case 98:
				case -891980137:
					setFlagBits(1);
					break;

				case 112:
				case 3152:
				case 3338:
				case 3200:
				case 3216:
				case 99473:
					flushParagraph();
					break;

				case 113:
				case 3053911:
				case 1303202319:
					flushParagraph();
					setParagraphEnd();
					addFlags(140737488355328L);
					break;

				case 3273:
					flushParagraph();
					setLineBreakFlag();
					addFlags(262144L);
					addFlags(562949953421312L);

					if (linksEnabled) {
						// contentStyle is 0 here and 1 for the eight names below. contentLevel
						// records the text position where the heading starts.
						contentStyle = 0;
						isContentText = true;
						contentLevel = textLength;
						setSpecialText(true);
					}

					break;

				case 3274:
				case 3275:
				case 3276:
				case 3277:
				case 3278:
				case 3279:
				case 3280:
				case 3281:
					flushParagraph();
					setLineBreakFlag();
					addFlags(1125899906842624L);

					if (linksEnabled) {
						contentStyle = 1;
						isContentText = true;
						contentLevel = textLength;
						setSpecialText(true);
					}

					break;

				case -907685685:
				case 109780401:
					unusedCounter++;
					extraFlagOne = true;
					parIndex = 0x11;
					break;

				case -891985998:
				case 99339:
					setFlagBits(64);
					break;

				case 105:
				case 3240:
				case 99371:
					setFlagBits(2);
					break;

				case 115:
				case 117:
				case 104430:
					setFlagBits(32);
					break;
					
				case 3453:
					flushParagraph();
					addTextFromTag("\u2022\u00A0", true);
					break;

				case 3712:
					setFlagBits(128);
					break;
					
				case 104387:
					addImages();
					break;

				case 111267:
					flushParagraph();
					addFlags(281474976710656L);
					extraFlagTwo = true;
					break;
					
				case 114240:
					setFlagBits(16);
					break;
					
				case 114254:
					setFlagBits(8);
					break;

				case 3029410:
					testRealCodePage();
					extraFlagOne = false;
					unusedCounter = 0;
					flushParagraph();
					break;

				case 110371416:
					testRealCodePage();
					
					// Title capture starts only if flag 0x10000000 is already set. After that,
					// control falls into the next case, which flushes and sets that flag when
					// links are enabled.
					if ((stateFlags & 0x10000000L) != 0L) {
						isTitleText = true;
						setSpecialText(true);
					}
					// falls through
				case 3198432:
					if (linksEnabled) {
						flushParagraph();
						addFlags(268435456L);
					}
					break;
					
				default:
					return false;
			}
			
			return true;
		}
		
		// Self-closing tags have no matching close, so they only flush paragraphs, end paragraphs,
		// add line breaks or add images. None of them sets a flag.
		switch (nameIndex) {
			case 104387:
				addImages();
				break;

			case 3152:
			case 3338:
				flushParagraph();
				break;

			case 112:
			case 3200:
			case 3216:
			case 99473:
				flushParagraph();
				setParagraphEnd();
				break;

			case 3273:
			case 3274:
			case 3275:
			case 3276:
			case 3277:
			case 3278:
			case 3279:
			case 3280:
			case 3281:
				flushParagraph();
				setLineBreakFlag();
				break;
				
			default:
				return false;
		}
		
		return true;
	}
	
}
