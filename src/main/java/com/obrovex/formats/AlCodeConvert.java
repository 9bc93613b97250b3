package com.obrovex.formats;

import com.obrovex.enjine.FZip;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Code pages by their Windows numbers, decoded through java.nio charsets: the tables of the
 * single-byte pages, the lead and trail byte pairs of the CJK pages, and UTF-8 output.
 */
public class AlCodeConvert {

	private static final int DEFAULT_CP = 1252;

	private static final char[][] cpTables = new char[65536][];
	private static final char[][] dbcsTables = new char[4][];

	/**
	 * The charset of a code page, or null when Java has none for it.
	 */
	public static Charset getCharset(int cp) {
		String[] names;
		switch (cp) {
			case 65001: return StandardCharsets.UTF_8;
			case 1200: return StandardCharsets.UTF_16LE;
			case 1201: return StandardCharsets.UTF_16BE;
			case 932: names = new String[] {"windows-31j", "Shift_JIS"}; break;
			case 936: names = new String[] {"GBK", "GB18030", "GB2312"}; break;
			case 949: names = new String[] {"x-windows-949", "EUC-KR"}; break;
			case 950: names = new String[] {"x-windows-950", "Big5"}; break;
			case 866: names = new String[] {"IBM866", "cp866"}; break;
			case 855: names = new String[] {"IBM855", "cp855"}; break;
			case 437: names = new String[] {"IBM437", "cp437"}; break;
			case 850: names = new String[] {"IBM850", "cp850"}; break;
			case 20866: names = new String[] {"KOI8-R"}; break;
			case 21866: names = new String[] {"KOI8-U"}; break;
			case 10007: names = new String[] {"x-MacCyrillic", "MacCyrillic"}; break;
			case 28605: names = new String[] {"ISO-8859-15"}; break;
			default:
				if (cp >= 1250 && cp <= 1258)
					names = new String[] {"windows-" + cp, "cp" + cp};
				else if (cp >= 28591 && cp <= 28599)
					names = new String[] {"ISO-8859-" + (cp - 28590)};
				else
					return null;
				break;
		}
		for (String name : names) {
			try {
				if (Charset.isSupported(name))
					return Charset.forName(name);
			} catch (Exception e) {
			}
		}
		return null;
	}

	private static Charset getByteCharset(int cp) {
		Charset cs = getCharset(cp);
		return cs != null ? cs : getCharset(DEFAULT_CP);
	}

