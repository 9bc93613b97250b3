/*
 * Runs the HTML tag parser over a file and, instead of building text, passes characters and
 * selected tags to an UAddonHandler as start and end events. The open mode chooses which tags are
 * passed on: one set of hash codes for an EPUB contents file, or the UL, LI, OBJECT and PARAM tags
 * for a CHM contents file. externPrepareTAG returns true for every tag whatever the mode.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

public class UAddonFile extends UHTML_PARS {
	public final static int OPEN_EPUB_TOC		  		= 1;
	public final static int OPEN_CHM_TOC		  		= 2;
	

	private UAddonHandler handler = null;
	private int open_mode = 0;

	public UAddonFile(AlFiles _file, UAddonHandler _handler) {
		super(_file);
		handler = _handler;
	}
	
	@Override 
	protected final void addChar(char value, boolean parspace) {
		// Every character the parser emits goes to the handler, and none is stored here.
		handler.characters(value);
	}
	
	@Override 
	public boolean externPrepareTAG(int code) {
	    if (open_mode == OPEN_EPUB_TOC) {
	    	switch (code) {
	    		case -1052555943:
	    		case 108899:
	    		case 3556653:
	    		case 951530617:
	    		case 2105086897:
	    		case 2109205069:
	    			// slashSeen marks a closing tag, which becomes endElement; any other tag
	    			// becomes startElement with its parsed attributes.
	    			if (slashSeen)
	    				handler.endElement(code);
	    			else
	    				handler.startElement(code, attributes, attrCount);
	    			return true;
	    	}
	    }

	    // the lists and sitemap objects of a CHM contents file
	    if (open_mode == OPEN_CHM_TOC) {
	    	switch (code) {
	    		case TAG_UL:
	    		case TAG_LI:
	    		case TAG_OBJECT:
	    		case TAG_PARAM:
	    			if (slashSeen)
	    				handler.endElement(code);
	    			else
	    				handler.startElement(code, attributes, attrCount);
	    			return true;
	    	}
	    }
	    
	    return true;
	}
	
	@Override
	public void openFormat(int codeP, int opt) {

		linksEnabled = true;
		// Any option other than the two OPEN_ constants forwards characters but no tags.
		open_mode = opt;
		
		textLength = 0;
		
		autoCodePage = codeP == -1;
		readPos = 0;
		// The code page given; with -1 the one found (byte order mark, UTF-8), else the default setting.
		codePage = codeP == -1 ? detectEncoding() : codeP;
		setCodePage(codePage, false, -1);

		parIndex = 0;

		extraFlagOne = false;
		
		// Parses the whole file in a single pass, from readPos to its size, while link handling is
		// enabled.
		handleTag(readPos, bookFile.getSize());

		linksEnabled = false;
	}	
}
