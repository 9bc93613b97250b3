package com.obrovex.enjine;

/**
 * One file of an archive (or one file beside a book): its name, sizes, where its data starts in
 * the parent, the compression (0 stored, 8 deflated), time and the zip flags (0x800: the name is
 * UTF-8).
 */
public class AlFileList {
	public String fName;
	public int fUSize;
	public int fCSize;
	public int fPosition;
	public int fCompress;
	public long fTime;
	public int fFlag;

	public static AlFileList addListRec(String name, int uSize, int cSize, int position, int compress, long time, int flag) {
		AlFileList res = new AlFileList();

		res.fName = name;
		res.fUSize = uSize;
		res.fCSize = cSize;
		res.fPosition = position;
		res.fCompress = compress;
		res.fTime = time;
		res.fFlag = flag;

		return res;
	}
}
