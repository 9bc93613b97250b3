package com.obrovex.formats;

import java.util.HashMap;

/**
 * The style sheets of a book: each rule's selectors with their declarations, in the order read.
 * A later rule for the same selector adds to the earlier one.
 */
public class FCSSStyle {
	private final HashMap<String, String> rules = new HashMap<>();

	/**
	 * Reads one style sheet given as bytes in codePage.
	 */
	public void parser(byte[] data, int codePage) {
		if (data == null)
			return;

		String text = new String(data, AlCodeConvert.getCharset(codePage));

		// comments are dropped first
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			int c = text.indexOf("/*", i);
			if (c == -1) {
				sb.append(text, i, text.length());
				break;
			}
			sb.append(text, i, c);
			int e = text.indexOf("*/", c + 2);
			i = e == -1 ? text.length() : e + 2;
		}

		int pos = 0;
		while (pos < sb.length()) {
			int open = sb.indexOf("{", pos);
			if (open == -1)
				break;
			int close = sb.indexOf("}", open + 1);
			if (close == -1)
				close = sb.length();

			String selectors = sb.substring(pos, open).trim();
			String body = sb.substring(open + 1, close).trim();
			pos = close + 1;

			// at-rules (@media, @font-face...) are skipped
			if (selectors.length() == 0 || selectors.charAt(0) == '@')
				continue;

			for (String sel : selectors.split(",")) {
				String key = sel.trim().toLowerCase();
				if (key.length() == 0)
					continue;
				String old = rules.get(key);
				rules.put(key, old == null ? body : old + ";" + body);
			}
		}
	}
}
