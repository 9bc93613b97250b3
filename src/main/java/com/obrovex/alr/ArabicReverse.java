package com.obrovex.alr;

import com.obrovex.formats.AlSymbols;

import java.util.ArrayList;

/**
 * Puts a laid-out line that holds Arabic into visual order, word by word. Each word (a run of
 * chars between spaces) keeps its chars in logical order: the canvas shapes and orders the chars
 * of one drawn run itself, and getTextWidthsArabic has put the width of an Arabic run on its
 * first char. Words that hold Arabic run right to left, words with other letters left to right,
 * and spaces and words with no letters take the direction of the words around them. The line
 * direction comes from its first word with letters.
 */
public class ArabicReverse {

	private static final int TYPE_NEUTRAL = 0;
	private static final int TYPE_LTR = 1;
	private static final int TYPE_RTL = 2;

	private static final ArrayList<ArabicWord> words = new ArrayList<>();
	private static int[] level = new int[64];
	private static int[] order = new int[64];

	private ArabicReverse() {
	}

	/**
	 * Reorders line, using scratch as a copy. Returns true when the line reads right to left.
	 */
	static boolean scanArabic(calcVisual.OneItem line, calcVisual.OneItem scratch) {
		final int cnt = line.count;
		int nw = 0;

		// split into words and runs of spaces
		int i = 0;
		while (i < cnt) {
			int j = i;
			int type = TYPE_NEUTRAL;
			if (line.text[i] == ' ') {
				while (j < cnt && line.text[j] == ' ')
					j++;
			} else {
				while (j < cnt && line.text[j] != ' ') {
					char ch = line.text[j];
					if (AlSymbols.isArabic(ch))
						type = TYPE_RTL;
					else if (type == TYPE_NEUTRAL && Character.isLetter(ch))
						type = TYPE_LTR;
					j++;
				}
			}

			if (nw >= words.size())
				words.add(new ArabicWord());
			ArabicWord w = words.get(nw++);
			w.start = i;
			w.end = j - 1;
			w.type = type;

			i = j;
		}

		int dir = TYPE_LTR;
		for (i = 0; i < nw; i++) {
			if (words.get(i).type != TYPE_NEUTRAL) {
				dir = words.get(i).type;
				break;
			}
		}

		if (level.length < nw) {
			level = new int[nw * 2];
			order = new int[nw * 2];
		}

		// a neutral between two words of one direction takes it, else the line's direction
		int prevType = dir;
		for (i = 0; i < nw; i++) {
			int type = words.get(i).type;
			if (type == TYPE_NEUTRAL) {
				int next = dir;
				for (int j = i + 1; j < nw; j++) {
					if (words.get(j).type != TYPE_NEUTRAL) {
						next = words.get(j).type;
						break;
					}
				}
				type = (prevType == next) ? next : dir;
			} else {
				prevType = type;
			}

			if (dir == TYPE_LTR)
				level[i] = (type == TYPE_RTL) ? 1 : 0;
			else
				level[i] = (type == TYPE_RTL) ? 1 : 2;
			order[i] = i;
		}

		// reverse every run at or above each odd-and-higher level, highest first
		for (int lv = 2; lv >= 1; lv--) {
			i = 0;
			while (i < nw) {
				if (level[order[i]] < lv) {
					i++;
					continue;
				}
				int j = i;
				while (j < nw && level[order[j]] >= lv)
					j++;
				for (int a = i, b = j - 1; a < b; a++, b--) {
					int t = order[a];
					order[a] = order[b];
					order[b] = t;
				}
				i = j;
			}
		}

		boolean same = true;
		for (i = 0; i < nw; i++) {
			if (order[i] != i) {
				same = false;
				break;
			}
		}

		if (!same) {
			while (scratch.realLength <= cnt)
				ArabicWord.growBuffers(scratch);

			System.arraycopy(line.text, 0, scratch.text, 0, cnt);
			System.arraycopy(line.style, 0, scratch.style, 0, cnt);
			System.arraycopy(line.pos, 0, scratch.pos, 0, cnt);
			System.arraycopy(line.width, 0, scratch.width, 0, cnt);

			int k = 0;
			for (i = 0; i < nw; i++) {
				ArabicWord w = words.get(order[i]);
				int len = w.end - w.start + 1;
				System.arraycopy(scratch.text, w.start, line.text, k, len);
				System.arraycopy(scratch.style, w.start, line.style, k, len);
				System.arraycopy(scratch.pos, w.start, line.pos, k, len);
				System.arraycopy(scratch.width, w.start, line.width, k, len);
				k += len;
			}
		}

		return dir == TYPE_RTL;
	}
}
