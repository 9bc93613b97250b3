/*
 * Places its own prepared contents ahead of a parent stream. Positions below offset are served
 * from contentFile: head bytes, entry data read through the parent FZip, then tail bytes. Higher
 * positions go to the parent, shifted down by offset. Subclasses fill contentFile and set offset
 * to the total size of those contents, and names, lookups and images are delegated to the parent
 * or its parent.
 */
package com.obrovex.enjine;

import com.obrovex.formats.AlImage;

import java.util.ArrayList;

public class FExtDoc extends AlFiles {
    /**
     * Byte length of the own contents and start of the parent stream; while it is 0, every read
     * goes straight to the parent.
     */
    protected int offset = 0;
    
    /**
     * Takes an open stamp from the parent; contentFile and offset are left for the subclass to
     * fill.
     */
    public FExtDoc(String name, int type, AlFiles parent, ArrayList<AlFileList> fl) {
	this.parent = parent;
	fileType = type;
	fileList = fl;

	fileStamp = this.parent.openStamp();
    }

    // Positions below offset come from the own contents, the rest from the parent stream
    @Override
    int readBytes(int offset, byte [] result) {
        // Example: with offset 300, a read at 320 becomes parent.readBytes(20, result).
        if (offset >= this.offset) {
            return parent.readBytes(offset - this.offset, result);
        }
        
        int retValue = 0;
        int needSize = result.length;
        int currentSize = 0;
        int maxFile = contentFile.size();

        for (int i = 0; i < maxFile; ++i) {
            AlFiles.OneContent new_el = contentFile.get(i);
            int x = offset + retValue;

            if (x >= currentSize && x < currentSize + new_el.headSize) {
                for (int j = x - currentSize; j < new_el.headSize; ++j) {
                    result[retValue++] = new_el.headBytes[j];
                    if (retValue >= needSize)
                        return retValue;
                }
            }

            currentSize += new_el.headSize;
            // Images (kind 1) contribute no data bytes, so the data region is skipped for them.
            if (new_el.kind != 1) {
                x = offset + retValue;
                if (x >= currentSize && x < currentSize + new_el.dataSize) {
                    int toX = Math.min(needSize - retValue, currentSize + new_el.dataSize - offset - retValue);
                    toX = ((FZip) parent).readEntryBytes(new_el.fileNum, x - currentSize, result, retValue, toX);
                    retValue += toX;
                    if (retValue >= needSize)
                        return retValue;
                }
            }

            if (new_el.kind != 1) 
                currentSize += new_el.dataSize;

            x = offset + retValue;

            if (x >= currentSize && x < currentSize + new_el.tailSize) {
                for (int j = x - currentSize; j < new_el.tailSize; ++j) {
                    result[retValue++] = new_el.tailBytes[j];
                    if (retValue >= needSize)
                        return retValue;
                }
            }
            currentSize += new_el.tailSize;
        }

        // A read that starts below offset and runs past it stops at the end of the own contents
        // and returns fewer bytes than result.length; a read at offset or beyond continues from
        // the parent.
        return retValue;
    }

    @Override
    public boolean fillExtermalFile(int type, byte[] bytes) {
	return parent.fillExtermalFile(type, bytes);
    }

    @Override
    public String externalFileExists(String href) {
	return null;
    }
    
    @Override
    public boolean getExternalImage(AlImage img) {
	return parent.getExternalImage(img);
    }

    @Override
    public int getAddonFileNum(String childFile) {
	return parent.getAddonFileNum(childFile);
    }
    @Override
    public int getAddonFileSize(int childFile) {
	return parent.getAddonFileSize(childFile);
    }

    // the own parts, then the parent stream
    @Override
    public int getSize() {
	return offset + parent.getSize();
    }

    // The book is the file that holds the parts (parent.getParent()), not the entry read first.
    @Override
    public String getFullName() {
	return parent.getParent().getFullName();
    }

    @Override
    public String getPublicFullName() {
	return parent.getParent().getPublicFullName();
    }

    @Override
    public String getLastName02(boolean encode) {
	return parent.getParent().getLastName02(encode);
    }

    @Override
    public void resetArchiveName() {
	parent.getParent().resetArchiveName();
    }
}
