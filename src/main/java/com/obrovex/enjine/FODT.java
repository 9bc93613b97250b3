/*
 * Treats an OpenDocument text as an FExtDoc of kind 5: it adds a styles.xml part, prepares each
 * part, and sums their head, data and tail sizes into totalSize, which also sets offset. Reads go
 * to FExtDoc, and no external file is reported as present.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FODT extends FExtDoc {
    public FODT(String firstFileName, AlFiles mF, ArrayList<AlFileList> fL) {
	super(firstFileName, 5, mF, fL);

	// the styles come before the text, which is the parent stream (content.xml)
	AlFiles.OneContent new_el = newContent();
	new_el.fileNameFull = "/styles.xml";
	new_el.kind = 0;
	contentFile.add(new_el);

	totalSize = 0;
	for (int i = 0; i < contentFile.size(); i++) {
	    new_el = contentFile.get(i);
	    prepareContent(new_el, i, 5);

	    totalSize += new_el.headSize + new_el.dataSize + new_el.tailSize;
	}

	offset = totalSize;
    }

    @Override
    final int readBytes(int offset, byte [] result) {
	return super.readBytes(offset, result);
    }

    @Override
    public String externalFileExists(String href) {
	return null;
    }
}
