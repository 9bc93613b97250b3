package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

import java.util.ArrayList;
import java.util.HashMap;

public class UFB3 extends UHTML_PARS {

	private static HashMap<String, Boolean> arr_usedlink = new HashMap<String, Boolean>(0);
	private int active_file01 = 0x0fff;
	private int content_start = 0;
	private int section_count = 0;
	private boolean is_genre = false;
	private boolean is_title0 = false;
	private boolean is_author_1 = false;
	private boolean is_author_3 = false;
	private boolean is_author_2 = false;
	private boolean is_book_title = false;
	private boolean is_genreList = false;
	
	String authorPart1 = null;
	String authorPart2 = null;
	String authorPart3 = null;
	
	private HashMap<String, String> allId = new HashMap<String, String>();

	private void addRelationShip() {
		if (active_file01 == 1) {
			
			String attr = getAttributeValue(3355);			// id
			String attr2 = getAttributeValue(-880905839);	// target
			
			if (attr != null && attr2 != null && attr.length() > 0 && attr2.length() > 0) {
				String valueA = attr;
				String valueB = attr2;
				
				if (valueB.startsWith("http:")
						|| valueB.startsWith("https:")
						|| valueB.startsWith("ftp:")
						|| valueB.startsWith("file:")
						|| valueB.startsWith("mailto:"))
					;
				else
					valueB = bookFile.getRealExternalFileName("/fb3/", valueB);
				
				allId.put(valueA, valueB);
			}
			
		} else if (active_file01 == 0) {
			String attr = getAttributeValue(3575610);		// type
			String attr2 = getAttributeValue(-880905839);	// target
	
			if (attr != null && attr.contentEquals("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail")) {
				String valueA = attr2;

				if (valueA != null && valueA.length() > 0 && valueA.indexOf(':') == -1) {
						defaultImageName = bookFile.getRealExternalFileName("/", valueA);
				}
			}
		}
		
	}
	
	// values are hashCode() of attribute names
	@Override
	public final boolean isNeedAttribute(int tagIndex) {

		switch (tagIndex) {
			case -1882631503:
			case -1413299531:
			case -1034364087:
			case -880905839:
			case 3355:
			case 114148:
			case 116513:
			case 3211051:
			case 3321850:
			case 3373707:
			case 3387378:
			case 3575610:
			case 92903173:
			case 96620249:
			case 100061592:
			case 110371416:
			case 739074380:
			case 785670158:
			case 951530617:
			case 1711222099:
				return true;

			default:
				return super.isNeedAttribute(tagIndex);
		}
	}
	
	
	@Override
	protected final void buildParagraphFlags() {
		
		parFlags = stateFlags;
		parCp = codePage & 0x8000ffff;
		parCp += (active_file01 & 0xfff) << 16;
		
		if (extraFlagOne) parCp += 0x10000000;
		if (extraFlagTwo) parCp += 0x20000000;
	}
	
	@Override
	protected final void beginParagraph(long flags, int cp, long[] style, int[] styleBlockCount) {
		stateFlags = flags;
		parIndex = 0;
		int cp1;
		
		if ((cp & 0x80000000) != 0) cp1 = -1;
		else cp1 = cp & 0xffff;
		active_file01 = (cp >> 16) & 0xfff;
		
		if (cp1 != this.codePage) setCodePage(cp1, false, 65001);
		
		extraFlagOne = (cp & 0x10000000) != 0;
		extraFlagTwo = (cp & 0x20000000) != 0;
	}	
	
	public UFB3(AlFiles bookFile) {
		super(bookFile);
		
		formatName = "FB3";
		
		cpChangeable = false;
		editFlags = 1;
		arr_usedlink.clear();
	}
	
    public void addAuthor() {
    	StringBuilder sb = new StringBuilder();
    	
    	if (authorPart3 != null) sb.append(authorPart3.trim());
    	if (authorPart1 != null) {
    		if (sb.length() != 0) sb.append(' ');
    		sb.append(authorPart1.trim());
    	}
    	if (authorPart2 != null) {
    		if (sb.length() != 0) sb.append(' ');
    		sb.append(authorPart2.trim());
    	}
    		
    	if (sb.length() > 0) {
            if (book_authors == null) book_authors = new ArrayList<String>();
            book_authors.add(sb.toString());
    	}
    	authorPart1 = null;
    	authorPart2 = null;
    	authorPart3 = null;
    }
    
    @Override
    public void addBookTitle() {
    	if (book_title == null)
    		book_title = textBuffer.toString().trim();
    }
	
    public void addGenre() {
		if (linksEnabled) {
	        if (genres == null) genres = new ArrayList<String>();
	        genres.add(textBuffer.toString());
		}
    }
    
