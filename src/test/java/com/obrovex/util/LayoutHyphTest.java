package com.obrovex.util;

import com.obrovex.alr.calcVisual;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** AlHyph's break points, as the page layout asks for them when a long word meets the line end. */
public class LayoutHyphTest {

	/** The word with its break points: - hyphenation, ~ poor point, | after a dash, ^ plain break. */
	static String hyph(String s, long style) {
		calcVisual.OneWord w = new calcVisual.OneWord();
		w.count = s.length();
		s.getChars(0, w.count, w.text, 0);
		for (int k = 0; k < w.count; k++)
			w.style[k] = style;
		AlHyph.getHyph(w);
		assertEquals(calcVisual.FLAG_WORD_DOHYPH, w.need_flags & calcVisual.FLAG_WORD_DOHYPH);
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < w.count; k++) {
			if (k > 0)
				b.append(w.hyph[k] == 45 ? "-" : w.hyph[k] == 48 ? "~" : w.hyph[k] == 68 ? "|" : w.hyph[k] == 66 ? "^" : "");
			b.append(w.text[k]);
		}
		return b.toString();
	}

	static void check(String... expected) {
		for (String e : expected)
			assertEquals(e, hyph(e.replaceAll("[~|^]|(?<=\\p{L})-(?=\\p{L})", ""), 0));
	}

	@After
	public void bothLanguages() {
		AlHyph.reinit_hyph(1);
	}

	@Test
	public void russianWordsBreakBySyllables() {
		check("мо-ло-ко", "по-эт", "кон-цер-ты", "Мос-ква", "МОС-КВА", "пред-ло-же-ни~е");
		// й, ь and ъ stay with the letter before them
		check("бой-кий", "рай-он", "май-ор", "боль-шой", "сель-ский", "подъ-езд", "объ-яв-ле-ни~е", "семь~я");
		// one syllable, or too short to leave two letters on each side
		check("дом", "день", "тест", "стол", "ко-фе");
	}

	@Test
	public void englishWordsBreakBySyllablesAndSuffixes() {
		check("pa-per", "win-dow", "fa-ther", "se-cret", "con-trol", "lit-tle", "ta-ble", "bas-ket-ball");
		// a suffix stands apart, a doubled consonant before it parts, a silent e stays with the stem
		check("walk-ing", "run-ning", "hop-ping", "hap-pi-ness", "won-der-ful", "hope-less", "state-ment", "care-ful");
		// silent endings make no syllable; three letters must follow a good point
		check("jumped", "tax~i", "ma~ma", "i~dea", "cha-rac-te-ris-ti-cal~ly");
	}

	@Test
	public void dashesSlashesSoftHyphensAndOtherAlphabets() {
		check("кто-|ни-будь", "well-|known", "x-|ray", "ab-cdef-", "-ab-cdef", "кто--|то", "and/^or", "中^文^字");
		// a word with soft hyphens breaks at them only
		assertEquals("hy\u00ad-phen\u00ad-ation", hyph("hy\u00adphen\u00adation", 0));
		// letters of two alphabets glued together, and picture chars, are left alone
		check("молокоmilk");
		assertEquals("molokomilk", hyph("molokomilk", 0x800));
		// with no hyphenation language (the setting's 0) words stay whole, but dashes and slashes still break
		AlHyph.reinit_hyph(0);
		check("walking", "молоко", "кто-|нибудь", "and/^or");
	}
}
