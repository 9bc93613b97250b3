package com.obrovex.enjine;

import java.util.ArrayList;

public class FODT extends FExtDoc {
    public FODT(String firstFileName, AlFiles mF, ArrayList<AlFileList> fL) {
        super(firstFileName, 5, mF, fL);

        AlFiles.OneContent oc = newContent();
        oc.fileNameFull = "/styles.xml";
        oc.startPosition = 0;
        contentFile.add(oc);

        size = 0;
        for (int i = 0; i < contentFile.size(); i++) {
            oc = contentFile.get(i);
            prepareContent(oc, i, 5);
            size += (oc.prefixSize + oc.fileSize + oc.suffixSize);
        }

        offset = size;

        oc = newContent();
        oc.fileNameFull = "/content.xml";
        oc.fileNum = getAddonFileNum(oc.fileNameFull);
        oc.fileSize = getAddonFileSize(oc.fileNum);
        oc.startPosition = 0;
        contentFile.add(oc);
        size += parentFile.size;
    }
	
	@Override
	final int readBytes(int position, byte[] buffer) {

        return super.readBytes(position, buffer);
	}	

    @Override
    public String externalFileExists(String fName) {
        return null;
    }

}