    public void addGenreStr(String name) {
		if (linksEnabled) {
	        if (genres == null) genres = new ArrayList<String>();
	        genres.add(name);
		}
    }

    @Override
	public boolean addImages() {
		if (active_file01 == 3) {
			String attr = getAttributeValue(114148);
			if (attr == null) attr = getAttributeValue(3355);
			if (attr != null) {
				String tmp = allId.get(attr);
				if (tmp != null)
					addTextFromTag("\u0002" + tmp + '\u0003', false);
			}
		}
		
		return false;
	}	
    
    @Override
    public boolean addNotes(){
    	String buf = getAttributeValue(3211051);
    	
    	if (buf != null) {
    		if (linksEnabled) {
    			if (buf.length() > 1 && buf.charAt(0) == '#')
    				arr_usedlink.put(buf.substring(1), true);
    			else
    				arr_usedlink.put(buf, true);
    		}
    		
    		addTextFromTag("\u0001" + buf + '\u0004', false);
        	return true;
    	}
    	return false;
    }
    
    @Override
	protected final void onPrepareAll() {
    	try {
	    	if (links != null) {
		    	for (int i = links.size() - 1; i >= 0; i--) {
		    		AlLink cur = links.get(i);
		    		if (cur.iType == 1 && cur.name != null) { 
		    			if (arr_usedlink.get(cur.name) == null) {
		    				links.remove(i);
		    			}
		    		}
		    	}
	    	}
	    	arr_usedlink.clear();
    	} catch (Exception e) {
			e.printStackTrace();
    	}
    	super.onPrepareAll();
	}
    
