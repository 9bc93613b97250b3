/*
 * Reads ZIP-based archives from a parent AlFiles source and serves their entries as uncompressed
 * bytes. The static isZIPFile locates the end-of-central-directory record, walks the central
 * directory and fills infoList with one AlFileList per stored or deflated entry, its offset moved
 * past the local header so it points at the data. resetNewFile binds an instance to that list and
 * selects one entry, whose method, data offset and size readBytes then uses to inflate it
 * sequentially through the shared inflater and cacheBuffer. Other entries are found by name and
 * read whole or in part with their own short-lived Inflater.
 */
package com.obrovex.enjine;

import android.net.Uri;
import android.text.format.Time;

import com.obrovex.alr.AlReader3GridOpenFile;
import com.obrovex.alr.PrefManager;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlImage;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class FZip extends AlFiles {

	/**
	 * Created lazily by readBytes and kept between calls so sequential reads continue one
	 * raw-deflate stream; closeFile and resetNewFile end it and set it to null.
	 */
	Inflater inflater;

	/**
	 * Index in fileList of the selected entry, set only when setRealFileName finds a matching
	 * name.
	 */
	int fileIndex = -1;
	
	/**
	 * Copied from the selected entry by setRealFileName; dataStart is the entry's data offset in
	 * parent.
	 */
	int compressMethod = 0;
	int dataStart = 0;
	
	/**
	 * Uncompressed offset of cacheBuffer's first byte; cacheStart + cacheLength always equals the
	 * bytes inflated so far, so readBytes can tell whether a position is already cached.
	 */
	int cacheStart = 0;
	/**
	 * Number of valid compressed bytes last handed to the inflater from inputBuffer.
	 */
	int inputLength = 0;
	int cacheLength = 0;

	/**
	 * inputBuffer holds the compressed chunk being fed in; cacheBuffer holds the latest inflated
	 * chunk.
	 */
	final byte inputBuffer []= new byte[16 * 1024];
	final byte cacheBuffer []= new byte[16 * 1024];

	/**
	 * Index of the entry whose full uncompressed data sits in cashfile_data, or -1 when none is
	 * cached.
	 */
	private int cashfile_num = -1;
	private byte[] cashfile_data = null;

	public FZip(String fName, AlFiles mFile, ArrayList<AlFileList> infoList) {
		resetNewFile(fName, mFile, infoList);
	}

	/**
	 * Reads the preferred code page; any value of zero or below falls back to 866.
	 */
	static public int autoDetectCP() {
		int cp = PrefManager.getInt(2131624587);
		if (cp <= 0)
			cp = 866;
		
		return cp;
	}
	
	/**
	 * Returns 0 when the extension is not one of the listed ones, no "PK" starts within the first
	 * 16 bytes, the file is under 16 bytes, no end record is found or no entry gets listed;
	 * otherwise 3, or a more specific code when the marker entry for the given extension is
	 * present. A null oldFExt skips the extension test and every marker test.
	 */
	static public int isZIPFile(String fFileName, AlFiles mFile, ArrayList<AlFileList> infoList, String oldFExt) {
		final Time mt = new Time(Time.getCurrentTimezone());
		boolean zipF = false;
		int result = 3;
	    int ldx = 0;

	    if (oldFExt != null) {
	    	if (!oldFExt.equalsIgnoreCase(".zip") && !oldFExt.equalsIgnoreCase(".epub") &
	    			!oldFExt.equalsIgnoreCase(".docx") &&
	    			!oldFExt.equalsIgnoreCase(".doc") &&
	    			!oldFExt.equalsIgnoreCase(".sxw") && !oldFExt.equalsIgnoreCase(".odt") &&
	    			!oldFExt.equalsIgnoreCase(".fb2")&&
	    			!oldFExt.equalsIgnoreCase(".fb3")&&	!oldFExt.equalsIgnoreCase(".fbz"))

	    		return 0;
	    }
	    
		boolean rr = false;
	    ldx = 0;

		// Accepts a "PK" at any offset 0 to 15, so a few leading bytes before the archive are
		// tolerated.
		while (ldx < 16) {
		  if ((mFile.getByte(ldx) == 'P') && (mFile.getByte(ldx + 1) == 'K'))  {
			  rr = true;
			  break;
		  }		
		  rr = false;
		  ldx++;
		}

		if (!rr)
			return 0; 	      
	    
		int cSize,cNum;
		ZIP_LCD lcd = new ZIP_LCD();
		ZIP_LZH lzh = new ZIP_LZH();
	    int foundPosition = 0;
	    int tmpFilePosition;
	    int tmp;
	    
	    if (mFile.getSize() < 16)
	    	return 0;
	    
	    // The end record can be followed by a comment of up to 0xffff bytes, so only the last
	    // 0xffff + 16 bytes are searched; for a 100000-byte file the backward scan runs from 99984
	    // down to just above 34449.
	    cSize = Math.min(0xffff + 16,mFile.getSize());
	    cNum = mFile.getSize();

	    // lower bound of the search for the end of central directory record
	    cSize = cNum - cSize;
	    
	    // Starting 16 bytes before the end keeps the four offset bytes read at cNum + 16 inside
	    // the file.
	    cNum -= 16;
	    
        while (true) {

            if (cNum <= cSize)  
            	break;
                
            if (mFile.getByte(cNum) == 'P' &&
                mFile.getByte(cNum + 1) == 'K' &&
                mFile.getByte(cNum + 2) == 5 &&
                mFile.getByte(cNum + 3) == 6) {
                
                foundPosition = cNum;
                // The central directory ends where the end record starts, so this position becomes
                // the upper bound of the walk below.
                cSize = cNum;

                // Offset of the central directory, a 32-bit little-endian value 16 bytes into the
                // end record.
                tmp = mFile.getUByte(cNum + 16);
                tmp |= mFile.getUByte(cNum + 16 + 1) << 8;
                tmp |= mFile.getUByte(cNum + 16 + 2) << 16;
                tmp |= mFile.getUByte(cNum + 16 + 3) << 24;

                mFile.readPosition = tmp;

                break;
            }

            cNum--;
        }

		
		if (foundPosition == 0) 		
			return 0;

	    ldx = 0;
		while (mFile.readPosition < cSize) {
			ZIP_LCD.ReadLCD(lcd, mFile);
			// A non-central-header signature or an empty name ends the walk and returns result at
			// once, without the ldx check at the end.
			if (lcd.signature != 0x02014B50) return result;
	      
			if (lcd.nameLength == 0) return result;
	      
			// Only stored (0) and deflated (8) entries with nonzero sizes are listed; others,
			// including zero-size entries, just have their name, extra and comment bytes skipped
			// to reach the next header.
			zipF = (lcd.compression == 8) || (lcd.compression == 0);
	      
			if (!zipF || (lcd.compressedSize == 0) || (lcd.uncompressedSize == 0)) 
			for (tmp = 0; tmp < (lcd.nameLength + lcd.extraLength + lcd.commentLength); tmp++) mFile.getUByte();
			else {
	        	
				ZIP_LCD.ReadBuffer(lcd, mFile, lcd.nameLength);
				// Backslashes become slashes, trailing zero bytes are trimmed while at least one
				// character remains, and a leading slash is added, so "word\document.xml" is
				// stored as "/word/document.xml".
				for  (int jj = 0; jj < lcd.nameLength; jj++) {
					if (lcd.buffer[jj] == '\\') lcd.buffer[jj] = '/';
				}
				while (lcd.nameLength > 1) {
					if (lcd.buffer[lcd.nameLength - 1] != 0) break;
					lcd.nameLength--;
				}
	        
				lcd.name = (lcd.buffer[0] == '/')?String.copyValueOf(lcd.buffer, 0, lcd.nameLength):"/" + String.copyValueOf(lcd.buffer, 0, lcd.nameLength);
	        
				if (oldFExt != null && (oldFExt.equalsIgnoreCase(".odt") || oldFExt.equalsIgnoreCase(".sxw"))) 
					if (lcd.name.equalsIgnoreCase("/content.xml")) result =  5;

				if (oldFExt != null && oldFExt.equalsIgnoreCase(".docx")) 
					if (lcd.name.equalsIgnoreCase("/word/document.xml")) result =  4;

				
				if (oldFExt != null && oldFExt.equalsIgnoreCase(".epub"))
					if (lcd.name.equalsIgnoreCase("/META-INF/container.xml")) result =  6;

				if (oldFExt != null && (oldFExt.equalsIgnoreCase(".fb3")|| oldFExt.equalsIgnoreCase(".zip"))) 
					if (lcd.name.equalsIgnoreCase("/fb3/body.xml")) result =  17;
				
				
				// sizes stored in the extra field
				if (lcd.compressedSize == -1 && lcd.uncompressedSize == -1 && lcd.extraLength >= 20) {
					ZIP_LCD.ReadBuffer(lcd, mFile, lcd.extraLength);
					// Sizes from the extra field are used only when both are positive and the
					// compressed size does not exceed the uncompressed one.
					if (lcd.extCompressedSize > 0 && lcd.extUncompressedSize > 0 && lcd.extCompressedSize <= lcd.extUncompressedSize) {
						lcd.compressedSize = lcd.extCompressedSize;
						lcd.uncompressedSize = lcd.extUncompressedSize;
						
					}
				}
				
	       
				// The general-purpose flags end up in fFlag; getLastName02 and getPublicFullName
				// test bit 11 there.
				char attr = lcd.flags;
				
				ldx++;
	        	
	  			// The local header's name and extra lengths can differ from the central copies, so
	  			// the data start is taken from the local header itself and the central-directory
	  			// position is then restored.
	  			tmpFilePosition = mFile.readPosition;
	  			mFile.readPosition = (int) lcd.offset;
	  			ZIP_LZH.ReadLZH(lzh, mFile);
	  			mFile.readPosition += lzh.extraLength + lzh.nameLength;
	  			
	  			lcd.offset = mFile.readPosition;
	        	 
	  			mFile.readPosition = tmpFilePosition;
	
				// Decodes the DOS date: day from bits 0-4, month from bits 5-8 minus one because
				// Time months start at zero, year from bits 9-15 plus 1980; the DOS time-of-day
				// field is not used.
				mt.set((lcd.fileDate & 0x001f), ((lcd.fileDate & 0x01e0) >>> 5) - 1, ((lcd.fileDate & 0xfe00) >>> 9) + 1980);
				mt.toMillis(true);
				java.sql.Time.UTC(2011, 11, 11, 0, 0, 0);
	  			  		 
				AlFileList lnode = AlFileList.addListRec(lcd.name, (int) lcd.uncompressedSize, (int) lcd.compressedSize, (int) lcd.offset, lcd.compression, mt.toMillis(false), attr);
	  			  
				infoList.add(lnode);
	        
				// Skips the remaining extra and comment bytes so readPosition lands on the next
				// central header.
				for (int cc = 0; cc < (lcd.extraLength + lcd.commentLength); cc++) mFile.getUByte();
		    }
	  	
		}
		return ldx <= 0 ? 0: result;
	}

	/**
	 * Copies size uncompressed bytes of entry fileNum, starting at pos, into out at outOffset, and
	 * returns size on every path, including a bad index or a clipped copy. Stored entries are read
	 * straight from parent; deflated entries over 32K are inflated whole once and kept in
	 * cashfile_data, smaller ones are inflated from their start on each call.
	 */
	protected final int readEntryBytes(int fileNum, int pos, byte[] out, int outOffset, int size) {
		if (fileNum < 0 || fileNum >= fileList.size())
			return size;
		
		
		AlFileList entity = fileList.get(fileNum);
		int method = entity.fCompress;

		/**
		 * way TStored
		 */
		if (method != Deflater.DEFLATED) {
			for (int i = 0; i < size && outOffset + i < out.length; i++) {
				out[outOffset + i] = parent.getByte(entity.fPosition + pos + i);				
			}
			return size;
		}
		
		
		if (entity.fUSize > 32 * 1024) {
			if (cashfile_num == fileNum && cashfile_data != null) {
				System.arraycopy(cashfile_data, pos, out, outOffset, copyLength(entity.fUSize, pos, out, outOffset, size));
				return size;
			}
			
			// A buffer longer than the entry is reused for the next large entry; otherwise a
			// buffer of exactly fUSize bytes is allocated.
			if (cashfile_data == null || cashfile_data.length <= entity.fUSize) {
				cashfile_data = new byte[entity.fUSize];
			}
			
			cashfile_num = fileNum;
			
			if (this.fillExtermalFile(fileNum, cashfile_data)) {
				System.arraycopy(cashfile_data, pos, out, outOffset, copyLength(entity.fUSize, pos, out, outOffset, size));
				return size;
			}
		}
		
		// A local inflater keeps the stream state of the selected entry in the inflater field
		// intact.
		Inflater inflater = new Inflater(true);
		
		byte iIn16[] = new byte[16 * 1024];
		byte bZipBuffer16[] = new byte[16 * 1024];

		inflater.reset();



		int allSize = entity.fUSize;

		int curpos = 0;
		int outpos = 0;
		int k = 1;
		int cststart = 0;
		int cstsize = 0;
		
		
		
		// bZipBuffer16 holds uncompressed bytes [cststart, cststart + cstsize); bytes before pos
		// are skipped a chunk at a time, e.g. pos 20000 with 16384-byte chunks skips 16384, then
		// 3616, then copying begins.
		while (curpos < allSize) {
    		
    		if (curpos >= cststart && curpos < (cststart + cstsize)) {
    			if (outpos >= pos) {
    				if (outpos >= pos + size)
    					break;
    				int dst = outpos - pos + outOffset;
    				if (dst < 0 || dst >= out.length)
    					break;
    				out[dst] = bZipBuffer16[curpos - cststart];
    				outpos++;
    				curpos++;
    			} else {
    				// skip decompressed bytes before the requested position
    				int skip = Math.min(cststart + cstsize - curpos, pos - outpos);
    				outpos += skip;
    				curpos += skip;
    			}
    		} else {
    			cststart += cstsize;
    			// Output still pending inside the inflater is drained before any new input is
    			// supplied.
    			if (!inflater.needsInput()) {
    				try {
    					cstsize = inflater.inflate(bZipBuffer16, 0, 16 * 1024);
    					// A finished stream that yields nothing gives a chunk of zeros so curpos
    					// keeps advancing to allSize instead of looping; corrupt data is handled
    					// the same way below.
    					if (cstsize == 0 && inflater.finished()) {
    						for (int j = 0; j < bZipBuffer16.length; j++) bZipBuffer16[j] = 0;
    						cstsize = bZipBuffer16.length;
    					}
    				} catch (DataFormatException e) {
    					for (int j = 0; j < bZipBuffer16.length; j++) bZipBuffer16[j] = 0;
    					cstsize = bZipBuffer16.length;
    					e.printStackTrace();
    				}

    				continue;
    			}

    			k = inflater.getRemaining();
    			int inSize = 0;
    			if (k == 0) {
    				// getTotalIn counts the compressed bytes consumed, so fPosition + getTotalIn
    				// is the next unread compressed byte.
    				inSize = parent.getByteBuffer(entity.fPosition + inflater.getTotalIn(), iIn16, iIn16.length);
    			} else {

    				inSize = k;
    				for (int j = entity.fPosition + inflater.getTotalIn(); j < (entity.fPosition + entity.fCSize); j++) {
    					if (inSize < iIn16.length) {
    						iIn16[inSize++] = parent.getByte(j);
    					} else {
    						break;
    					}
    				}
    			}

    			inflater.setInput(iIn16, 0, inSize);

    			try {
    				cstsize = inflater.inflate(bZipBuffer16, 0, 16 * 1024);
    				if (cstsize == 0 && inflater.finished()) {
						for (int j = 0; j < bZipBuffer16.length; j++) bZipBuffer16[j] = 0;
						cstsize = bZipBuffer16.length;
					}
    			} catch (DataFormatException e) {
					for (int j = 0; j < bZipBuffer16.length; j++) bZipBuffer16[j] = 0;
					cstsize = bZipBuffer16.length;
    				e.printStackTrace();
    			}
    		}
		
		}

		// Releases the inflater's native resources, since this instance is not reused.
		inflater.end();


		return size;
	}

	/**
	 * Clamps a copy to the data left after pos and the room left in out, and gives 0 for any
	 * out-of-range argument; available 50000, pos 49000, size 4096 into an empty 4096-byte out
	 * gives min(4096, min(1000, 4096)) = 1000.
	 */
	private static int copyLength(int available, int pos, byte[] out, int outOffset, int size) {
		if (pos < 0 || outOffset < 0 || size <= 0 || pos >= available || outOffset >= out.length)
			return 0;
		return Math.min(size, Math.min(available - pos, out.length - outOffset));
	}
	/**
	 * read bytes from compressed source and uncompress in cacheBuffer
	 */
	@Override
	final int readBytes(int pos, byte[] out) {
		
		// Fills out from index 0 with at most 64K bytes of the selected entry starting at
		// uncompressed position pos and returns the count, so out needs room for 64K bytes. size
		// here is the entry's uncompressed size set by setRealFileName.
		int r = 0;
		int res = parent.size;	

		if (compressMethod == Deflater.DEFLATED) {
			// Inflation only runs forward, so a read before the cached window resets the inflater
			// and restarts from the entry's first byte.
			if (pos < cacheStart) {
				if (inflater != null)
					inflater.reset();
				cacheStart = 0;
				cacheLength = 0;
			}
			
			if (inflater == null) {
				inflater = new Inflater(true);
				inflater.reset();
			}
			
			while (r < 64 * 1024 && pos < size) {


				if (pos >= cacheStart && pos < cacheStart + cacheLength) {
					// With cacheStart 16384, cacheLength 16384, pos 20000 and r 0, copy is
					// min(32768 - 20000, 65536) = 12768 bytes.
					int copy = Math.min(cacheStart+cacheLength - pos, 64 * 1024 - r);
					System.arraycopy(cacheBuffer, pos - cacheStart, out, r, copy);
					r += copy;
					pos += copy;
		        	
				} else {
					// The old chunk is dropped and the window moves to where the next inflated
					// chunk will start.
					cacheStart += cacheLength;
		    			  
					if (!inflater.needsInput()) {
			    			try {
			    				cacheLength = inflater.inflate(cacheBuffer, 0, 16 * 1024);
			    	  
			    				// As in readEntryBytes, a finished stream or a format error yields
			    				// a zero-filled chunk so the loop can still reach size.
			    				if (cacheLength == 0 && inflater.finished()) {
			    				    	cacheLength = cacheBuffer.length;
			    				    	for (int i = 0; i < cacheLength; i++) cacheBuffer[i] = 0;
			    				}
			    			} catch (DataFormatException e) {
			    				cacheLength = cacheBuffer.length;
			    				for (int i = 0; i < cacheLength; i++) cacheBuffer[i] = 0;			    				
								e.printStackTrace();
			    				
			    			}
			    		} else {
			    			inputLength = inflater.getRemaining();
			    			if (inputLength == 0) {
			    				// All earlier input is used up, so the next compressed bytes start
			    				// at dataStart plus the count the inflater has consumed.
			    				inputLength = parent.getByteBuffer(dataStart + inflater.getTotalIn(), inputBuffer, inputBuffer.length);
			    			} else {
			    				for (int i = dataStart + inflater.getTotalIn(); i < res; i++) {
			    					if (inputLength < inputBuffer.length) {
			    						inputBuffer[inputLength] = parent.getByte(i);
			    						inputLength++;
			    					} else {
			    						break;
			    					}
			    				}
			    			}
			    			inflater.setInput(inputBuffer, 0, inputLength);
			    			try {
			    				cacheLength = inflater.inflate(cacheBuffer, 0, 16 * 1024);
			    	  
			    				if (cacheLength == 0  && inflater.finished()) {
			    				    	cacheLength = cacheBuffer.length;
			    				    	for (int i = 0; i < cacheLength; i++) cacheBuffer[i] = 0;			    				
			    				}
			    			} catch (DataFormatException e) {
			    				cacheLength = cacheBuffer.length;
			    				for (int i = 0; i < cacheLength; i++) cacheBuffer[i] = 0;			    				
								e.printStackTrace();
			    			}
			    		}					
				}
		    }
			
		} else if (compressMethod == 0) {
			
			// Stored data needs no inflating; the count returned is whatever getByteBuffer
			// delivers, capped at 64K.
			r = Math.min(64*1024, size - pos);
			r = parent.getByteBuffer(dataStart + pos, out, r);
			
			return r;
			
		} else {

			// Any other method produces zero bytes, at most 64K or up to the entry size.
			r = 0;
			for (int i = dataStart + pos; (i < dataStart + size) && (r < 64 * 1024); i++) {
				out[r++] = 0; 
			}
		}
		return r;
	}

	
	@Override
	public void closeFile() {
		super.closeFile();
		
		// Ending the inflater frees its native memory; nulling it makes a later readBytes build a
		// fresh one.
		if (inflater != null) {
			inflater.end();
			inflater = null;
		}
				
	}
	
	@Override
	public String externalFileExists(String href) {
		// Resolves href relative to the selected entry's name and returns "parentFullName:href"
		// only when such an entry exists and a parent is set, else null.
		href = getRealExternalFileName(this.fileName, href);
		if (href == null)
			return null;
		
		if (getAddonFileNum(href) == -1 || parent == null) {
			return null;
		}
		
		return parent.getFullName() + ":" + href;
	}

	
	
	
	@Override
	public boolean fillExtermalFile(int fileNumber, byte[] bufferA) {
		// Inflates entry fileNumber from its start into bufferA, up to the smaller of its size and
		// the buffer length; returns false only for a bad index, and corrupt data leaves zero
		// bytes rather than failing. Stored entries copy fCSize bytes, bounded by the buffer.
		if (fileNumber < 0 || fileNumber >= fileList.size())
			return false;
		
		
		AlFileList entity = fileList.get(fileNumber);
		int method = entity.fCompress;

		/**
		 * way TStored
		 */
		if (method != Deflater.DEFLATED) {
			for (int i = 0; i < entity.fCSize && i < bufferA.length; i++) {
				bufferA[i] = parent.getByte(entity.fPosition + i);				
			}
			return true;
		}
		
		// Same chunked inflate loop as readEntryBytes, without an offset to skip.
		Inflater inflater = new Inflater(true);
		
		byte iIn16[] = new byte[16 * 1024];
		byte bZipBuffer16[] = new byte[16 * 1024];

		inflater.reset();
		int curpos = 0;
		int outpos = 0;
		int allSize = Math.min(entity.fUSize, bufferA.length);
		int k = 1;
		int cststart = 0;
		int cstsize = 0;
		
		while (curpos < allSize) {
    		
    		if (curpos >= cststart && curpos < (cststart + cstsize)) {
    			bufferA[outpos++] = bZipBuffer16[curpos - cststart];
        		curpos++;
    		} else {
    			cststart += cstsize;
    			if (!inflater.needsInput()) {
    				try {
    					cstsize = inflater.inflate(bZipBuffer16, 0, 16 * 1024);
    					if (cstsize == 0 && inflater.finished()) {
    						for (int j = 0; j < bZipBuffer16.length; j++) bZipBuffer16[j] = 0;
    						cstsize = bZipBuffer16.length;
    					}
    				} catch (DataFormatException e) {
    					for (int j = 0; j < bZipBuffer16.length; j++) bZipBuffer16[j] = 0;
    					cstsize = bZipBuffer16.length;
    					e.printStackTrace();
    				}

    				continue;
    			}

    			k = inflater.getRemaining();
    			int inSize = 0;
    			if (k == 0) {
    				inSize = parent.getByteBuffer(entity.fPosition + inflater.getTotalIn(), iIn16, iIn16.length);
    			} else {

    				inSize = k;
    				for (int j = entity.fPosition + inflater.getTotalIn(); j < (entity.fPosition + entity.fCSize); j++) {
    					if (inSize < iIn16.length) {
    						iIn16[inSize++] = parent.getByte(j);
    					} else {
    						break;
    					}
    				}
    			}

    			inflater.setInput(iIn16, 0, inSize);

    			try {
    				cstsize = inflater.inflate(bZipBuffer16, 0, 16 * 1024);
    				if (cstsize == 0 && inflater.finished()) {
						for (int j = 0; j < bZipBuffer16.length; j++) bZipBuffer16[j] = 0;
						cstsize = bZipBuffer16.length;
					}
    			} catch (DataFormatException e) {
					for (int j = 0; j < bZipBuffer16.length; j++) bZipBuffer16[j] = 0;
					cstsize = bZipBuffer16.length;
    				e.printStackTrace();
    			}
    		}
		
		}

		inflater.end();
		return true;
	}
	

	@Override
	public int getAddonFileNum(String href) {
		// Tries four forms of href in turn, each compared case-insensitively with every entry
		// name: as given, as UTF-8 bytes widened one per char (so "é" becomes the two chars 0xC3
		// 0xA9), URL-decoded, and URL-decoded in that UTF-8 form; returns -1 when none matches.
		for (int j = 0; j < fileList.size(); j++) {
			
			if (fileList.get(j).fName.equalsIgnoreCase(href))
				return j;
		}
		
		// names stored as raw UTF-8 bytes
		int utf8Len = AlCodeConvert.wide2utf8(href.toCharArray(), href.length(), null);
		if (utf8Len > 0) {
			byte[] utf8 = new byte[utf8Len];
			StringBuffer sb = new StringBuffer();
			AlCodeConvert.wide2utf8(href.toCharArray(), href.length(), utf8);
			sb.setLength(0);
			for (int j = 0; j < utf8Len; j++)
				sb.append((char) (utf8[j] & 0xff));
			String name = sb.toString();

			for (int j = 0; j < fileList.size(); j++) {
				if (fileList.get(j).fName.equalsIgnoreCase(name))
					return j;
			}
		}

		String decoded = null;
		try {
			// Any decoding exception is swallowed and leaves decoded null, which skips the last
			// two tries.
			decoded = URLDecoder.decode(href);
		} catch (Exception e) {}

		if (decoded != null) {
			for (int j = 0; j < fileList.size(); j++) {
				if (fileList.get(j).fName.equalsIgnoreCase(decoded))
					return j;
			}

			int decodedLen = AlCodeConvert.wide2utf8(decoded.toCharArray(), decoded.length(), null);
			if (decodedLen > 0) {
				byte[] utf8 = new byte[decodedLen];
				StringBuffer sb = new StringBuffer();
				AlCodeConvert.wide2utf8(decoded.toCharArray(), decoded.length(), utf8);
				sb.setLength(0);
				for (int j = 0; j < decodedLen; j++)
					sb.append((char) (utf8[j] & 0xff));
				String name = sb.toString();

				for (int j = 0; j < fileList.size(); j++) {
					if (fileList.get(j).fName.equalsIgnoreCase(name))
						return j;
				}
			}
		}
		
		return -1;
	}

	@Override
	public int getAddonFileSize(int fileNumber) {
		// Returns -1 for an index outside fileList, else the entry's uncompressed size.
		if (fileNumber < 0 || fileNumber >= fileList.size())
			return -1;
		
		return fileList.get(fileNumber).fUSize;

	}
	
	@Override
	public boolean getExternalImage(AlImage img) {
		// On a match, stores the entry index in positionS and its uncompressed size in positionE.
		// A second pass compares the Uri-decoded name with each entry name converted from
		// cpForFile.
		String exname = getRealExternalFileName(fileName, img.name);

		for (int i = 0; i < fileList.size(); i++) {
		       if (fileList.get(i).fName.equalsIgnoreCase(exname)) {
		    	   img.iType = 767;
		    	   img.positionS = i;
		    	   img.positionE = fileList.get(i).fUSize;
	
		    	   return true;
		       }
		}
		
		/*
		 * retry with the URL-decoded name against names recoded from the archive codepage
		 */
		
		exname = Uri.decode(exname);
		if (exname != null) {
			for (int i = 0; i < fileList.size(); i++) {
				String fname = fileList.get(i).fName;
				// cpForFile is resolved once on first use and then kept until resetArchiveName.
				if (cpForFile <= 0)
					cpForFile = autoDetectCP();
				
				StringBuilder rr = new StringBuilder();
				AlCodeConvert.string2Wide(fname, rr, cpForFile);
				fname = rr.toString();
				
			       if (fname.equalsIgnoreCase(exname)) {
			    	   img.iType = 767;
			    	   img.positionS = i;
			    	   img.positionE = fileList.get(i).fUSize;
		
			    	   return true;
			       }
			}
		}
		
		return false;
	}
	
	/**
	 * Cached converted last name from getLastName02; resetArchiveName clears it together with
	 * cpForFile.
	 */
	private String encodeLastName = null;
	private int cpForFile = 0;
	
	@Override
	public void resetArchiveName() {
		encodeLastName = null;
		cpForFile = 0;
	}
	
	@Override
	public boolean isArchive() {    	
		return true;
	}


	@Override
	public String getLastName02(boolean zipEncode) {
		// Bit 11 of the entry's general-purpose flags marks UTF-8 names in the ZIP format, which
		// forces code page 65001. Without zipEncode the raw text after the last '/' is returned;
		// with it, that text is converted once, cached in encodeLastName, and the chosen code page
		// is left in cpForFile for getExternalImage.
		if (fileName == null) 
    		return null;


        int i;
        boolean utf8 = false;
        for (i = 0; i < fileList.size(); i++) {
        	if (fileList.get(i).fName.equalsIgnoreCase(fileName)) {
                int flag = fileList.get(i).fFlag;
                utf8 = (flag & (1 << 11)) != 0;
                break;
        	}
        }
        
		i = fileName.lastIndexOf('/');
		if (i == -1) i = 0;		

		if (!zipEncode)			
			return fileName.substring(i + 1, fileName.length());
		else {
			if (encodeLastName == null) {
				if (cpForFile <= 0)
				cpForFile = autoDetectCP();
				
				if (utf8)
					cpForFile = 65001;
				
				String r = fileName.substring(i + 1, fileName.length());
				StringBuilder sb = new StringBuilder();
				
				AlCodeConvert.string2Wide(r, sb, cpForFile);

				encodeLastName = sb.toString();
			}
			return encodeLastName;

		}	
	}
	
	@Override
	public String getPublicFullName() {

		// Builds "parentFullName:convertedName", or just the converted name's source when there is
		// no parent; the code page comes from the preference, falling back to autoDetectCP and
		// overridden to 65001 for UTF-8 names, and cpForFile is not touched.
		String res = fileName;
		
		   int i;
		   boolean utf8 = false;
		   for (i = 0; i < fileList.size(); i++) {
			   if (fileList.get(i).fName.equalsIgnoreCase(fileName)) {
			     int flag = fileList.get(i).fFlag;
			     utf8 = (flag & (1 << 11)) != 0;
			     break;
			   }
		   }
			int codepage = PrefManager.getInt(2131624587);
			
			if (codepage <= 0)
				codepage = autoDetectCP();
			
			if (utf8)
				codepage = 65001;
			
			StringBuilder sb = new StringBuilder();
			AlCodeConvert.string2Wide(res, sb, codepage);

		
		
		return parent != null ? parent.getFullName() + (sb.length() > 0 ? ":" + sb.toString() : ""): res;
	}

	
	
	@Override
	public void resetNewFile(String fName, AlFiles mFile, ArrayList<AlFileList> infoList) {
		
		// fileList must be set before setRealFileName, which searches it; the inflation cache and
		// entry cache are cleared and the inflater ended so the next read starts fresh on the new
		// entry.
		parent = mFile;		

		fileType = 3;
		fileList = infoList;
		size = 0;
		cacheStart = 0;
		cacheLength = 0;
		cashfile_num = -1;
		
		setRealFileName(fName);
		
		if (inflater != null) {
			inflater.end();
			inflater = null;
		}
		
	}

	public void setRealFileName(String fName) {
		
		
		// With no name given, picks the first entry with a valid book extension, else the first
		// entry, else null. A name that matches no entry leaves the selected-entry fields as they
		// were, so size stays 0 after resetNewFile.
		if (fName == null || fName.isEmpty()) {
			boolean b = true;
			
			
			for (int i = 0; i < fileList.size(); i++) {
				if (AlReader3GridOpenFile.isValidFileExt(fileList.get(i).fName.toLowerCase())) {
					fileName = fileList.get(i).fName;
					b = false;
					break;
				}
				
			}
			
			if (b) {
				fileName = fileList.size() > 0 ? fileList.get(0).fName : null;
			}
			
		} else
			fileName = fName;
		
		if (fileName == null)		
			return;


	    for (int i = 0; i < fileList.size(); i++) {
	        if (fileList.get(i).fName.equalsIgnoreCase(fileName)) {
	        	  fileIndex = i;

	        	  compressMethod = fileList.get(i).fCompress;
	        	  
	        	  dataStart = fileList.get(i).fPosition;
	        	  size = fileList.get(i).fUSize;
	        	  break;
	        }
	    }
		
	}
	
}
