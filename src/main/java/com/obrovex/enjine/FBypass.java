/*
 * Serves the bytes of a plain file on disk through a RandomAccessFile, and resolves images or
 * other files it refers to as further disk files. resetNewFile opens the file, records its size
 * and modification time, and puts the file itself at index 0 of fileList. readBytes then seeks and
 * reads from that file. getExternalImage appends image files it finds to fileList so that
 * fillExtermalFile can later load them by index. closeFile and finalize both release the
 * RandomAccessFile.
 */
package com.obrovex.enjine;

import android.net.Uri;
import android.util.Log;

import com.obrovex.alr.AlApp;
import com.obrovex.formats.AlImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class FBypass extends AlFiles {

	private RandomAccessFile raf;

    public FBypass(String filename, AlFiles manager) {
        super();

        setLoadTime(true);

        resetNewFile(filename, manager, null);
    }

    @Override
    final int readBytes(int position, byte[] buf) {
        // On any read failure the buffer is zero-filled and its full length is returned, so
        // callers carry on with blank data instead of getting an exception.
        try {
            raf.seek(position);
            return raf.read(buf);
        } catch (Exception e) {
            reportError("error read file " + fileName + " " + position);
    	    Log.e("Native file", "error read file " + position + "/" + size, e);
            Log.d(this.state + " read_error", AlApp.shtampTime());
            for (int i = 0; i < buf.length; ++i)
                buf[i] = 0;
            return buf.length;
        }
    }

    @Override
    public String externalFileExists(String filename) {

        String fe = getRealExternalFileName(fileName, filename);

        // A null from the name resolver is passed on as not found.
        if (fe == null)
            return null;

        File f = new File(fe);
        return f.exists() && f.canRead() ? fe : null;
    }

    @Override
    public boolean fillExtermalFile(int position, byte[] buf) {
        // Index 0 is the main file set up by resetNewFile, so only appended entries are loaded,
        // and a file longer than buf is refused.
        if (position > 0 && position < fileList.size()) {
            File h = new File(fileList.get(position).fName);
            try {
                if (h.exists() && h.isFile() && h.canRead() &&
                    h.length() <= buf.length) {

                    try (FileInputStream fis = new FileInputStream(h)) {
                        fis.read(buf);
                    }

                    return true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public void closeFile() {
        super.closeFile();
        finalize();
    }

    @Override
    protected void finalize() {
        try {
            if (raf != null)
        	    raf.close();
        } catch (IOException e) {
        }
        // Setting raf to null lets a later close or reset skip the close call.
        raf = null;
    }

    @Override
    public boolean getExternalImage(AlImage img) {
        String fe = getRealExternalFileName(fileName, img.name);

        // The list is checked first, matching the raw or URI-decoded name without regard to case.
        for (int i = 0; i < fileList.size(); ++i) {
            if (fileList.get(i).fName.equalsIgnoreCase(fe) ||
                fileList.get(i).fName.equalsIgnoreCase(Uri.decode(fe))) {
                img.iType = 0x2ff;
                // positionS is the fileList index, the value fillExtermalFile takes, and positionE
                // is the entry's uncompressed size.
                img.positionS = i;
                img.positionE = fileList.get(i).fUSize;
                return true;
            }
        }

        try {
            File h = new File(fe);
            if (h.exists() && h.isFile() && h.canRead() && h.length() > 0) {
                // A readable, non-empty file that is not yet listed is appended with equal
                // compressed and uncompressed sizes, so its index is the new last one.
                fileList.add(AlFileList.addListRec(fe, (int)h.length(), (int)h.length(), 0, 0, 0, 0));
                img.iType = 0x2ff;
                img.positionS = fileList.size() - 1;
                img.positionE = (int)h.length();
                return true;
            } else {
                // retry with the URI-decoded name
                fe = Uri.decode(fe);
                if (fe != null) {
                    h = new File(fe);
                    if (h.exists() && h.isFile() && h.canRead() && h.length() > 0) {
                        fileList.add(AlFileList.addListRec(fe, (int)h.length(), (int)h.length(), 0, 0, 0, 0));
                        img.iType = 0x2ff;
                        img.positionS = fileList.size() - 1;
                        img.positionE = (int)h.length();
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void resetNewFile(String filename, AlFiles manager, ArrayList<AlFileList> preload) {
        readOffset = 0;
        startPositions[1] = 0;
        startPositions[0] = 0;
        endPositions[1] = 0;
        endPositions[0] = 0;

        try {
            // Closes any file opened by an earlier reset before the new one is opened.
            if (raf != null)
                raf.close();
        } catch (IOException e) {
        }
        raf = null;

        parent = manager;

        fileName = filename; 
        File h = new File(fileName);
        // A missing or unreadable file leaves raf null and size 0, but state is still set to 1.
        if (h.exists() && h.canRead() && h.isFile()) {
            size = (int) h.length();
	        fileTime = h.lastModified();

            try {
                raf = new RandomAccessFile(fileName, "r");
            } catch (Exception e) {
				reportError("error create file " + fileName);
                e.printStackTrace();
            }
        } else {
            size = 0;
            fileTime = 0;
            reportError("error open file " + fileName);
        }

        if (fileList == null)
            fileList = new ArrayList<AlFileList>();
        else fileList.clear();
    
        // After the clear above, entry 0 holds the main file with equal compressed and
        // uncompressed sizes.
        fileList.add(AlFileList.addListRec(fileName, size, size, 0, 0, 0, 0));
		state = 1;
    }
}