	@Override
	public boolean externPrepareTAG(int nameIndex) {
		if (active_file01 == 4 && linksEnabled) {
			String attr = getAttributeValue(3355);
			if (attr != null) addLinkFromText(attr);
		}
		
		// cases are hashCode() values of tag names
		switch (nameIndex) {
			case -2012158909:
				if (slashSeen)
					clearFlagBits(256);
				else if (!tagEnded)
					setFlagBits(256);
				break;

			case -1867885268:
				if (active_file01 == 2) {
					if (slashSeen) {
						if ((stateFlags & ~0xfffffffL) == 805306368L) {
							addAuthor();
							removeFlags(536870912L);
						} else if ((stateFlags & ~0xfffffffL) == -2147483648L) {
							setSpecialText(false);
						}
					} else if (!tagEnded) {
						if ((stateFlags & ~0xfffffffL) == 268435456L) {
							String attr = getAttributeValue(3321850);
							if (attr != null && attr.toLowerCase().contentEquals("author"))
								addFlags(536870912L);
						} else if ((stateFlags & ~0xfffffffL) == -2147483648L) {
							is_genre = true;
							setSpecialText(true);
						}
					}
				}
				break;

			case -1824032374:
			case 93464956:
			case 382350310:
			case 384952326:
			case 1603019031:
				if (active_file01 == 2) {
					if (slashSeen) {
						if ((stateFlags & ~0xfffffffL) == -2147483648L)
							removeFlags(-2147483648L);
					} else if (!tagEnded) {
						if ((stateFlags & ~0xfffffffL) == 0L)
							addFlags(-2147483648L);
					}
				}
				break;

			case -1808160095:
			case -7649801:
				if (active_file01 == 2) {
					if (slashSeen) {
						if ((stateFlags & 0x10000000L) == 268435456L)
							removeFlags(268435456L);
					} else if (!tagEnded) {
						if ((stateFlags & 0x10000000L) == 0L)
							addFlags(268435456L);
					}
				}
				break;

			case -1555043537:
				if (slashSeen) {
					if (active_file01 == 2) {
						extraFlagOne = true;
					}
					removeFlags(8796093022208L);
					flushParagraph();
					setLineBreakFlag();
				} else if (!tagEnded) {
					if (active_file01 == 2) {
						extraFlagOne = false;
					}
					flushParagraph();
					addFlags(8796093022208L);
				}
				break;

			case -1305639139:
				if (slashSeen) {
					active_file01 = 0x0fff;
					if (linksEnabled) {
						closeLastLink();
						removeFlags(4398046511104L);
						flushParagraph();
						addFlags(262144L);
					}
				} else if (!tagEnded) {
					try {
						active_file01 = Integer.parseInt(getAttributeValue(-1882631503));
					} catch (Exception e) {
						active_file01 = 0x0fff;
					}
					if (active_file01 == 1) {
						boolean savedFlag = extraFlagOne;
						if (linksEnabled) {
							if (defaultImageName != null) {
								extraFlagOne = false;
								flushParagraph();
								addFlags(274877906944L);
								addTextFromTag("\u0002*\u0003", false);
								flushParagraph();
								extraFlagOne = savedFlag;
								removeFlags(274877906944L);
							}
						} else {
							addTextFromTag(defaultImageName != null ? "\u0002*\u0003" : "\u00a0\u00a0\u00a0", false);
						}
					}
				}
				break;

			case -1105554316:
			case 3152:
				flushParagraph();
				setParagraphEnd();
				break;

			case -1026963764:
			case 115:
			case 117:
			case 104430:
				if (slashSeen) {
					clearFlagBits(32);
				} else if (!tagEnded) {
					setFlagBits(32);
				}
				break;

			case -972521773:
			case -891985998:
			case 99339:
				if (slashSeen) {
					clearFlagBits(64);
				} else if (!tagEnded) {
					setFlagBits(64);
				}
				break;

			case -892487179:
				if (slashSeen) {
					removeFlags(8589934592L);
					flushParagraph();
				} else if (!tagEnded) {
					flushParagraph();
					setLineBreakFlag();
					addFlags(8589934592L);
				}
				break;

			case -891980137:
			case 98:
				if (slashSeen) {
					clearFlagBits(1);
				} else if (!tagEnded) {
					setFlagBits(1);
				}
				break;

			case -643941648:
				if (slashSeen) {
					removeFlags(17592186044416L);
					flushParagraph();
					setLineBreakFlag();
				} else if (!tagEnded) {
					flushParagraph();
					addFlags(17592186044416L);
				}
				break;

			case -261851592:
				if (!slashSeen) addRelationShip();
				break;

			case -207161464:
			case 374896579:
			case 1966946146:
				if ((stateFlags & ~0xfffffffL) == 805306368L) {
					if (slashSeen) {
						setSpecialText(false);
					} else if (!tagEnded) {
						if (nameIndex == -207161464) is_author_1 = true;
						if (nameIndex == 374896579) is_author_2 = true;
						if (nameIndex == 1966946146) is_author_3 = true;
						setSpecialText(true);
					}
				}
				break;

			case -41282888:
			case 3029410:
				if (slashSeen) {
					closeLastLink();
					section_count = 0;
					removeFlags(4398046511104L);
					flushParagraph();
					addFlags(262144L);
				} else if (!tagEnded) {
					section_count = 0;
					extraFlagOne = false;
					flushParagraph();
				}
				break;

			case 97:
			case 3387378:
				if (slashSeen) {
					if ((stateFlags & 4L) != 0L)
						clearFlagBits(4);
				} else if (!tagEnded && addNotes()) {
					setFlagBits(4);
				}
				break;

			case 105:
			case 3240:
			case 1189352828:
				if (slashSeen) 
					clearFlagBits(2);
				else if (!tagEnded) 
					setFlagBits(2);
				break;

			case 112:
				flushParagraph();
				break;

			case 118:
				if (slashSeen) {
					removeFlags(137438953472L);
				} else if (!tagEnded) {
					flushParagraph();
					addFlags(137438953472L);
				} else {
					flushParagraph();
				}
				break;

			case 3453:
				if (slashSeen || !tagEnded)
					flushParagraph();
				break;

			case 3549:
			case 3735:
				if (slashSeen) {
					closeList();
				} else if (!tagEnded) {
					openList();
				}
				break;

			case 3696:
			case 3700:
			case 3710:
			case 110115790:
				flushParagraph();
				break;

			case 99473:
			case 3076014:
				break;

			case 104387:
				if (!slashSeen) addImages();
				break;

			case 111267:
				if (slashSeen) {
					removeFlags(281474976710656L);
					flushParagraph();
					extraFlagTwo = false;
				} else if (!tagEnded) {
					flushParagraph();
					addFlags(281474976710656L);
					extraFlagTwo = true;
				}
				break;

			case 114240:
				if (slashSeen) {
					clearFlagBits(16);
				} else if (!tagEnded) {
					setFlagBits(16);
				}
				break;

			case 114254:
				if (slashSeen) {
					clearFlagBits(8);
				} else if (!tagEnded) {
					setFlagBits(8);
				}
				break;

			case 3059181:
				if (slashSeen) {
					clearFlagBits(128);
				} else if (!tagEnded) {
					setFlagBits(128);
				}
				break;

			case 3314158:
				if (active_file01 == 2) {
					if (slashSeen) {
						if ((stateFlags & ~0xfffffffL) == 536870912L)
							removeFlags(536870912L);
					} else if (!tagEnded) {
						if ((stateFlags & ~0xfffffffL) == 0L)
							addFlags(536870912L);
					}
				}
				break;

			case 3343801:
				if (active_file01 == 2) {
					if (slashSeen) {
						setSpecialText(false);
					} else if (!tagEnded) {
						if ((stateFlags & ~0xfffffffL) == 0L)
							is_book_title = true;
						setSpecialText(true);
					}
				}
				break;

			case 3446503:
				if (slashSeen) {
					removeFlags(17179869184L);
					flushParagraph();
					setLineBreakFlag();
				} else if (!tagEnded) {
					flushParagraph();
					setLineBreakFlag();
					addFlags(17179869184L);
				}
				break;

			case 50511102:
				if (active_file01 == 3) {
					if (slashSeen) {
						setSpecialText(false);
						
					} else if (!tagEnded) {
						is_genreList = true;
						setSpecialText(true);
					}
				}
				break;

			case 105008833:
				if (slashSeen) {

					closeLastLink();

					section_count = 0;
					removeFlags(4398046511104L);
					
					flushParagraph();
					addFlags(262144L);
				} else if (!tagEnded) {
					content_start = textLength;
					addTestContent("Notes", section_count);

					addFlags(4398046511104L);
					flushParagraph();
				}
				break;

			case 110371416:
				if (active_file01 != 2 && active_file01 != 3) {
					if (slashSeen) {
						removeFlags(562949953421312L);
						flushParagraph();
						setLineBreakFlag();
						if (linksEnabled)
							setSpecialText(false);
					} else if (!tagEnded) {
						flushParagraph();
						setLineBreakFlag();
						addFlags(562949953421312L);
						if (linksEnabled) {
							is_title0 = true;
							content_start = textLength;
							setSpecialText(true);
						}
					}
				}
				break;

			case 341203229:
				if (slashSeen) {
					removeFlags(35184372088832L);
					flushParagraph();
					setLineBreakFlag();
				} else if (!tagEnded) {
					flushParagraph();
					if ((stateFlags & 0x600000000L) != 0L)
						setLineBreakFlag();
					addFlags(35184372088832L);
				}
				break;

			case 1303202319:
				if (slashSeen) {
					removeFlags(140737488355328L);
					flushParagraph();
					setLineBreakFlag();
				} else if (!tagEnded) {
					flushParagraph();
					setLineBreakFlag();
					addFlags(140737488355328L);
				}
				break;

			case 1349547969:
				if (active_file01 == 2) {
					if (slashSeen) {
						if ((stateFlags & ~0xfffffffL) == 1073741824L)
							removeFlags(1073741824L);
					} else if (!tagEnded) {
						if ((stateFlags & ~0xfffffffL) == 0L)
							addFlags(1073741824L);
					}
				}
				break;

			case 1970241253:
				if (slashSeen) {
					
					clearHighNibble();
					
					section_count--;
					flushParagraph();
					
					if ((stateFlags & 0x40000000000L) == 0L) {
						addFlags(262144L);
					}

					closeLastLink();
				} else if (!tagEnded) {
					section_count++;
					flushParagraph();
					firstParagraph = true;
				}
				break;
			
			default:
				return false;
		}
		
		return true;
	}

