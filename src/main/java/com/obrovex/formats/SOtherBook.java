/*
 * Gives a minimal record to files in other formats by their extension: a type label that serves as
 * both author and series, with the file name as the title. The scan is always marked ready.
 */
package com.obrovex.formats;

import java.util.ArrayList;

public class SOtherBook extends AlScan {
	@Override
	protected final void parseBody() {
		
	}
	
	public SOtherBook(){
		formatKind = 11;
	}

	/**
	 * Matches the extension of a name the caller has already lower-cased, sets formatKind as a
	 * side effect and returns the label; unmatched names return null and leave formatKind at 11.
	 */
	public final String getOtherFileType(String name) {
	    if (name.endsWith(".txt")) {
	    	formatKind = 4;
	    	return "TXT files";
	    }
	    if (name.endsWith(".html") || name.endsWith(".shtml") || name.endsWith(".htm")) {
	    	formatKind = 6;
	    	return "HTML files";
	    }

	    if (name.endsWith(".odt") || name.endsWith(".doc") || name.endsWith(".sxw") || name.endsWith(".docx") || name.endsWith(".rtf") || name.endsWith(".docm")) {
	    	formatKind = 5;
	    	return "Office files";
	    }
	    if (name.endsWith(".tcr")) {
	    	formatKind = 7;
	    	return "TCR files";
	    }
	    return null;
	}

	@Override 
	public void openFormat(boolean opt) {
		if (book_authors0 == null)
			book_authors0 = new ArrayList<>();

		
		// Lower-casing first lets "BOOK.TXT" match ".txt" and produce "TXT files".
		book_authors0.add(getOtherFileType(file.getFullName().toLowerCase()));
		book_title = file.getLastName02(true);
		
		if (book_series == null)
			book_series = new ArrayList<>();
		// The series is keyed by the same label just added as the first author.
		book_series.add(ScanSeries.addSeries(book_authors0.get(0), 0.0f));
		
    	isReady = true;
	}
	
	

}
