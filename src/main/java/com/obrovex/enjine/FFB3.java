/*
 * Builds the prefix for an FB3 package: fixed package parts are added as text contents in a set
 * order and prepared with type 17. Their summed size becomes offset, so FExtDoc.readBytes serves
 * them ahead of the parent stream.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FFB3 extends FExtDoc {
    public FFB3(String name, AlFiles parent, ArrayList<AlFileList> fl, boolean onlyRels) {
	super(name, 17, parent, fl);
	
	AlFiles.OneContent new_el = newContent();
	new_el.fileNameFull = "/_rels/.rels";
	new_el.kind = 0;
	contentFile.add(new_el);

	// onlyRels leaves out the body relations and the body, so three parts remain.
	if (!onlyRels) {
	    new_el = newContent();
	    new_el.fileNameFull = "/fb3/_rels/body.xml.rels";
	    new_el.kind = 0;
	    contentFile.add(new_el);
	}

	new_el = newContent();
	new_el.fileNameFull = "/fb3/description.xml";
	new_el.kind = 0;
	contentFile.add(new_el);

	new_el = newContent();
	new_el.fileNameFull = "/fb3/meta/core.xml";
	new_el.kind = 0;
	contentFile.add(new_el);

	if (!onlyRels) {
	    new_el = newContent();
	    new_el.fileNameFull = "/fb3/body.xml";
	    new_el.kind = 0;
	    contentFile.add(new_el);
	}
	
	totalSize = 0;
	for (int i = 0; i < contentFile.size(); i++) {
	    new_el = contentFile.get(i);
	    prepareContent(new_el, i, 17);

	    // Every part here is kind 0, so data size counts for each part.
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
