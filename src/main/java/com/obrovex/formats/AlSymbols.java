/*
 * Classifies single chars with java.lang.Character and fixed Unicode ranges, and holds lookup
 * tables for the markup readers. A static initializer fills two maps once, when the class loads,
 * by pairing the arrays it walks place by place: charset names with code pages, and entity names
 * with chars. getTestCodePage turns a detected charset name into a code page through the first
 * map. listCP and changeCP are parallel arrays, so a place in the shown choice list and a code
 * page convert both ways through getActiveByCP and getCPByActive.
 */
package com.obrovex.formats;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Character classes, the code pages known by their names in XML and HTML, the named entities of
 * HTML, and the list of code pages a book can be switched to.
 */
public class AlSymbols {

	/**
	 * Character.isLetter on a single char is false for surrogate halves, so letters outside the
	 * BMP never pass here.
	 */
	public static boolean isLetter(char ch) {
		return Character.isLetter(ch);
	}

	public static boolean isLetterOrDigit(char ch) {
		return Character.isLetterOrDigit(ch);
	}

	/**
	 * Counts any Unicode decimal digit, such as Arabic-Indic digits; isDecDigit below takes only
	 * ASCII 0..9.
	 */
	public static boolean isDigit(char ch) {
		return Character.isDigit(ch);
	}

	public static boolean isDecDigit(char ch) {
		return ch >= '0' && ch <= '9';
	}

	/**
	 * Takes both letter cases, so 'F' and 'f' both pass; a leading 'x' is not checked here.
	 */
	public static boolean isHEXDigit(char ch) {
		return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
	}

	/**
	 * The blanks that separate markup: space, tab, line feed, carriage return and form feed.
	 */
	public static boolean isSpace(char ch) {
		// The no-break space 0xa0 and other Unicode spaces are not blanks here, so they stay part
		// of the text.
		return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f';
	}

	public static boolean isPunctuation(char ch) {
		// The seven Unicode punctuation categories; symbols such as '+' (math) or '$' (currency)
		// give false.
		switch (Character.getType(ch)) {
			case Character.CONNECTOR_PUNCTUATION:
			case Character.DASH_PUNCTUATION:
			case Character.START_PUNCTUATION:
			case Character.END_PUNCTUATION:
			case Character.INITIAL_QUOTE_PUNCTUATION:
			case Character.FINAL_QUOTE_PUNCTUATION:
			case Character.OTHER_PUNCTUATION:
				return true;
			default:
				return false;
		}
	}

	public static boolean isDashPunctuation(char ch) {
		// '-' and the em dash 0x2014 pass; the minus sign 0x2212 is a math symbol and gives false.
		return Character.getType(ch) == Character.DASH_PUNCTUATION;
	}

	/**
	 * The punctuation that CSS counts into a first letter: brackets, quotes and other marks, but
	 * not dashes and connectors.
	 */
	public static boolean isCSSFirstLetter(char ch) {
		// For example '«', an initial quote, gives true, while '—', a dash, gives false.
		switch (Character.getType(ch)) {
			case Character.START_PUNCTUATION:
			case Character.END_PUNCTUATION:
			case Character.INITIAL_QUOTE_PUNCTUATION:
			case Character.FINAL_QUOTE_PUNCTUATION:
			case Character.OTHER_PUNCTUATION:
				return true;
			default:
				return false;
		}
	}

	public static boolean isApostrophe(char ch) {
		// Five chars count: the ASCII apostrophe, the left and right single quotes, the modifier
		// letter apostrophe 0x02bc and the grave accent.
		return ch == '\'' || ch == '\u2019' || ch == '\u2018' || ch == '\u02bc' || ch == '`';
	}

	/**
	 * Scripts written without spaces between words, whose lines may break after any character:
	 * CJK ideographs and symbols, kana, bopomofo and the full-width forms.
	 */
	public static boolean isChineze(char ch) {
		// Hangul syllables, 0xac00..0xd7af, lie outside every range here; the half-width katakana
		// lie inside 0xff00..0xffef.
		return (ch >= 0x2e80 && ch <= 0x9fff) || (ch >= 0xf900 && ch <= 0xfaff) ||
				(ch >= 0xfe30 && ch <= 0xfe4f) || (ch >= 0xff00 && ch <= 0xffef);
	}