	/**
	 * The characters of bytes 0x80..0xff in a single-byte code page. Unknown and multi-byte
	 * pages (and -1) give the table of 1252.
	 */
	public static char[] getCP(int cp) {
		if (cp < 0 || cp > 0xffff || cp == 65001 || cp == 1200 || cp == 1201 || (cp >= 932 && cp <= 950))
			cp = DEFAULT_CP;
		if (getCharset(cp) == null)
			cp = DEFAULT_CP;

		synchronized (cpTables) {
			char[] res = cpTables[cp];
			if (res == null) {
				res = new char[128];
				CharsetDecoder dec = getByteCharset(cp).newDecoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT);
				byte[] one = new byte[1];
				for (int i = 0; i < 128; i++) {
					one[0] = (byte) (0x80 + i);
					res[i] = decodeOne(dec, one, '?');
				}
				cpTables[cp] = res;
			}
			return res;
		}
	}

	private static char decodeOne(CharsetDecoder dec, byte[] src, char bad) {
		try {
			dec.reset();
			CharBuffer out = dec.decode(ByteBuffer.wrap(src));
			return out.length() == 1 ? out.charAt(0) : bad;
		} catch (CharacterCodingException e) {
			return bad;
		}
	}

	/**
	 * Lead bytes 0x81..0xfe with any trail byte, as one table per CJK page; 0 where the pair is
	 * no character.
	 */
	private static char getDBCSChar(int idx, int cp, char lead, char trail) {
		if (lead < 0x81 || lead > 0xfe || trail > 0xff)
			return 0;

		char[] table;
		synchronized (dbcsTables) {
			table = dbcsTables[idx];
			if (table == null) {
				table = new char[0x80 * 0x100];
				Charset cs = getCharset(cp);
				if (cs != null) {
					CharsetDecoder dec = cs.newDecoder()
							.onMalformedInput(CodingErrorAction.REPORT)
							.onUnmappableCharacter(CodingErrorAction.REPORT);
					byte[] two = new byte[2];
					for (int l = 0x81; l <= 0xfe; l++) {
						two[0] = (byte) l;
						for (int t = 0x40; t <= 0xfe; t++) {
							two[1] = (byte) t;
							table[((l - 0x80) << 8) | t] = decodeOne(dec, two, (char) 0);
						}
					}
				}
				dbcsTables[idx] = table;
			}
		}
		return table[((lead - 0x80) << 8) | trail];
	}

	public static char get932Char(char lead, char trail) {
		return getDBCSChar(0, 932, lead, trail);
	}

	public static char get936Char(char lead, char trail) {
		return getDBCSChar(1, 936, lead, trail);
	}

	public static char get949Char(char lead, char trail) {
		return getDBCSChar(2, 949, lead, trail);
	}

	public static char get950Char(char lead, char trail) {
		return getDBCSChar(3, 950, lead, trail);
	}

	/**
	 * Writes len chars of src to dst as UTF-8 and returns the byte count; with dst null it only
	 * counts. A surrogate pair becomes one four-byte sequence.
	 */
	public static int wide2utf8(char[] src, int len, byte[] dst) {
		return toUtf8(src, len, dst, false);
	}

	/**
	 * As wide2utf8, for text taken from the paragraphs: the empty chars (0) that stand for removed
	 * soft hyphens and spaces are left out.
	 */
	public static int char2utf8(char[] src, int len, byte[] dst) {
		return toUtf8(src, len, dst, true);
	}

	private static int toUtf8(char[] src, int len, byte[] dst, boolean skipZero) {
		int n = 0;
		for (int i = 0; i < len; i++) {
			int c = src[i];
			if (c == 0 && skipZero)
				continue;
			if (c >= 0xd800 && c <= 0xdbff && i + 1 < len && src[i + 1] >= 0xdc00 && src[i + 1] <= 0xdfff) {
				c = 0x10000 + ((c - 0xd800) << 10) + (src[++i] - 0xdc00);
				if (dst != null) {
					dst[n] = (byte) (0xf0 | (c >> 18));
					dst[n + 1] = (byte) (0x80 | ((c >> 12) & 0x3f));
					dst[n + 2] = (byte) (0x80 | ((c >> 6) & 0x3f));
					dst[n + 3] = (byte) (0x80 | (c & 0x3f));
				}
				n += 4;
			} else if (c < 0x80) {
				if (dst != null)
					dst[n] = (byte) c;
				n++;
			} else if (c < 0x800) {
				if (dst != null) {
					dst[n] = (byte) (0xc0 | (c >> 6));
					dst[n + 1] = (byte) (0x80 | (c & 0x3f));
				}
				n += 2;
			} else {
				if (dst != null) {
					dst[n] = (byte) (0xe0 | (c >> 12));
					dst[n + 1] = (byte) (0x80 | ((c >> 6) & 0x3f));
					dst[n + 2] = (byte) (0x80 | (c & 0x3f));
				}
				n += 3;
			}
		}
		return n;
	}

	public static int char2utf8_test(char[] src, int len) {
		return char2utf8(src, len, null);
	}

	/**
	 * Decodes a string whose chars are raw bytes (0..255), as names read from an archive, in
	 * code page cp and appends it to out. A string holding other chars is appended as it is.
	 */
	public static void string2Wide(String raw, StringBuilder out, int cp) {
		byte[] bytes = new byte[raw.length()];
		for (int i = 0; i < raw.length(); i++) {
			char ch = raw.charAt(i);
			if (ch > 0xff) {
				out.append(raw);
				return;
			}
			bytes[i] = (byte) ch;
		}
		out.append(new String(bytes, getByteCharset(cp)));
	}

	/**
	 * A name read from a zip archive, decoded as UTF-8 when its entry says so, else in the code
	 * page set for archives.
	 */
	public static String getZIPFileNameCP(String name, boolean utf8) {
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder();
		string2Wide(name, sb, utf8 ? 65001 : FZip.autoDetectCP());
		return sb.toString();
	}
}
