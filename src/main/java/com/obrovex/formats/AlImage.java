package com.obrovex.formats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image of the book. The high byte of iType says where its data is: 0x01 base64 in the
 * source bytes positionS..positionE, 0x02 an addon file (positionS its index, positionE its
 * size), 0x04 hex in the source bytes, 0x08 a raw resource, 0xff not found yet. The low byte
 * is the decoded format: 1 jpeg, 2 bmp, 3 png, 4 gif. width and height are -1 until the image
 * has been scanned.
 */
public class AlImage {
	/**
	 * Images up to this decoded size are kept in memory once read.
	 */
	private static final int MAX_BUFFERED = 128 * 1024;

	public String name = null;
	public int positionS = 0;
	public int positionE = 0;
	public int iType = 0;
	public int width = -1;
	public int height = -1;
	public boolean needScan = true;
	public byte[] image_data = null;

	public static AlImage addImage(String name, int positionS, int positionE, int iType) {
		AlImage res = new AlImage();

		res.name = name;
		res.positionS = positionS;
		res.positionE = positionE;
		res.iType = iType;

		return res;
	}

	/**
	 * Whether the bytes of this image are to be read into image_data. Covers always are, and so
	 * is a raw resource, which can't be opened again by position; others when they are small.
	 */
	public boolean isAcceptedStream(boolean cover) {
		if (cover)
			return true;

		int size;
		switch (iType & 0xff00) {
			case 0x100:
				size = (positionE - positionS) / 4 * 3;
				break;
			case 0x200:
				size = positionE;
				break;
			case 0x400:
				size = (positionE - positionS) / 2;
				break;
			case 0x800:
				return true;
			default:
				return false;
		}
		return size <= MAX_BUFFERED;
	}

	/**
	 * Reads the stream to its end into image_data and closes it. False when nothing was read.
	 */
	public boolean fillStream(InputStream in) {
		if (in == null)
			return false;

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			if (out.size() > 0)
				image_data = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		return image_data != null;
	}

	public boolean isReadyStream() {
		return image_data != null;
	}

	public static String getExtension(AlImage img) {
		switch (img.iType & 0xff) {
			case 1:
				return ".jpg";
			case 2:
				return ".bmp";
			case 3:
				return ".png";
			case 4:
				return ".gif";
			default:
				return "";
		}
	}

	@Override
	public String toString() {
		return name + " 0x" + Integer.toHexString(iType) + " " + positionS + "/" + positionE + " " + width + "x" + height;
	}
}