	/**
	 * Right-to-left letters: Hebrew, Arabic, Syriac, Thaana and their presentation forms.
	 */
	public static boolean isArabic(char ch) {
		// The first range runs on past Thaana up to 0x08ff; the last range reaches 0xfeff, the
		// byte order mark char, which also counts.
		return (ch >= 0x0590 && ch <= 0x08ff) || (ch >= 0xfb1d && ch <= 0xfdff) || (ch >= 0xfe70 && ch <= 0xfeff);
	}

	/**
	 * Lower-case charset names to code pages. A name that holds another one comes first, since
	 * the readers take the first name found in a content type.
	 */
	public static final Map<String, Integer> encodingXMLMap = new LinkedHashMap<>();

	/**
	 * Keys are case-sensitive, so "Agrave" gives 0xc0 and "agrave" gives 0xe0.
	 */
	public static final Map<String, Character> entityMap = new HashMap<>(512);

	/**
	 * Paired by place with entityChars; a name added here needs its char at the same place there.
	 */
	private static final String[] entityNames = {
		"quot", "amp", "lt", "gt", "nbsp", "iexcl", "cent", "pound", "curren", "yen",
		"brvbar", "sect", "uml", "copy", "ordf", "laquo", "not", "shy", "reg", "macr",
		"deg", "plusmn", "sup2", "sup3", "acute", "micro", "para", "middot", "cedil", "sup1",
		"ordm", "raquo", "frac14", "frac12", "frac34", "iquest", "Agrave", "Aacute", "Acirc", "Atilde",
		"Auml", "Aring", "AElig", "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute",
		"Icirc", "Iuml", "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times",
		"Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig", "agrave", "aacute",
		"acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave", "eacute", "ecirc", "euml",
		"igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve", "oacute", "ocirc", "otilde",
		"ouml", "divide", "oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn", "yuml",
		"OElig", "oelig", "Scaron", "scaron", "Yuml", "fnof", "circ", "tilde", "Alpha", "Beta",
		"Gamma", "Delta", "Epsilon", "Zeta", "Eta", "Theta", "Iota", "Kappa", "Lambda", "Mu",
		"Nu", "Xi", "Omicron", "Pi", "Rho", "Sigma", "Tau", "Upsilon", "Phi", "Chi",
		"Psi", "Omega", "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta",
		"iota", "kappa", "lambda", "mu", "nu", "xi", "omicron", "pi", "rho", "sigmaf",
		"sigma", "tau", "upsilon", "phi", "chi", "psi", "omega", "thetasym", "upsih", "piv",
		"ensp", "emsp", "thinsp", "zwnj", "zwj", "lrm", "rlm", "ndash", "mdash", "lsquo",
		"rsquo", "sbquo", "ldquo", "rdquo", "bdquo", "dagger", "Dagger", "bull", "hellip", "permil",
		"prime", "Prime", "lsaquo", "rsaquo", "oline", "frasl", "euro", "image", "weierp", "real",
		"trade", "alefsym", "larr", "uarr", "rarr", "darr", "harr", "crarr", "lArr", "uArr",
		"rArr", "dArr", "hArr", "forall", "part", "exist", "empty", "nabla", "isin", "notin",
		"ni", "prod", "sum", "minus", "lowast", "radic", "prop", "infin", "ang", "and",
		"or", "cap", "cup", "int", "there4", "sim", "cong", "asymp", "ne", "equiv",
		"le", "ge", "sub", "sup", "nsub", "sube", "supe", "oplus", "otimes", "perp",
		"sdot", "lceil", "rceil", "lfloor", "rfloor", "lang", "rang", "loz", "spades", "clubs",
		"hearts", "diams", "apos",
	};

