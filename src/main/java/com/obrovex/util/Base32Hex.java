package com.obrovex.util;

/**
 * Base32 with the extended hex alphabet 0-9, A-V (RFC 4648), as KF8 books write the record
 * numbers of their resources ("kindle:embed:0001").
 */
public class Base32Hex {

	/**
	 * Decodes str as one number. With strict false lower-case letters are accepted too. Throws
	 * NumberFormatException on an empty string, a character outside the alphabet or an overflow.
	 */
	public static long decode2int(String str, boolean strict) {
		if (str == null || str.length() == 0 || str.length() > 12)
			throw new NumberFormatException("base32hex: " + str);

		long res = 0;
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			int v;
			if (ch >= '0' && ch <= '9')
				v = ch - '0';
			else if (ch >= 'A' && ch <= 'V')
				v = ch - 'A' + 10;
			else if (!strict && ch >= 'a' && ch <= 'v')
				v = ch - 'a' + 10;
			else
				throw new NumberFormatException("base32hex: " + str);
			res = (res << 5) | v;
		}
		return res;
	}
}
