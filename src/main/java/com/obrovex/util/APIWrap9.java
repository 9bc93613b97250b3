package com.obrovex.util;

import java.text.Normalizer;

//API 9

public class APIWrap9 {

	/**
	 * Composes the string to Unicode form NFC, so an author written with combining marks and one
	 * written with precomposed letters give the same string.
	 */
	static final String getNormalizeUnicode(String val) {
		if (val == null)
			return null;
		return Normalizer.normalize(val, Normalizer.Form.NFC);
	}
}
