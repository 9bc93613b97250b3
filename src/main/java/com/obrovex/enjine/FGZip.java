/*
 * Reads a gzip file by inflating its deflate stream on demand. isGZIPFile checks the extension and
 * the gzip header, skips the optional header fields, and adds one list entry with the stored name,
 * the size from the trailer and where the compressed data starts. The constructor reads that entry
 * back into dataStart and size. readBytes serves any uncompressed position from a 16384-byte
 * window of inflated output, moving the window forward and restarting from the stream's start for
 * an earlier position. The entry name can also be returned converted with a code page from the
 * preferences.
 */
package com.obrovex.enjine;

import com.obrovex.alr.PrefManager;
import com.obrovex.alr.R;
import com.obrovex.formats.AlCodeConvert;

import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

@SuppressWarnings({ "UnusedDeclaration", "UnusedAssignment" })
public class FGZip extends AlFiles {
	// Created on the first readBytes call; closeFile ends it and clears it.
	Inflater inflater;
	
	// Uncompressed offset of outputBuffer[0]; with outputLength it marks the positions readBytes
	// can copy without inflating.
	int inflatedStart = 0;
	// Offset in the parent of the first compressed byte, just past the gzip header.
	int dataStart = 0;
	int inputLength = 0;
	int outputLength = 0;
	byte[] inputBuffer = new byte[16384];
	byte[] outputBuffer = new byte[16384];
	
	
	public FGZip(String file_name, AlFiles mF, ArrayList<AlFileList> fL) {
	    // A null or empty name falls back to the name isGZIPFile stored, such as "/gzfile".
	    fileName = file_name == null || file_name.isEmpty() ? fL.get(0).fName: file_name;
		parent = mF;
		fileType = 2;
		fileList = fL;
		
		dataStart = fileList.get(0).fPosition;
		size = fileList.get(0).fUSize;
	}
	
	
	// Returns 2, the type the constructor sets, when the extension is allowed and the header is a
	// deflate gzip header, and 0 otherwise; on success it appends the entry to fL.
	static public int isGZIPFile(String firstFileName, AlFiles mF, ArrayList<AlFileList> fL, String ext) {

	    do {
            // A null extension skips this check, so the header alone decides.
            if ( ext == null || ext.equalsIgnoreCase(".gz") || ext.equalsIgnoreCase(".tgz") || ext.equalsIgnoreCase(".gzip") || ext.equalsIgnoreCase(".odt") || ext.equalsIgnoreCase(".fbz")) {}
            else break;

            int sizeF = mF.getSize();
            GZ_HDR gzHdr = new GZ_HDR();

            if (sizeF < 11) break;
            mF.readPosition = 0;
            GZ_HDR.ReadHDR(gzHdr, mF);

            // magic is read as a little-endian word, so the gzip bytes 1F 8B read as 0x8b1f.
            if (gzHdr.magic != 0x8b1f) break;

            // only deflate is supported
            if (gzHdr.method != 8) break;

            // extra field
            if ((gzHdr.flags & 0x4) != 0) {
                // The extra field starts with its own two-byte length, and the data after it is
                // skipped.
                int skiplen = mF.getWord();
                mF.readPosition+=skiplen;
            }

            // original file name
            gzHdr.position = 0;
            if ((gzHdr.flags & 0x8) != 0) {
                // position counts the name characters, up to 256, and is stepped back on the zero
                // byte so the terminator is not part of the name.
                for (int i = 0; i < 256; i++) {
                    gzHdr.buffer[gzHdr.position++] = (char) mF.getUByte();
                    if (gzHdr.buffer[i] == 0) {
                        gzHdr.position--;
                        break;
                    }
                }
            }


            // comment
            if ((gzHdr.flags & 0x10) != 0) {
                for (int i = 0; i < 256; i++) if ((char) mF.getUByte() == 0) break;
            }

            // header crc
            if ((gzHdr.flags & 2) != 0) {
                mF.getWord();
            }

            String name1 = "/gzfile";
            // A stored name gets a leading '/' if it lacks one, e.g. "book.fb2" becomes
            // "/book.fb2".
            if (gzHdr.position > 0)
                if (gzHdr.buffer[0] == '/')
                    name1 = String.copyValueOf(gzHdr.buffer, 0, gzHdr.position);
                else
                    name1 = "/" + String.copyValueOf(gzHdr.buffer, 0, gzHdr.position);

            int posCur = mF.readPosition;

            // the uncompressed size is stored in the last 4 bytes
            mF.readPosition = mF.size - 4;

            // The values passed are the name, the trailer size, the byte count from posCur to the
            // end of the file, that start offset and the method.
            fL.add(AlFileList.addListRec(name1, (int) mF.getDWord(), mF.size - posCur, posCur, gzHdr.method, 0L, 0));

            return 2;
        } while (false);

		return 0;
	}
	
