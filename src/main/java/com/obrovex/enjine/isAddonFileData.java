package com.obrovex.enjine;

import java.io.ByteArrayInputStream;

/**
 * One part of a book (an addon file of parent) as a stream, for the XML parsers.
 */
public class isAddonFileData extends ByteArrayInputStream {

	public isAddonFileData(AlFiles parent, AlFiles.OneContent content) {
		super(readData(parent, content.fileNum));
	}

	private static byte[] readData(AlFiles parent, int num) {
		int size = parent.getAddonFileSize(num);
		if (size <= 0)
			return new byte[0];
		byte[] data = new byte[size];
		if (!parent.fillExtermalFile(num, data))
			return new byte[0];
		return data;
	}
}
