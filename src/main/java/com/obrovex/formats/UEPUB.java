package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;
import com.obrovex.enjine.FEPUB;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class UEPUB extends UHTML_PARS {
	public UEPUB(AlFiles bF) {
		super(bF);

		formatName = "EPUB";
		cpChangeable = false;

		editFlags = 1;
	}

	static private final String TOC_NCX = "ncx";
	static private final String TOC_NAVMAP = "navMap";
	static private final String TOC_NAVPOINT = "navPoint";
	static private final String TOC_NAVLABEL = "navLabel";
	static private final String TOC_SRC = "src";
	static private final String TOC_CONTENT = "content";
	static private final String TOC_TEXT = "text";

	static private final int I_NCX = 1;
	static private final int I_NAVMAP = 2;
	static private final int I_NAVPOINT = 4;
	static private final int I_NAVLABEL = 8;
	static private final int I_TEXT = 16;

	static private int MAX_NOTE_SIZE = 512;
	
	private int active_file01 = 0xfff;
	private boolean note_section_present = false;


	private void addBookAuthor(String _name) {
		if (book_authors == null)
			book_authors = new ArrayList<>();
		book_authors.add(_name.trim());
	}
	
	private void loadCSSStyle() {
		int i = 0;
		
		String filename;
		
		while (true) {
			filename = ((FEPUB) bookFile).getStyleFile(i++);
			if (filename == null)
				break;
			if (filename.length() == 0)
				continue;
			
			if (filename.charAt(0) != '/')
				filename = "/" + filename;
			
			int n = bookFile.getAddonFileNum(filename);
			if (n != -1) {
				int l = bookFile.getAddonFileSize(n);
				if (l != 0) {
					byte[] bytes = new byte[l];
					if (bookFile.fillExtermalFile(n, bytes))
					{
						cssStyle.parser(bytes, 65001);						
					}
				}
			}
		}
	}

	private void loadTOC() {
		// element ids are hashCode() values of the lower-case element names
		try {
			final UAddonHandler tE = new UAddonHandler() {
				private int state = 0;
				private int linkPosition = -1;
				private int depth = -1;
				private StringBuilder text = new StringBuilder();
				
				private HashMap<String, AlLink> items = null;
				
				private void initMap() {
					items = new HashMap<>();
					int n = links.size();
					for (int i = 0; i < n; i++) {
						AlLink t = links.get(i);
						items.put(t.name, t);
					}						
				}

				public AlLink getAddrFromLink(String name) {
					String fn = ((FEPUB) bookFile).getTocFileName();
					
					if (fn != null){
						String s1 = bookFile.getRealExternalFileName(fn, name);
						if (items == null)
							initMap();
						
						if (items != null) {
							AlLink i = items.get(s1);
							if (i != null)
								return i;
						}
					}
					
					Log.d("epub content", "slow way");
					int n = links.size();
					for (int i = 0; i < n; i++) {
						AlLink t = links.get(i);
						if (t.name.endsWith("/" + name))
							return t;
					}
					for (int i = 0; i < n; i++) {
						AlLink t = links.get(i);
						if (t.name.endsWith("/" + URLDecoder.decode(name)))
							return t;
					}
					Log.d("epub content no found", name);
					return null;
				}

				@Override
				public void init(int _1, String _2) {
				}

				@Override
				public void characters(char ch) {
					if (state == (I_NCX | I_NAVMAP | I_NAVPOINT | I_NAVLABEL | I_TEXT))
						text.append(ch);
				}

				@Override
				public void startElement(int name, ArrayList<UHTML_PARS.UHTMLTag> tags, int attrCount) {
					switch (name) {
					case 108899: // ncx
						state = I_NCX;
						break;
					case -1052555943: // navmap
						if (state == I_NCX)
							state |= I_NAVMAP;
						break;
					case 2109205069: // navpoint
						if (state == (I_NCX | I_NAVMAP) || state == (I_NCX | I_NAVMAP | I_NAVPOINT)) {
							depth++;
							if (depth == 0)
								state |= I_NAVPOINT;
							else if (linkPosition != -1 && text.length() != 0) {
								addContent(AlContent.addContent(text.toString(),
										linkPosition, depth));
								linkPosition = -1;
							}
						}
						break;
					case 2105086897: // navlabel
						if (state == (I_NCX | I_NAVMAP | I_NAVPOINT))
							state |= I_NAVLABEL;
						break;
					case 3556653: // text
						if (state == (I_NCX | I_NAVMAP | I_NAVPOINT | I_NAVLABEL)) {
							state |= I_TEXT;
							text.setLength(0);
						}
						break;
					case 951530617: // content
						if (state == (I_NCX | I_NAVMAP | I_NAVPOINT)) {
							linkPosition = -1;
							// 114148 - "src" attribute
							String t = getAttributeValue(114148, tags, attrCount);
							if (t != null && t.length() > 0 && links != null) {
								AlLink i = getAddrFromLink(t);
								if (i != null)
									linkPosition = i.positionS;
							}
							if (linkPosition != -1 && text.length() != 0) {
								addContent(AlContent.addContent(text.toString(),
										linkPosition, depth));
								linkPosition = -1;
							}
						}
						break;
					}
				}

				@Override
				public void endElement(int name) {
					switch (name) {
					case 108899: // ncx
						state = 0;
						break;
					case -1052555943: // navmap
						if (state == (I_NCX | I_NAVMAP))
							state = I_NCX;
						break;
					case 2109205069: // navpoint
						if (state == (I_NCX | I_NAVMAP | I_NAVPOINT)) {
							if (depth > 0)
								depth--;
							else if (depth == 0) {
								depth--;
								state &= ~I_NAVPOINT;
							}
						}
						break;
					case 2105086897: // navlabel
						if (state == (I_NCX | I_NAVMAP | I_NAVPOINT | I_NAVLABEL))
							state &= ~I_NAVLABEL;
						break;
					case 3556653: // text
						if (state == (I_NCX | I_NAVMAP | I_NAVPOINT | I_NAVLABEL | I_TEXT))
							state &= ~I_TEXT;
						break;
					}
				}
				
			};
			
			((FEPUB) bookFile).getTOC2(tE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected final void beginParagraph(long flags,  int cp, long[] links, int[] refNames) {
		stateFlags = flags;

		parIndex = 0;
		int c = (cp & 0x80000000) != 0 ? 0xffffffff : (cp & 0xffff);
		active_file01 = ((cp >> 16) & 0xfff); 
		if (c != codePage)
			setCodePage(c, false, -1);
		extraFlagOne = (cp & 0x10000000) != 0;
		extraFlagTwo = (cp & 0x20000000) != 0;
		extraFlagThree = (cp & 0x40000000) != 0;
	}
	
	@Override
	protected final void addLinkFromText(String name)  {
		if (linksEnabled)
			addLink(AlLink.addLink(name, textLength, (stateFlags & 0x40000000000L) != 0 ? 1 : 0));
	}

	@Override
	public boolean addImages() {
		if (active_file01 == 0xfff)
			return super.addImages();

		// 114148 - "src", 3211051 - "href"
		String attr = getAttributeValue(114148);
		if (attr == null)
			attr = getAttributeValue(3211051);

		if (attr != null) {
			
			String s = bookFile.getRealExternalFileName(
					bookFile.getEPUBContent(active_file01).fileNameFull, attr);

			if (s != null) {
				
				boolean isCover = false;
				if (defaultImageName != null)
					isCover = s.toLowerCase().contentEquals(defaultImageName.toLowerCase());
				if (isCover && linksEnabled)  {
					flushParagraph();
	
					addFlags(274877906944L);
				}
				addTextFromTag("\u0002" + s + '\u0003', false);
				if (isCover && linksEnabled)  {
					flushParagraph();
	
					removeFlags(274877906944L);
				}

				return false;
			}
		}
		return false;
	}

	@Override
	protected boolean addNotes()  {
		// 3211051 - "href"
		String attr = getAttributeValue(3211051);

		if (attr != null) {
				if (active_file01 != 0xfff) {	
					if (attr.length() > 0 && !attr.toLowerCase().contains(":")) {
					if (attr.charAt(0) != '#') {
	
					          attr = bookFile.getRealExternalFileName(bookFile.getEPUBContent(active_file01).fileNameFull, attr);
					} else
						attr = bookFile.getEPUBContent(active_file01).fileNameFull + attr;
					}
				}

				try {
					attr = URLDecoder.decode(attr);
				} catch (Exception e) {						
				}
			
				addTextFromTag("\u0001" + attr + '\u0004', false);

				return true;
			}
		
		// 3373707 - "name"
		if (linksEnabled)
			if ((attr =getAttributeValue(3373707)) != null)
				if (bookFile.getEPUBContent(active_file01).fileNameFull != null && bookFile.getEPUBContent(active_file01).fileNameFull.length() > 0) 
					addLinkFromText(bookFile.getEPUBContent(active_file01).fileNameFull + "#" + attr);	
		
		return false;
	}

	@Override
	protected final void onPrepareAll() {
		if (note_section_present)
			return;
		
		if (links != null) {
			int i = 0;
			int nextPosition = 0;
			
			while (i < links.size()) {
				AlLink c = links.get(i);

				int startPosition = c.positionS;				
				boolean isNote = c.iType == 1;
				
				// links standing at one position form a group
				int j = i + 1;
				while (j < links.size()) {
					c = links.get(j);
					nextPosition = c.positionS;
					if (nextPosition != startPosition)
						break;
					if (c.iType == 1)
						isNote = true;
					j++;
				}
				if (j < links.size()) {
					if (isNote || nextPosition - startPosition <= MAX_NOTE_SIZE) {
						for (; i < j; i++) {
							AlLink v = links.get(i); 
							v.iType |= 1;
							v.positionE = nextPosition;
						}
					}
					i = j - 1;
				} else if (isNote || textLength - startPosition <= MAX_NOTE_SIZE) {
					for (int k = i; k < links.size(); k++) {
						AlLink v = links.get(k); 
						v.iType |= 1;
						v.positionE = textLength;
					}						
				}
				i++;
			}
		}		
	};
	
	@Override
	protected final void buildParagraphFlags() {
		parFlags = stateFlags;
		parCp = (codePage & 0x8000ffff);
		parCp += (active_file01 & 0xfff) << 16;
		if (extraFlagOne)
			parCp += 0x10000000;
		if (extraFlagTwo)
			parCp += 0x20000000;
		if (extraFlagThree)
			parCp += 0x40000000;
	};

	
	// tag and attribute ids are hashCode() values of the lower-case names
	@Override
	public boolean externPrepareTAG(int tag) {
		if (slashSeen) {
			// ------ CLOSE TAG -------
			if (tag == 112 || tag == 99473 || tag == 3536714) 
				popStyle();
			
			switch (tag) {
			case 97: if ((stateFlags & 4L) != 0) clearFlagBits(4); return true;
			case 98:
			case -891980137: clearFlagBits(1); return true;

			case 3273: removeFlags(562949953421312L); flushParagraph(); setLineBreakFlag(); firstParagraph = true; return true;

			case 3274:
			case 3275:
			case 3276:
			case 3277:
			case 3278:
			case 3279:
			case 3280:
			case 3281: removeFlags(1125899906842624L); flushParagraph(); setLineBreakFlag(); return true;

			case -1305639139: clearHighNibble(); active_file01 = 0xfff; removeFlags(4398046511104L); return true;

			case -907685685:
			case 3198432:
			case 109780401:
				if (unusedCounter > 0) unusedCounter--;
				if (unusedCounter == 0) {
					extraFlagOne = false;
					return true;
				}
				parIndex = 17;
				return true;

			case -891985998:
			case 99339: clearFlagBits(64); return true;
			case -450004177: if (linksEnabled) removeFlags(268435456L); return true;
			case 105:
			case 3240:
			case 99371: clearFlagBits(2); return true;
			case 112:
			case 3200:
			case 3216:
			case 99473: flushParagraph(); return true;
			case 115:
			case 117:
			case 104430: clearFlagBits(32); return true;
			case 3453: flushParagraph(); return true;
			case 3549:
			case 3735: closeList(); return true;
			case 3710: removeFlags(1688931464642560L); return true;
			case 3712: clearFlagBits(128); return true;
			case 111267: removeFlags(281474976710656L); flushParagraph(); extraFlagTwo = false; return true;
			case 114240: clearFlagBits(16); return true;
			case 114254: clearFlagBits(8); return true;
			case 3029410: clearHighNibble(); removeFlags(4398046511104L); flushParagraph(); addFlags(262144L); return true;
			case 3053911:
			case 1303202319: removeFlags(140737488355328L); flushParagraph(); setParagraphEnd(); return true;

			case 110371416:
				if ((stateFlags & 0x10000000L) != 0 && isTitleText) setSpecialText(false);
				return true;

			case 1028554796:
				if ((stateFlags & 0x10000000L) != 0 && isAuthorText) setSpecialText(false);
				return true;
				
			default:
				return false;
			}
		} else {
			// ------- OPEN TAG ------
			if (attrCount > 0 && linksEnabled && active_file01 != 0 && active_file01 != 0xfff) {
				String attr = getAttributeValue(3355);
				if (attr != null && bookFile.getEPUBContent(active_file01).fileNameFull != null && bookFile.getEPUBContent(active_file01).fileNameFull.length() > 0) 
					addLinkFromText(bookFile.getEPUBContent(active_file01).fileNameFull + "#" + attr);				
			}
			
			if (!tagEnded) {
				if (tag == 112 || tag == 99473 || tag == 3536714) {
					getAttributeValue(109780401);
					pushStyle(tag);
				}
				
				switch (tag) {
				case 97: if (addNotes()) setFlagBits(4); return true;
				case 98:
				case -891980137: setFlagBits(1); return true;

				case 3273: flushParagraph(); setLineBreakFlag(); addFlags(262144L); addFlags(562949953421312L); if (linksEnabled) {contentStyle = 0; contentLevel = textLength;} return true;

				case 3274:
				case 3275:
				case 3276:
				case 3277:
				case 3278:
				case 3279:
				case 3280:
				case 3281: flushParagraph(); setLineBreakFlag(); addFlags(1125899906842624L); if (linksEnabled) {contentStyle = 1; contentLevel = textLength;} return true;

				case -1305639139:
					removeFlags(268435456L);
					try {
						active_file01 = Integer.parseInt(getAttributeValue(-1882631503));
					} catch (Exception e) {
						active_file01 = 0xfff;
					}
					if (linksEnabled && active_file01 != 0xfff && getAttributeValue(-859615206) != null)
						addLinkFromText(getAttributeValue(-859615206));
					if (getAttributeValue(3387378) != null) {
						note_section_present = true;
						addFlags(4398046511104L);
					}
					return true;

				case -907685685:
				case 109780401: unusedCounter++; extraFlagOne = true; parIndex = 17; return true;
				case -891985998:
				case 99339: setFlagBits(64); return true;
				case -450004177: if (linksEnabled) addFlags(268435456L); return true;
				case 105:
				case 3240:
				case 99371: setFlagBits(2); return true;
				case 112:
				case 3200:
				case 3216:
				case 99473: flushParagraph(); return true;
				case 115:
				case 117:
				case 104430: setFlagBits(32); return true;
				case 3152:
				case 3338: flushParagraph(); return true;
				case 3453: flushParagraph(); return true;
				case 3549:
				case 3735: openList(); return true;
				case 3710: flushParagraph(); addFlags(73014444032L); return true;
				case 3712: setFlagBits(128); return true;
				case 104387:
				case 100313435: addImages(); return true;
				case 111267: flushParagraph(); addFlags(281474976710656L); extraFlagTwo = true; return true;
				case 114240: setFlagBits(16); return true;
				case 114254: setFlagBits(8); return true;
				case 3029410: extraFlagOne = false; unusedCounter = 0; flushParagraph(); firstParagraph = true; return true;
				case 3053911:
				case 1303202319: flushParagraph(); setParagraphEnd(); addFlags(140737488355328L); return true;

				case 3198432:
					if (linksEnabled) {
						flushParagraph();
						addFlags(268435456L);
					}
					unusedCounter++;
					extraFlagOne = true;
					parIndex = 17;
					return true;

				case 110115790: flushParagraph(); return true;
	
				case 110371416: 
					           if ((stateFlags & 0x10000000L) != 0 ) {
									isTitleText = true;
									setSpecialText(true);
								}
								return true;
	
				case 1028554796: 
					                    if ((stateFlags & 0x10000000L) != 0) {
					                       String _s = getAttributeValue(-855048669);
					                       if (_s != null) {
					                    	   addBookAuthor(_s.replace(",", ""));
					                    	   return true;
					                       }
					                       isAuthorText = true;
					                       setSpecialText(true);
					                    }
					return true;

				default:
					return false;
				}
				
			} else {
				switch (tag) {
				case 112:
				case 3200:
				case 3216:
				case 99473: flushParagraph(); setParagraphEnd(); return true;

				case 3152:
				case 3338: flushParagraph(); return true;

				case 104387:
				case 100313435: addImages(); return true;

				case 3273:
				case 3274:
				case 3275:
				case 3276:
				case 3277:
				case 3278:
				case 3279:
				case 3280:
				case 3281: flushParagraph(); setLineBreakFlag(); return true;
					
				default:
					return false;
				}
			}
		}
	}
	
	@Override
	public void openFormat(int readFlags, int viewSize) {
	    Log.i("open file " + formatName, "start");

		linksEnabled = true;

		defaultImageName = ((FEPUB) bookFile).getCoverImage();
		
		textLength = 0;

		autoCodePage = false;
		readPos = 0;
		codePage = 65001;
		setCodePage(codePage, false, -1);
		parIndex = 17;
		extraFlagOne = true;
		
		Log.e("before parser", Long.toString(System.currentTimeMillis()));
		loadCSSStyle();
        handleTag(readPos, fileSize);
		Log.e("end parser", Long.toString(System.currentTimeMillis()));
        loadTOC();
		Log.e("end toc", Long.toString(System.currentTimeMillis()));
		linksEnabled = false;
	    Log.i("open file " + formatName, "stop");

	}
}
