/*
 * Registers a tar file with type 7 and the given name, parent and list. isTARFile returns 0 for
 * every input, readBytes supplies no bytes, and no external file is reported as present.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FTar extends AlFiles {
	public FTar(String file_name, AlFiles mF, ArrayList<AlFileList> fL) {
	    fileName = file_name;
		parent = mF;
		fileType = 7;
		fileList = fL;
	}

	
	static public int isTARFile(String firstFileName, AlFiles mF, ArrayList<AlFileList> fL, String ext) {

	    do {
            if (ext == null || ext.equalsIgnoreCase(".tar") || ext.equalsIgnoreCase(".tgz")) {}
            else break;
        } while (false);
		return 0;
	}

    @Override
    final int readBytes(int position, byte[] buffer) {

		return 0;
	}

    @Override
    public String externalFileExists(String fName) {
        return null;
    }

}
