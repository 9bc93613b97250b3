/*
 * Holds the outcome of resolving a pressed link: a type code in res, a target position or string,
 * and word boundary fields. getTypeLink classifies the link text by its scheme prefix. When no
 * prefix matches, it looks the name up in the format's link table and turns found entries into
 * internal jumps or file links.
 */
package com.obrovex.alr;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlLink;

public class AlLinkPressed {
	public final static int LINK_NOT_FOUND = 0;
	public final static int LINK_UNASSIGNED = 1;
	public final static int LINK_INTERNAL = 2;
	public final static int LINK_HTTP = 3;
	public final static int LINK_IMAGE = 4;
	public final static int LINK_DIACTIONARYWORD = 5;
	public final static int LINK_SELECT = 6;
	public final static int LINK_MAIL = 7;
	public final static int LINK_TABLE = 8;
	public final static int LINK_FILE = 9;
	
	/**
	 * One of the LINK_ codes; 0 equals LINK_NOT_FOUND.
	 */
	public int res = 0;	
	public int pos = -1;	
	public String lnk = null;
	public int word_start0 = -1;
	public int word_end0 = -1;
	public int word_start1 = -1;
	public int word_end1 = -1;
	public int china_start = 0;

	public String textEdit = null;
	
		
	/**
	 * Resets only the link result; word bounds and textEdit keep their values, and pos becomes 0
	 * rather than its initial -1.
	 */
	public static void clearLink(AlLinkPressed lnkp){
		lnkp.res = 0; 
		lnkp.pos =0; 
		lnkp.lnk = null;
	}

	public static void clearLinkFull(AlLinkPressed lnkp){
		lnkp.res = 0; 
		lnkp.pos =0; 
		lnkp.lnk = null;
		lnkp.china_start = -1;
	}
	
	public static void getTypeLink(AlFormats fmt, AlLinkPressed Link){
		// A lower-cased, trimmed copy is used for matching, so prefixes match regardless of case
		// while the stored link keeps its own case. Link.lnk must be non-null.
		String l = Link.lnk.toLowerCase().trim();
		
		Link.res = LINK_UNASSIGNED;
		
		// The prefix is cut off for table and mailto links; http, https and ftp keep the full URL,
		// and file links keep theirs as the named file links below do, for openFileLink to cut.
		if (l.startsWith("table:")) {
			Link.res = LINK_TABLE;
			Link.lnk = Link.lnk.trim().substring(6);
		} else if ((l.startsWith("http://")) ||
				(l.startsWith("ftp://")) || 
				(l.startsWith("https://"))) {
			Link.res = LINK_HTTP;
		} else if (l.startsWith("file://")) {
			Link.res = LINK_FILE;
			Link.lnk = Link.lnk.trim();
				
		} else if (l.startsWith("mailto:")) {
			Link.res = LINK_MAIL;
			Link.lnk = Link.lnk.trim().substring(7);
		} else {
			// A null lookup result leaves res as LINK_UNASSIGNED.
			AlLink alink = fmt.getLinkByName0(Link.lnk, false);
			if (alink != null) {
				// An entry whose start and end are both -1 has no place in the text, so it becomes
				// a file link under its own name. Otherwise pos takes the entry's start position.
				if (alink.positionE == alink.positionS && alink.positionS == -1) {
					Link.lnk = alink.name;
					Link.res = LINK_FILE;
				} else {				
					Link.pos = alink.positionS;
					Link.res = LINK_INTERNAL;
				}
			}
		}
	}
}
