/*
 * Decodes a TCR book, where each byte of the compressed text expands to the string that a
 * 256-entry table at the start of the file gives for it. The constructor reads that table after
 * the 9-byte signature, then scans the data in 65536-byte blocks, recording each block's file
 * offset, its start in the expanded text and its expanded length, which add up to size. readBytes
 * finds the block holding a position and expands from there into the buffer.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FTCR extends AlFiles {
	private final ArrayList<OneRec> TCRRec = new ArrayList<OneRec>() ;

	private final byte [] parser_inBuff = new byte [65536];	

	/**
	 * Expanded length and text for each byte code; a code whose entry was never read maps to the
	 * empty string.
	 */
	int[] byteLengths = new int[256];
    String[] byteStrings = new String[256];
	
	/**
	 * One block of compressed data: where it sits in the parent, where its expansion starts, and
	 * how long that expansion is.
	 */
	private final class OneRec {
		int fileOffset;
		int startOffset;
		int size;
	};

	private OneRec addRec(int offs, int sOffs, int sz) {
		OneRec nr = new OneRec();

		nr.fileOffset = offs;
		nr.startOffset = sOffs;
		nr.size = sz;

		return nr;
	}

	
	public FTCR(String file_name, AlFiles mF, ArrayList<AlFileList> fL) {
	    parent = mF;
	    fileType = 8;
	    fileList = fL;

	    int sizeF = parent.getSize();

	    // the translation table follows the 9-byte signature
	    int cShift = 9;

	    StringBuilder s = new StringBuilder();
	    for (int i = 0; i <= 255; i++) {
	        if (cShift >= sizeF) break;
	        // Each table entry is a length byte followed by that many characters; reading stops
	        // early at the end of the file.
	        int tableLen = parent.getUByte(cShift++);
            s.setLength(0);
	        for (int j = 0; j < tableLen && cShift < sizeF; j++)
	            s.append((char) parent.getUByte(cShift++));
	        byteStrings[i] = s.toString();
	        byteLengths[i] = s.length();
	    }
	    for (int i = 0; i <= 255; i++) {
	        if (byteStrings[i] == null) {
	            byteStrings[i] = "";
	            byteLengths[i] = 0;
	        }
	    }

	    TCRRec.clear();

	    size = 0;
	    int fposRead = cShift;
	    int br;
	    int len;
	    while ((br = parent.getByteBuffer(fposRead, parser_inBuff, parser_inBuff.length)) != 0) {

	        len = 0;
	        for (int i = 0; i < br; i++) {
	            // A block's expanded length is the sum of its codes' entry lengths, e.g. codes
	            // with entries of 3 and 1 characters give 4.
	            len += byteLengths[parser_inBuff[i] & 0xff];
	        }

	        TCRRec.add(addRec(fposRead, size, len));

	        size +=len;
	        fposRead +=br;
	    }
	    fileName = defaultFileName();
	   }

	
	/**
	 * Returns 8, the type the constructor sets, when the extension is .tcr or null, the file has
	 * at least 256 bytes and its first nine bytes match the fixed signature; otherwise 0.
	 */
	static public int isTCRFile(String firstFileName, AlFiles mF, ArrayList<AlFileList> fL, String ext) {

	    do {
            if (ext == null || ext.equalsIgnoreCase(".tcr")) {}
            else break;

            int sizeF = mF.getSize();
            if (sizeF < 256) break;

            mF.readPosition = 0;

            long val = mF.getDWord();

            if (val != 0x2D382121L) break;

            val = mF.getDWord();

            if (val != 0x21746942L) break;

            val = mF.getUByte();

            if (val != 0x21) break;

            return 8;
        } while (false);
		return 0;
	}

    @Override
    final int readBytes(int position, byte[] buffer) {

	    int buflen = buffer.length;
	    int bufpos = 0;
	    // stays past the last record when no record holds the position
	    int fPos = TCRRec.size(), br;
	    int len;
	    // Here size is the record count, hiding the field that holds the expanded length.
	    int size = TCRRec.size();

	    for (int i = 0; i < size; i++) {
	        OneRec r = TCRRec.get(i);
	        if ((r.startOffset <= position) && (r.startOffset + r.size > position)) {
	            fPos = i;
	            break;
            }
	    }

	    for (int i = fPos; i < size; i++) {
	        OneRec r = TCRRec.get(i);
	        br = parent.getByteBuffer(r.fileOffset, parser_inBuff, parser_inBuff.length);

	        int fposRead = r.startOffset;

	        for (int j = 0; j < br; j++) {
	            len = byteLengths[parser_inBuff[j] & 0xff];
                for (int k = 0; k < len; k++) {
                    // Characters before position are skipped; e.g. with a block starting at 8 and
                    // position 10, a first code expanding to three characters yields only its
                    // third.
                    if (fposRead + k >= position) {
                        // Table characters came from single unsigned bytes, so the cast back to
                        // byte keeps their value.
                        buffer[bufpos++] = (byte) byteStrings[parser_inBuff[j] & 0xff].charAt(k);
                        if (bufpos >= buflen)
                            return bufpos;
                    }
                }
                fposRead += len;
            }

        }

		return bufpos;
	}

    @Override
    public String externalFileExists(String fName) {
        return null;
    }

}
