/*
 * Reads a MOBI book's metadata and cover from its FMOBI file object instead of parsing body text,
 * since parseBody is empty. openFormat copies the title, authors, genres, language, year and
 * description. It marks the scan ready when at least one of the authors, title, description, cover
 * or language is present. When images are requested, it also registers the cover image and fills
 * its stream.
 */
package com.obrovex.formats;

import com.obrovex.enjine.FMOBI;

public class SMOBI extends AlScan {
	@Override
	protected final void parseBody() {
	}
	
	/**
	 * Deletes each occurrence of tag and inserts repl where it was, except at offset 0, where the
	 * tag is only removed; the search restarts from the start after every edit.
	 */
	private void replaceTag(String tag, String repl, StringBuilder text) {
		for(;;) {
			int idx = text.indexOf(tag);
			
			if (idx == -1) {
				break;
			} else {
				text.delete(idx, idx+tag.length());
				if (idx != 0 && repl != null)
					text.insert(idx, repl);
			}
		}
	}
	
	public SMOBI() {
		formatKind = 3;
	}
	@Override
	public void openFormat(boolean opt) {
		bytePos = 0;
		loadImages = opt;

		codePage = ((FMOBI)(file)).getCodePage();
		setCodePage(codePage);

		book_authors0 = ((FMOBI)(file)).getAuthors();
		book_genres0 = ((FMOBI)(file)).getGanre();
		book_lang = ((FMOBI)(file)).getLang();
		book_year = ((FMOBI)(file)).getYear();
		book_title = ((FMOBI)(file)).getTitle();
		
		book_annotation = ((FMOBI)(file)).getDescription();
		if (book_annotation != null) {
			// The annotation is taken to span from offset 1 to 1 plus its length, so a
			// 40-character description gives 1 and 41.
			book_annotation_start = 1;
			book_annotation_stop = 1 + book_annotation.length();
		}
		
		int i = ((FMOBI)(file)).getCover(); 
		// -1 from getCover means no cover; any other index becomes the cover name as a decimal
		// string.
		if (i != -1)
			book_cover = Integer.toString(i);
		
		// Genres and year are not counted, so a file that has only those is not ready.
		isReady = (book_authors0 != null) || (book_title != null) || (book_annotation != null) || (book_cover != null) || (book_lang != null);
		
		if (opt && book_cover != null) {
			image_cover = AlImage.addImage(book_cover, 0, 0, 0xff00);
			
			if (file.getExternalImage(image_cover)) {
		        MEMOInputStream is = new MEMOInputStream(this,image_cover.positionS,	image_cover.positionE);

				// The cover stream is filled only when the image was found in the file and accepts
				// a stream.
				if (((image_cover.isAcceptedStream(true)))) {
					image_cover.fillStream(is);
				}
			}
		}

	}

}