	/**
	 * Every value fits in one char; the last one, 0x0027, belongs to "apos".
	 */
	private static final char[] entityChars = {
		0x0022, 0x0026, 0x003c, 0x003e, 0x00a0, 0x00a1, 0x00a2, 0x00a3, 0x00a4, 0x00a5,
		0x00a6, 0x00a7, 0x00a8, 0x00a9, 0x00aa, 0x00ab, 0x00ac, 0x00ad, 0x00ae, 0x00af,
		0x00b0, 0x00b1, 0x00b2, 0x00b3, 0x00b4, 0x00b5, 0x00b6, 0x00b7, 0x00b8, 0x00b9,
		0x00ba, 0x00bb, 0x00bc, 0x00bd, 0x00be, 0x00bf, 0x00c0, 0x00c1, 0x00c2, 0x00c3,
		0x00c4, 0x00c5, 0x00c6, 0x00c7, 0x00c8, 0x00c9, 0x00ca, 0x00cb, 0x00cc, 0x00cd,
		0x00ce, 0x00cf, 0x00d0, 0x00d1, 0x00d2, 0x00d3, 0x00d4, 0x00d5, 0x00d6, 0x00d7,
		0x00d8, 0x00d9, 0x00da, 0x00db, 0x00dc, 0x00dd, 0x00de, 0x00df, 0x00e0, 0x00e1,
		0x00e2, 0x00e3, 0x00e4, 0x00e5, 0x00e6, 0x00e7, 0x00e8, 0x00e9, 0x00ea, 0x00eb,
		0x00ec, 0x00ed, 0x00ee, 0x00ef, 0x00f0, 0x00f1, 0x00f2, 0x00f3, 0x00f4, 0x00f5,
		0x00f6, 0x00f7, 0x00f8, 0x00f9, 0x00fa, 0x00fb, 0x00fc, 0x00fd, 0x00fe, 0x00ff,
		0x0152, 0x0153, 0x0160, 0x0161, 0x0178, 0x0192, 0x02c6, 0x02dc, 0x0391, 0x0392,
		0x0393, 0x0394, 0x0395, 0x0396, 0x0397, 0x0398, 0x0399, 0x039a, 0x039b, 0x039c,
		0x039d, 0x039e, 0x039f, 0x03a0, 0x03a1, 0x03a3, 0x03a4, 0x03a5, 0x03a6, 0x03a7,
		0x03a8, 0x03a9, 0x03b1, 0x03b2, 0x03b3, 0x03b4, 0x03b5, 0x03b6, 0x03b7, 0x03b8,
		0x03b9, 0x03ba, 0x03bb, 0x03bc, 0x03bd, 0x03be, 0x03bf, 0x03c0, 0x03c1, 0x03c2,
		0x03c3, 0x03c4, 0x03c5, 0x03c6, 0x03c7, 0x03c8, 0x03c9, 0x03d1, 0x03d2, 0x03d6,
		0x2002, 0x2003, 0x2009, 0x200c, 0x200d, 0x200e, 0x200f, 0x2013, 0x2014, 0x2018,
		0x2019, 0x201a, 0x201c, 0x201d, 0x201e, 0x2020, 0x2021, 0x2022, 0x2026, 0x2030,
		0x2032, 0x2033, 0x2039, 0x203a, 0x203e, 0x2044, 0x20ac, 0x2111, 0x2118, 0x211c,
		0x2122, 0x2135, 0x2190, 0x2191, 0x2192, 0x2193, 0x2194, 0x21b5, 0x21d0, 0x21d1,
		0x21d2, 0x21d3, 0x21d4, 0x2200, 0x2202, 0x2203, 0x2205, 0x2207, 0x2208, 0x2209,
		0x220b, 0x220f, 0x2211, 0x2212, 0x2217, 0x221a, 0x221d, 0x221e, 0x2220, 0x2227,
		0x2228, 0x2229, 0x222a, 0x222b, 0x2234, 0x223c, 0x2245, 0x2248, 0x2260, 0x2261,
		0x2264, 0x2265, 0x2282, 0x2283, 0x2284, 0x2286, 0x2287, 0x2295, 0x2297, 0x22a5,
		0x22c5, 0x2308, 0x2309, 0x230a, 0x230b, 0x2329, 0x232a, 0x25ca, 0x2660, 0x2663,
		0x2665, 0x2666, 0x0027,
	};

