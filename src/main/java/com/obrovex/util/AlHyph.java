package com.obrovex.util;

import com.obrovex.alr.calcVisual;
import com.obrovex.formats.AlSymbols;

/**
 * Hyphenation of one word for the page layout. getHyph fills word.hyph[k] with the break code
 * before char k (chars 0..k-1 stay on the line):
 *   'D' (68) break with no added hyphen, right after a dash inside the word;
 *   'B' (66) break with no added hyphen, after a slash or between CJK chars;
 *   '-' (45) hyphenation point, the layout adds a hyphen;
 *   '0' (48) poor hyphenation point (it leaves a single letter), used only for a word alone on
 *            its line;
 *   0        no break.
 * The points come from syllable rules, not from dictionaries: Russian rules for Cyrillic words
 * and English rules for Latin words. A word holding soft hyphens is broken at them only.
 *
 * The language (setting 2131624653) is 0 none (dashes, slashes and CJK still break), 1 Russian
 * and English by the alphabet of the word, 2 Russian only, 3 English only.
 */
public class AlHyph {

	public static final int LANG_NONE = 0;
	public static final int LANG_AUTO = 1;
	public static final int LANG_RUSSIAN = 2;
	public static final int LANG_ENGLISH = 3;

	private static final char HYPH_DASH = 'D';
	private static final char HYPH_BREAK = 'B';
	private static final char HYPH_SOFT = '-';
	private static final char HYPH_POOR = '0';

	private static final int SCRIPT_OTHER = 0;
	private static final int SCRIPT_CYRILLIC = 1;
	private static final int SCRIPT_LATIN = 2;

	private static boolean useRussian = true;
	private static boolean useEnglish = true;

	// lower-case copy of one letter run, and its letter classes
	private static final char[] low = new char[386];
	private static final boolean[] vowel = new boolean[386];

	private static final String ruVowels = "\u0430\u0435\u0451\u0438\u043e\u0443\u044b\u044d\u044e\u044f\u0456\u0457\u0454";
	// й ь ъ never start a line
	private static final String ruNoStart = "\u0439\u044c\u044a";

	private static final String enDigraphs = "ch ck gh ph sh th wh qu";
	private static final String enBlends = "bl br cl cr dr fl fr gl gr pl pr tr";
	private static final String[] enSuffixes = {"ing", "ings", "ment", "ments", "ness", "less", "ful"};

	private AlHyph() {
	}

	public static void reinit_hyph(int lang) {
		switch (lang) {
			case LANG_NONE:
				useRussian = false;
				useEnglish = false;
				break;
			case LANG_RUSSIAN:
				useRussian = true;
				useEnglish = false;
				break;
			case LANG_ENGLISH:
				useRussian = false;
				useEnglish = true;
				break;
			case LANG_AUTO:
			default:
				useRussian = true;
				useEnglish = true;
				break;
		}
	}

	public static void getHyph(calcVisual.OneWord word) {
		final int cnt = word.count;

		word.need_flags |= calcVisual.FLAG_WORD_DOHYPH;

		boolean soft = false;
		for (int k = 0; k < cnt; k++) {
			word.hyph[k] = 0;
			if (word.text[k] == '\u00ad')
				soft = true;
		}

		// points that need no language: dashes, slashes, CJK
		for (int k = 1; k < cnt; k++) {
			char prev = word.text[k - 1];
			char ch = word.text[k];

			if (isDash(prev) && k >= 2 && cnt - k >= 2 && !isDash(ch)) {
				word.hyph[k] = HYPH_DASH;
			} else if ((prev == '/' || prev == '\\' || prev == '\u200b') && ch != '/' && ch != '\\' && k >= 2) {
				word.hyph[k] = HYPH_BREAK;
			} else if ((AlSymbols.isChineze(prev) || AlSymbols.isChineze(ch)) && !isCJKClosing(ch) && !isCJKOpening(prev)) {
				word.hyph[k] = HYPH_BREAK;
			} else if (prev == '\u00ad' && (word.style[k] & 0x800L) == 0) {
				word.hyph[k] = HYPH_SOFT;
			}
		}

		if (soft || (!useRussian && !useEnglish))
			return;

		// syllable points inside each run of letters
		int k = 0;
		while (k < cnt) {
			if (!isWordLetter(word, k)) {
				k++;
				continue;
			}

			int start = k;
			int script = scriptOf(word.text[k]);
			while (k < cnt && isWordLetter(word, k) && scriptOf(word.text[k]) == script)
				k++;

			// a run glued to letters of another alphabet is left alone
			if ((start > 0 && isWordLetter(word, start - 1)) || (k < cnt && isWordLetter(word, k)))
				continue;

			if (script == SCRIPT_CYRILLIC && useRussian)
				hyphRussian(word, start, k - start);
			else if (script == SCRIPT_LATIN && useEnglish)
				hyphEnglish(word, start, k - start);
		}
	}

