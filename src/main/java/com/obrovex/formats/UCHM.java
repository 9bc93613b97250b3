/*
 * Parses the HTML content of a CHM book into paragraphs and keeps track of which contained file
 * each run of text came from. Tags arrive as hash codes in externPrepareTAG, which sets or clears
 * style flags, flushes paragraphs and records link targets in the form file#id. Each paragraph
 * stores its code page, file index and three extra flags packed into a single int. After the
 * parse, openFormat matches the book's table of contents against the recorded links to build the
 * contents entries.
 */
package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;
import com.obrovex.enjine.AlFiles.OneContent;
import com.obrovex.enjine.FCHM;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class UCHM extends UHTML_PARS {
	/**
	 * Index of the contained file now being parsed; 0xfff means none, so only 0 to 0xffe can be
	 * packed in 12 bits.
	 */
	private int active_file01 = 0x00000fff;

	@Override
	protected final void beginParagraph(long s, int codepage, long []nIMG, int [] nIMGI) {
		stateFlags = s;
		parIndex = 0;		
		// Reverses buildParagraphFlags: bit 31 set means code page -1, bits 16 to 27 give the file
		// and bits 28 to 30 give the extra flags.
		int c = (0x80000000 & codepage) != 0 ? -1 : 0x0000ffff & codepage;
		active_file01 = (codepage >> 16) & 0x00000fff; 
		
		if (c != codePage)
			setCodePage(c, false, -1);
		
		extraFlagOne = (0x10000000 & codepage) != 0;
		extraFlagTwo = (0x20000000 & codepage) != 0;
		extraFlagThree = (0x40000000 & codepage) != 0;
	}

	public UCHM(AlFiles _file) {
		super(_file);
		formatName = "CHM";
		cpChangeable = true;
		editFlags = 1;
	}
	
	@Override
	protected final void buildParagraphFlags() {
		parFlags = stateFlags;

		// The mask keeps bit 31, so -1 packs as 0x8000ffff and decodes back to -1; code page 1251
		// in file 5 with only extraFlagOne set packs to 0x100504E3.
		parCp = codePage & 0x8000ffff;
		parCp += (active_file01 & 0x00000fff) << 16;
		
		if (extraFlagOne)
			parCp += 0x10000000;
		if (extraFlagTwo)
			parCp += 0x20000000;
		if (extraFlagThree)
			parCp += 0x40000000;
     }
	
	@Override
	public void openFormat(int codepage, int options) {
		Log.i("open file " + formatName,"start");
		linksEnabled = true;

		textLength = 0;
		
		autoCodePage = codepage == -1;
		readPos = 0;

		if (codepage == -1) {
			codePage = detectEncoding();
			if (codePage == -1) {
				// Falls back to detectCodepage only when detectEncoding also gives -1.
				super.detectCodepage();
			}
		} else {
			detectEncoding();
			codePage = codepage;
		}

		setCodePage(codePage, false, 65001);
		

		parIndex = 0x00000011;

		extraFlagOne = true;
		
		// Links must be recorded during this parse, because loadTOC resolves the contents entries
		// against them.
		handleTag(readPos, fileSize);

		loadTOC();

		linksEnabled = false;
		Log.i("open file " + formatName,"stop");
	}	

	@Override
   	protected boolean addNotes() {
		String ref = getAttributeValue(3211051);

		if (ref != null) {
			// References that contain ':' and references seen outside any file are kept as
			// written; others are made relative to the current file.
			if (active_file01 != 0x00000fff && ref.length() > 0 && !ref.toLowerCase().contains(":")) {
				if (ref.charAt(0) != '#')
					ref = bookFile.getRealExternalFileName(bookFile.getEPUBContent(active_file01).fileNameFull, ref);
				else
					ref = bookFile.getEPUBContent(active_file01).fileNameFull + ref;
			}
			
			try {
				ref = URLDecoder.decode(ref);
			} catch (Exception err) {
				
			}

			// The decoded reference is wrapped in \001 and \004 as an inline note marker, and
			// returning true makes the caller set flag bit 4.
			addTextFromTag("\001" + ref + "\004", false);  		
			return true;
		}

		if (linksEnabled) {
			String name = getAttributeValue(3373707);
			if (name != null && active_file01 != 0x00000fff) {
				String fn = bookFile.getEPUBContent(active_file01).fileNameFull;
				if (fn != null)
					addLinkFromText(fn + "#" + name);
			}
		}
		return false;
  	}
  	
	// tag and attribute codes are hash codes of their lower-case names
	@Override
	public boolean externPrepareTAG(int code) {
		if (slashSeen) {
			if (code == 112 || code == 99473 || code == 3536714)
				popStyle();
	    	switch (code) {
			case 97:
				if ((stateFlags & 4L) != 0L)
					clearFlagBits(4);
				return true;
			case 98:
				clearFlagBits(1);
				return true;
			case 3273:
		    	removeFlags(562949953421312L);
	    		flushParagraph();
	    		setLineBreakFlag();
	    		firstParagraph = true;
				return true;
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
				return true;
			case -1305639139:
	    		closeLastLink();
	    		// Ends the file section, so later text is no longer tied to a file until the next
	    		// section sets one.
	    		active_file01 = 0x00000fff;
	    		removeFlags(4398046511104L);
	    		return true;
	    	case -907685685:
	    	case 3198432:
	    	case 109780401:
	    		// Opening tags in these cases increase the counter; only the closing tag that
	    		// brings it back to 0 clears extraFlagOne.
	    		if (unusedCounter > 0)
	    			unusedCounter--;
	    		if (unusedCounter == 0) {
		    		extraFlagOne = false;
		    	} else {
					parIndex = 0x00000011;
	    		}
	    		return true;
			case -891985998:
			case 99339:
	    		clearFlagBits(64);
	    		return true;
			case -891980137:
	    		clearFlagBits(1);
	    		return true;
			case 105:
			case 3240:
			case 99371:
	    		clearFlagBits(2);
	    		return true;
			case 112:
			case 3200:
			case 3216:
			case 99473:
				flushParagraph();
				return true;
			case 115:
	    	case 117:
	    	case 104430:
	    		clearFlagBits(32);
	    		return true;
			case 3710:
				return true;
			case 3712:
	    		clearFlagBits(128);
	    		return true;
			case 111267:
				removeFlags(281474976710656L);
				flushParagraph();
				extraFlagTwo = false;
				return true;
			case 114240:
	    		clearFlagBits(16);
	    		return true;
			case 114254:
	    		clearFlagBits(8);
	    		return true;
			case 3029410:
				closeLastLink();
				extraFlagOne = true;
				removeFlags(4398046511104L);
				flushParagraph();
				addFlags(262144L);
				return true;
			case 3053911:
			case 1303202319:
		    	removeFlags(140737488355328L);
				flushParagraph();
				setParagraphEnd();
				return true;
	    	case 110371416:
	    		return true;
	    	}
			return false;
		}

		// 0xfff means no resolvable file, so no file#id link is recorded for it.
		if (attrCount > 0 && linksEnabled && active_file01 != 0x00000fff) {
			String ref = getAttributeValue(3355);
			if (ref != null && bookFile.getEPUBContent(active_file01).fileNameFull != null
					&& bookFile.getEPUBContent(active_file01).fileNameFull.length() > 0)
				addLinkFromText(bookFile.getEPUBContent(active_file01).fileNameFull + "#" + ref);
		}
		
		if (!tagEnded) {
			if (code == 112 || code == 99473 || code == 3536714) {
				getAttributeValue(109780401);
				pushStyle(code);
			}
	    	switch (code) {			
			case 97:
				if (addNotes())
					setFlagBits(4);
				return true;
			case 98:
				setFlagBits(1);
				return true;
			case 3273:
	    		flushParagraph();
	    		setLineBreakFlag();
	    		addFlags(262144L);
	    		addFlags(562949953421312L);
	    		if (linksEnabled) {
	    			contentStyle = 0;
	    			// contentLevel records the text position where the heading starts;
	    			// contentStyle is 0 for this code and 1 for the other heading codes.
	    			contentLevel = textLength;
	    		}
	    		return true;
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
	    			contentLevel = textLength;
	    		}
	    		return true;
			case -1305639139:
				removeFlags(268435456L);
				try {
					// A missing or non-numeric file attribute falls back to 0xfff.
					active_file01 = Integer.parseInt(getAttributeValue(-1882631503));
				} catch (Exception err) {
					active_file01 = 0x00000fff;
				}
				if (linksEnabled && active_file01 != 0x00000fff && getAttributeValue(-859615206) != null)
					addLinkFromText(getAttributeValue(-859615206));
				return true;
			case -907685685:
			case 109780401:
				unusedCounter++;
				extraFlagOne = true;
				parIndex = 0x00000011;
	    		return true;
			case -891985998:
			case 99339:
				setFlagBits(64);
	    		return true;
			case -891980137:
				setFlagBits(1);
	    		return true;
			case 105:
			case 3240:
			case 99371:
				setFlagBits(2);
	    		return true;
			case 112:
			case 3200:
			case 3216:
			case 99473:
				flushParagraph();
				return true;
			case 115:
	    	case 117:
	    	case 104430:
	    		setFlagBits(32);
	    		return true;
			case 3152:
			case 3338:
				flushParagraph();
				setParagraphEnd();
				return true;
			case 3453:
				flushParagraph();
				addTextFromTag("\u2022\u00a0", true);
				return true;
			case 3710:
				flushParagraph();
				return true;
			case 3712:
				setFlagBits(128);
	    		return true;
	    	case 104387:
	    	case 100313435:
				addImages();
	    		return true;
			case 111267:
				flushParagraph();
				addFlags(281474976710656L);
				extraFlagTwo = true;
				return true;
			case 114240:
				setFlagBits(16);
	    		return true;
			case 114254:
				setFlagBits(8);
	    		return true;
			case 3029410:
				extraFlagOne = false;
				unusedCounter = 0;
				flushParagraph();
				firstParagraph = true;
				return true;
			case 3053911:
			case 1303202319:
				flushParagraph();
				setParagraphEnd();
				addFlags(140737488355328L);
				return true;
			case 3198432:
				if (linksEnabled) {
					flushParagraph();
					addFlags(268435456L);
				}
				unusedCounter++;
				extraFlagOne = true;
				parIndex = 0x00000011;
				return true;
			case 110115790:
				flushParagraph();
				return true;
	    	case 110371416:
				return true;
	    	}
			// Returning false leaves unknown tags to the caller.
			return false;
		}

		// self-closed tags: only paragraph breaks, headers and images
		switch (code) {
		case 112:
		case 3152:
		case 3200:
		case 3216:
		case 3338:
		case 99473:
			flushParagraph();
			setParagraphEnd();
			return true;
		case 104387:
		case 100313435:
			addImages();
			return true;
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
			return true;
		}
		return false;
	}

	private final void loadTOC() {
		ArrayList<OneContent> listC = ((FCHM)bookFile).getTOC();
		
		if (listC == null) {
			return;
		}

		// When two links share a name, the later one replaces the earlier in the map.
		HashMap <String, AlLink> hashl = new HashMap<String, AlLink>();
		
		
		for (int i = 0, sz = links.size(); i < sz; i++) {
			AlLink ll = links.get(i);
			hashl.put(ll.name, ll);
		}
		
		for (int i = 0; i < listC.size(); i++) {
			OneContent ee = listC.get(i);
			if (ee.fileNameFull == null)
				continue;
			AlLink link = hashl.get(ee.fileNameFull);
			// Entries are added only for links that resolved to a text position.
			if (link != null && link.positionS != -1) {
				addContent(AlContent.addContent(ee.fileNameShort, link.positionS, ee.start_pos));
			}
		}
	}
	
	@Override
	public boolean addImages() {
		String ref;
		
		// Outside a file section, the default image handling is used.
		if (active_file01 == 0x00000fff)
			return super.addImages();
			
		// The first attribute code is tried, then the reference attribute that addNotes uses.
		ref = getAttributeValue(114148);

		if (ref == null) {
			ref = getAttributeValue(3211051);
		} 
		
		if (ref != null) {
			String fn = bookFile.getEPUBContent(active_file01).fileNameFull;
			String pathimg = bookFile.getRealExternalFileName(fn, ref);
			if (pathimg != null)
				addTextFromTag("\002" + pathimg + "\003", false);
		}
		return false;
	}

}