	private void addTestContent(String tmp, int level) {
		if (tmp == null) return;
		
		tmp = tmp.trim();
		
		if (tmp.length() == 0) return;
		
		if ((stateFlags & 0x40000000000L) == 0L) {
			addContent(AlContent.addContent(tmp, content_start, level));
		}
	}
	
    @Override
    public void setSpecialText(boolean on) {
    	
    	
    	if (on) {
    		extraFlagThree = true;
    		textBuffer.setLength(0);
    		return;
    	}

    	if (is_author_1) {
    		authorPart1 = textBuffer.toString();
    		is_author_1 = false;
    	} else if (is_author_2) {
    		authorPart2 = textBuffer.toString();
    		is_author_2 = false;
    	} else if (is_author_3) {
    		authorPart3 = textBuffer.toString();
    		is_author_3 = false;
    	} else if (is_genreList) {
    		String lst[] = textBuffer.toString().split (" ");
    		
    		for (int i = 0; i < lst.length; i++)
    			addGenreStr(lst[i]);
    		
			is_genreList = false;
    	} else if (is_genre) {
    		if (linksEnabled) addGenre();
    		is_genre = false;
    	} else if (is_book_title) {
    		if (linksEnabled)
    			addBookTitle();
    		is_book_title = false;
    	} else if (is_title0) {
    		addTestContent(textBuffer.toString(), section_count);
    		is_title0 = false;
    	}
    	
    	extraFlagThree = false;
	}	
	
	@Override
    public void openFormat(int source, int cp) {
		Log.i("open file " + formatName, "start");
		
		linksEnabled = true;
		textLength = 0;
		autoCodePage = false;
		readPos = 0;
		codePage = 65001;
		setCodePage(codePage, false, -1);

		parIndex = 0x11;
		extraFlagOne = true;
		
		handleTag(readPos, fileSize);
		linksEnabled = false;

		Log.i("open file " + formatName, "stop");
    }
    
}