	static {
		// All keys are lower case, because getTestCodePage lower-cases a name before the lookup.
		String[] names = {
			"utf-8", "utf8", "utf-16le", "utf-16be", "utf-16", "unicode",
			"windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1254",
			"windows-1255", "windows-1256", "windows-1257", "windows-1258",
			"cp1250", "cp1251", "cp1252", "cp1253", "cp1254", "cp1255", "cp1256", "cp1257", "cp1258",
			"x-cp1251", "x-cp1250",
			"iso-8859-15", "iso-8859-1", "iso-8859-2", "iso-8859-3", "iso-8859-4", "iso-8859-5",
			"iso-8859-6", "iso-8859-7", "iso-8859-8", "iso-8859-9", "latin1",
			"koi8-r", "koi8-u", "ibm866", "cp866", "ibm855", "x-mac-cyrillic", "maccyrillic", "us-ascii",
			"shift_jis", "shift-jis", "windows-31j", "x-sjis", "sjis",
			"gb18030", "gb2312", "gbk", "x-euc-cn",
			"ks_c_5601-1987", "euc-kr", "windows-949",
			"big5-hkscs", "big5",
		};
		// Read pairwise with names; for example "latin1" and "iso-8859-1" both give 28591, and
		// "us-ascii" gives 1252.
		int[] cps = {
			65001, 65001, 1200, 1201, 1200, 1200,
			1250, 1251, 1252, 1253, 1254,
			1255, 1256, 1257, 1258,
			1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258,
			1251, 1250,
			28605, 28591, 28592, 28593, 28594, 28595,
			28596, 28597, 28598, 28599, 28591,
			20866, 21866, 866, 866, 855, 10007, 10007, 1252,
			932, 932, 932, 932, 932,
			936, 936, 936, 936,
			949, 949, 949,
			950, 950,
		};
		// A LinkedHashMap iterates in put order; putting a key a second time would keep its first
		// place but take the later value.
		for (int i = 0; i < names.length; i++)
			encodingXMLMap.put(names[i], cps[i]);

		// The loop runs by entityNames.length, so entityChars must be at least as long or class
		// loading fails with an index error.
		for (int i = 0; i < entityNames.length; i++)
			entityMap.put(entityNames[i], entityChars[i]);
	}

	/**
	 * The code page of a charset name given by the detector, or -1. The plain text reader has no
	 * decoding for the CJK pages, so for it those give -1 too.
	 */
	public static int getTestCodePage(String charset, String formatName) {
		// Locale.ROOT keeps the lower-casing the same under every default locale, so "UTF-8" finds
		// "utf-8"; a null name gives -1.
		Integer cp = charset != null ? encodingXMLMap.get(charset.toLowerCase(Locale.ROOT)) : null;
		if (cp == null)
			return -1;

		// The range test also holds for any number between 932 and 950, though only 932, 936, 949
		// and 950 are mapped; "Big5" gives 950 for other formats and -1 for "TXT".
		if ("TXT".equals(formatName) && cp >= 932 && cp <= 950)
			return -1;

		return cp;
	}

	/**
	 * The code pages a book can be switched to, as listed for the choice; -1 is automatic.
	 */
	private static final int[] listCP = {
		-1, 65001, 1200, 1201, 1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258,
		866, 20866, 21866, 28591, 28592, 28595, 10007, 932, 936, 949, 950,
	};

	/**
	 * Must stay parallel to listCP: place 0 "Auto" is -1, place 5 "1251 Cyrillic" is 1251.
	 */
	public static final CharSequence[] changeCP = {
		"Auto", "UTF-8", "UTF-16 LE", "UTF-16 BE",
		"1250 Central European", "1251 Cyrillic", "1252 Western", "1253 Greek", "1254 Turkish",
		"1255 Hebrew", "1256 Arabic", "1257 Baltic", "1258 Vietnamese",
		"866 DOS Cyrillic", "KOI8-R", "KOI8-U", "ISO-8859-1", "ISO-8859-2", "ISO-8859-5",
		"Mac Cyrillic", "932 Japanese", "936 Chinese Simplified", "949 Korean", "950 Chinese Traditional",
	};

	/**
	 * The place of a code page in changeCP, or -1 when it is not listed.
	 */
	public static int getActiveByCP(int cp) {
		// Linear scan, first match wins: 1251 gives 5, -1 gives 0, and 437, which is not listed,
		// gives -1.
		for (int i = 0; i < listCP.length; i++)
			if (listCP[i] == cp)
				return i;
		return -1;
	}

	/**
	 * The code page at a place of changeCP.
	 */
	public static int getCPByActive(int index) {
		// An index out of range gives -1, the same value as "Auto"; getCPByActive(19) gives 10007.
		return index >= 0 && index < listCP.length ? listCP[index] : -1;
	}
}
