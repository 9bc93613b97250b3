/*
 * Gives a book this code cannot decode a readable body: type 11, a default name, and a fixed
 * warning text whose length is its size. readBytes writes that text at the start of the buffer and
 * returns its length.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FPDBUnk extends AlFiles {
    private static final String STR_DATA = "Unsupported book format! Most likely it is Mobipocket Encryption file.\r\n";

    public FPDBUnk(String file_name, AlFiles mF, ArrayList<AlFileList> fL) {
        parent = mF;
        fileType = 11;
        fileList = fL;
        fileName = defaultFileName();
        size = STR_DATA.length();
    }

    @Override
    final int readBytes(int position, byte[] buffer) {
        int i;
        for (i = 0; i < size; i++) {
            buffer[i] = (byte) STR_DATA.charAt(i);
        }
       return size;
    }

    @Override
    public String externalFileExists(String fName) {
        return null;
    }

}
