package com.obrovex.util;

/**
 * Base64 encoding on top of android.util.Base64. The result is always one line, as an HTTP
 * header value needs it.
 */
public class Base64 {

	/**
	 * options are android.util.Base64 flags; NO_WRAP is always added.
	 */
	public static String encodeBytes(byte[] source, int options) {
		return android.util.Base64.encodeToString(source, options | android.util.Base64.NO_WRAP);
	}
}