	// Copies from position until 65536 bytes are copied or size is reached, and returns the count;
	// the window persists between calls, so reading forward inflates each chunk once.
	@Override
	final int readBytes(int position, byte[] buffer)
	{
        int count = parent.size;

        // inflating only goes forward, so start over when seeking back
        if (position < inflatedStart) {
            if (inflater != null)
                inflater.reset();
            inflatedStart = 0;
            outputLength = 0;
        }
        if (inflater == null) {
            // Raw mode because the gzip header is already parsed and dataStart points at the bare
            // deflate data.
            inflater = new Inflater(true);
            inflater.reset();
        }
        int outputPos = 0;
        while ((outputPos < 65536) && (position < size)) {
            if ((position >= inflatedStart) && (position < inflatedStart + outputLength)) {
                buffer[outputPos++] = outputBuffer[position - inflatedStart];
                position++;
                continue;
            }
            // The window moves past the bytes just used; e.g. with inflatedStart 0 and
            // outputLength 16384 the next chunk starts at 16384.
            inflatedStart += outputLength;
            try {
                // Input is read from dataStart plus getTotalIn, the first compressed byte not yet
                // consumed.
                if (inflater.needsInput()) {
                    inputLength = inflater.getRemaining();
                    if (inputLength != 0) {
                        int pos = dataStart + inflater.getTotalIn();
                        for (int i = pos; i < count && inputLength < 16384; i++)
                            inputBuffer[inputLength++] = parent.getByte(i);
                    } else {
                        inputLength = parent.getByteBuffer(dataStart + inflater.getTotalIn(), inputBuffer,inputBuffer.length);
                    }
                    inflater.setInput(inputBuffer, 0, inputLength);
                }
                outputLength = inflater.inflate(outputBuffer, 0, 16384);
                // data that ends before its stated size reads on as zeros, as in FZip
                if (outputLength == 0 && (inflater.finished() || inflater.needsDictionary() || inputLength <= 0)) {
                    outputLength = outputBuffer.length;
                    for (int i = 0; i < outputLength; i++) outputBuffer[i] = 0;
                }
            }
            catch (DataFormatException e) {
                // Corrupt data is handled the same way, so the rest reads as zeros instead of
                // raising an error.
                outputLength = outputBuffer.length;
                for (int i = 0; i < outputLength; i++) outputBuffer[i] = 0;
            }
        }
        return outputPos;
	}	

	
    @Override
    public void closeFile() {
    	super.closeFile();
    	
        if (inflater != null) {
        	// end releases the inflater's native memory; the null lets the next readBytes build a
        	// new one.
        	inflater.end();
        	inflater = null;
        }
    }

    private int cpForFile = 0;

    // Code page from the preferences, or 866 when the stored value is zero or negative.
    private int autoDetectCP() {
        int cp = PrefManager.getInt(R.string.pref_auto_cp_val);
        if (cp <= 0) cp = 866;
        return cp;
    }

    // Cached encoded name, kept until resetArchiveName.
    private String encodeLastName  = null;

    @Override
    public String getLastName02(boolean encode) {
        int pos = fileName.lastIndexOf('/');
        if (pos == -1)
            pos = 0;
        if (!encode) {
            return fileName.substring(pos+1, fileName.length());
        }
        else {
            if (encodeLastName == null) {
                if (cpForFile <= 0)
                    cpForFile = autoDetectCP();

                String name = fileName.substring(pos+1, fileName.length());
                StringBuilder out1 = new StringBuilder();
                AlCodeConvert.string2Wide(name, out1, cpForFile);
                encodeLastName = out1.toString();

            }
            return encodeLastName;
        }
     }

    @Override
    public void resetArchiveName() {
        // Clearing both makes the next encoded request read the preference again.
        encodeLastName = null;
        cpForFile = 0;
    }

}