	private static boolean isDash(char ch) {
		// not the non-breaking hyphen U+2011
		return ch == '-' || ch == '\u2010' || (ch >= '\u2012' && ch <= '\u2015');
	}

	private static boolean isCJKClosing(char ch) {
		return "\u3001\u3002\uff0c\uff0e\uff1a\uff1b\uff1f\uff01\uff09\u300d\u300f\u3011\u3009\u300b\u30fc,.;:!?)]}".indexOf(ch) != -1;
	}

	private static boolean isCJKOpening(char ch) {
		return "\uff08\u300c\u300e\u3010\u3008\u300a([{".indexOf(ch) != -1;
	}

	private static boolean isWordLetter(calcVisual.OneWord word, int k) {
		return (word.style[k] & 0x800L) == 0 && Character.isLetter(word.text[k]);
	}

	private static int scriptOf(char ch) {
		if (ch >= '\u0400' && ch <= '\u04ff')
			return SCRIPT_CYRILLIC;
		if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '\u00c0' && ch <= '\u024f' && ch != '\u00d7' && ch != '\u00f7'))
			return SCRIPT_LATIN;
		return SCRIPT_OTHER;
	}

	/**
	 * Marks a point before char start+pos of the run. left and right are the letters that stay on
	 * each side; fewer than min on a side makes it a poor point, none at all no point.
	 */
	private static void mark(calcVisual.OneWord word, int start, int len, int pos, int minLeft, int minRight) {
		if (pos <= 0 || pos >= len)
			return;
		if (word.hyph[start + pos] != 0)
			return;
		word.hyph[start + pos] = (pos >= minLeft && len - pos >= minRight) ? HYPH_SOFT : HYPH_POOR;
	}

	/**
	 * Russian: a syllable ends on its vowel when one consonant follows (мо-ло-ко), two vowels may
	 * part (по-эт), a group of consonants is split after its first one (кон-цер-ты, пред-ло-же-ние),
	 * and й, ь, ъ stay with the letter before them (бой-кий, боль-шой, подъ-езд). At least two
	 * letters stay on each side.
	 */
	private static void hyphRussian(calcVisual.OneWord word, int start, int len) {
		for (int i = 0; i < len; i++) {
			low[i] = Character.toLowerCase(word.text[start + i]);
			vowel[i] = ruVowels.indexOf(low[i]) != -1;
		}

		int prevV = -1;
		for (int i = 0; i < len; i++) {
			if (!vowel[i])
				continue;

			if (prevV != -1) {
				int cons = i - prevV - 1;
				int pos;
				if (cons == 0) {
					pos = i;
				} else if (cons == 1) {
					// a single й stays with the vowel before it (рай-он)
					pos = prevV + 1;
					if (ruNoStart.indexOf(low[pos]) != -1)
						pos++;
				} else {
					// after the last й, ь or ъ of the group, else after its first consonant
					pos = -1;
					for (int j = i - 1; j > prevV; j--) {
						if (ruNoStart.indexOf(low[j]) != -1) {
							pos = j + 1;
							break;
						}
					}
					if (pos == -1)
						pos = prevV + 2;
				}
				// ь or ъ right before a vowel (семья, подъезд) keeps the break after it
				if (pos < len && pos > 0 && ruNoStart.indexOf(low[pos]) != -1 && low[pos] != '\u0439')
					pos++;
				if (pos <= i)
					mark(word, start, len, pos, 2, 2);
			}
			prevV = i;
		}
	}

	/**
	 * English: vowel groups (ea, ou...) are one syllable, y is a vowel after a consonant, a final
	 * e (and the e of a final -es or -ed that makes no syllable) is silent while a final -le after
	 * a consonant is a syllable. One consonant begins the next syllable (pa-per), x ends the one
	 * before (tax-i); of two consonants the first ends the syllable (win-dow) unless they are a
	 * digraph (fa-ther) or a blend such as pr, tr (se-cret); in longer groups the break comes after
	 * the first consonant or digraph (con-trol). The suffixes -ing, -ment, -ness, -less, -ful stand
	 * apart (walk-ing, but run-ning; hope-less). Two letters stay before a break and three after it.
	 */
	private static void hyphEnglish(calcVisual.OneWord word, int start, int len) {
		for (int i = 0; i < len; i++)
			low[i] = Character.toLowerCase(word.text[start + i]);

		for (int i = 0; i < len; i++) {
			char c = low[i];
			boolean v = "aeiou\u00e0\u00e1\u00e2\u00e4\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc".indexOf(c) != -1;
			if (c == 'y')
				v = i > 0 && !vowel[i - 1] && !(i + 1 < len && "aeiou".indexOf(low[i + 1]) != -1);
			// u after q belongs to the consonant
			if (c == 'u' && i > 0 && low[i - 1] == 'q')
				v = false;
			vowel[i] = v;
		}

		// silent e at the end
		if (len >= 3 && low[len - 1] == 'e' && !vowel[len - 2]) {
			if (!(low[len - 2] == 'l' && len >= 4 && !vowel[len - 3]))
				vowel[len - 1] = false;
		}
		if (len >= 4 && low[len - 2] == 'e' && !vowel[len - 3]) {
			char last = low[len - 1], before = low[len - 3];
			if ((last == 's' && "sxzcg".indexOf(before) == -1 && !(before == 'h' && "cs".indexOf(low[len - 4]) != -1))
					|| (last == 'd' && before != 't' && before != 'd'))
				vowel[len - 2] = false;
		}
		// final consonant + le is a syllable of its own: the l is its vowel
		boolean le = len >= 4 && low[len - 1] == 'e' && low[len - 2] == 'l' && !vowel[len - 3] && low[len - 3] != 'l';
		if (le)
			vowel[len - 2] = true;

		// suffix that stands apart
		int suffix = -1;
		for (int s = 0; s < enSuffixes.length; s++) {
			String sf = enSuffixes[s];
			int p = len - sf.length();
			if (p >= 2 && endsWith(len, sf) && hasVowel(0, p)) {
				suffix = p;
				// a doubled consonant is parted instead (run-ning), except ll, ss, zz, ff
				if (low[p - 1] == low[p - 2] && !vowel[p - 1] && "lszf".indexOf(low[p - 1]) == -1)
					suffix = p - 1;
				// an e between a consonant and -less, -ment, -ness, -ful is silent (hope-less)
				if (sf.charAt(0) != 'i' && low[p - 1] == 'e' && !vowel[p - 2])
					vowel[p - 1] = false;
				break;
			}
		}

		int prevV = -1;
		for (int i = 0; i < len; i++) {
			if (!vowel[i])
				continue;
			if (prevV != -1 && i - prevV == 1) {
				// a vowel group is one syllable
				prevV = i;
				continue;
			}
			if (prevV != -1) {
				int cons = i - prevV - 1;
				int first = prevV + 1;
				int pos;
				if (cons == 1) {
					pos = low[first] == 'x' ? first + 1 : first;
				} else if (cons == 2) {
					String pair = new String(low, first, 2);
					if (le && i == len - 2)
						pos = first + 1;
					else if (enDigraphs.contains(pair) || enBlends.contains(pair))
						pos = first;
					else
						pos = first + 1;
				} else {
					String pair = new String(low, first, 2);
					pos = (enDigraphs.contains(pair) || pair.equals("ng")) ? first + 2 : first + 1;
					if (low[first] == 'n' && low[first + 1] == 'g' && low[first + 2] == 'l')
						pos = first + 1;
				}
				// the suffix boundary replaces the point of its syllable
				if (suffix != -1 && pos <= suffix && i >= suffix)
					pos = suffix;
				if (suffix != -1 && pos > suffix)
					pos = -1;
				if (pos > 0)
					mark(word, start, len, pos, 2, 3);
			}
			prevV = i;
		}
	}

	private static boolean endsWith(int len, String sf) {
		int p = len - sf.length();
		for (int i = 0; i < sf.length(); i++)
			if (low[p + i] != sf.charAt(i))
				return false;
		return true;
	}

	private static boolean hasVowel(int from, int to) {
		for (int i = from; i < to; i++)
			if (vowel[i])
				return true;
		return false;
	}
}
