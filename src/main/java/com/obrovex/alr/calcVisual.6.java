package com.obrovex.alr;
import com.obrovex.formats.AlSymbols;

public class calcVisual {
	protected char[] textBuffer;

	final OnePage firstPage = new OnePage(this);

	static private final void prepareColumn(OnePage page, AlFontParameters fontParam, int isred, int SNW, boolean textCritical) {

		int countitems = page.countItems;

		if (CustomAnimate.needASSlideCalc()) {
			OneItem oit = page.items.get(page.countItems);
			if (oit != null && oit.count > 0 && oit.pos[0] >= page.end_position0) {
				if (!ProfileManager.classicFirstLetter || oit.isEnd || (oit.style[0] & 0x800000000L) == 0) {
					countitems++;
				}
			}
		}

		// cleared when the page holds a single centered special line
		boolean asSingleInfo = true;

		for (int i = 0; i < countitems; i++) {
			OneItem oit = page.items.get(i);

			if (oit.isPrepare);
			else {
				oit.isPrepare = true;

				int LEN = oit.count;
				if (oit.spaceAfterHyph0 != 0) {
					oit.textWidth -= oit.spaceAfterHyph0;
					oit.spaceAfterHyph0 = 0;
				}

				// lines next to a drop letter take the drop letter's height
				if (ProfileManager.classicFirstLetter && oit.height < 0) {
					OneItem prev = null;
					for (int j = i - 1; j >= 0; j--) {
						if (!page.items.get(j).isNote) {
							prev = page.items.get(j);
							break;
						}
					}
					if (prev != null && (prev.style[0] & 0x800000000L) != 0) {
						prev.base_line_down -= fontParam.height + oit.interline;
						oit.height += fontParam.height + oit.interline;
					}
				}

				int markCount = 0;
				int ss = 0;
				for (int j = 0; j < LEN; j++) {
					if (oit.text[j] >= ' ')
						ss++;
					if (oit.text[j] == '\u0003')
						markCount++;
				}

				if (markCount > 0) {
					if (ss == 0 && markCount == 1) {
						OneItem prev = null;
						if (oit.count == 1 && ProfileManager.classicFirstLetter) {
							for (int j = i - 1; j >= 0; j--) {
								if (!page.items.get(j).isNote) {
									prev = page.items.get(j);
									break;
								}
							}
						}
						if (prev != null && (prev.style[0] & 0x800000000L) != 0) {
							if (oit.width[0] > oit.allWidth) {
								oit.width[0] = oit.allWidth;
								oit.textWidth = oit.allWidth;
							}
						} else {
							oit.justify = 0x300000000L;
							oit.allWidth += oit.isRed + oit.isLeft + oit.isRight;
							oit.isLeft = 0;
							oit.isRed = 0;
							oit.isRight = 0;
							if (page.countItems == 1) {
								if (page.pageHeight > page.textHeight)
									oit.height += (page.pageHeight - page.textHeight) >> 1;
								asSingleInfo = false;
							}
						}
					} else if (page.countItems == 1) {
						asSingleInfo = false;
					}
				}

				boolean is_anb = false;
				for (int j = 0; j < LEN; j++) {
					if (AlSymbols.isArabic(oit.text[j])) {
						is_anb = ArabicReverse.scanArabic(oit, page.arabicItem);
						break;
					}
				}

				if (ProfileManager.getFontSpace(0) != 1.f && (oit.isEnd || oit.justify != 0L || !PrefManager.getScreenFlag(65536))) {
					int nnn = 0;
					for (int j = 0; j < LEN; j++) {
						if (oit.text[j] == 0x20 && (oit.style[j] & 0x7000000L) == 0)
							nnn++;
					}

					if (nnn != 0) {
						float szspc = ((oit.allWidth - oit.textWidth) / nnn);
						for (int j = 0; j < LEN; j++) {
							if (oit.text[j] == 0x20 && (oit.style[j] & 0x7000000L) == 0) {
								float szspc1 = (oit.width[j] / ProfileManager.getFontSpace(0) - oit.width[j]);

								if (szspc1 > szspc) {
									oit.width[j] += szspc;
									oit.textWidth += szspc;
								} else {
									oit.width[j] += szspc1;
									oit.textWidth += szspc1;
								}
							}
						}
					}
				}

				// centered lines with this style and several words are justified instead
				int ccc = 0;
				if (LEN > 0 && oit.justify == 0x300000000L && ((oit.style[0] & 0x420000000000L) == 0x420000000000L) && !oit.isEnd) {
					int gg = 0;
					for (int j = 0; j < LEN; j++)
						if (oit.text[j] == 0x20) gg++;
					if (gg >= 2) {
						oit.justify = 0;
						ccc = 1;
					}
				}

				if (oit.justify == 0)
				{
					if (oit.count > 0 && ((oit.style[0] >> 60) & 15) == 0) {
						int tmp = Character.getType(oit.text[0]);

						if (tmp == Character.START_PUNCTUATION || tmp == Character.INITIAL_QUOTE_PUNCTUATION) {
							oit.allWidth += isred;
							oit.isLeft -= isred;
						}
					}

					if (ccc == 0 && !PrefManager.getScreenFlag(65536))
						continue;

					if (oit.isEnd) {
						if (is_anb) {
							int Z = (int) (oit.allWidth - oit.textWidth);
							oit.isLeft += Z;
							if (oit.isStart)
								oit.isLeft -= oit.isRed;
						}
						continue;
					}

					int ZZ = 0;

					if (textCritical) {
						for (int j = 0; j < LEN; j++) {
							if (oit.text[j] == 0x20 || AlSymbols.isChineze(oit.text[j])) {
								ZZ++;
							}
						}
					} else {
						for (int j = 0; j < LEN; j++) {
							if (oit.text[j] == 0x20) {
								ZZ++;
							}
						}
					}

					if (ZZ <= 0) {
						// no spaces: spread the free width over CJK characters
						if (textCritical) {
							int cjk = 0;
							for (int j = 0; j < LEN; j++) {
								if (AlSymbols.isChineze(oit.text[j]))
									cjk++;
							}
							if (cjk > 0) {
								int rest = (int) (oit.allWidth - oit.textWidth);
								for (int j = 0; j < LEN; j++) {
									if (AlSymbols.isChineze(oit.text[j])) {
										int add = rest / cjk;
										cjk--;
										if (add > 0) {
											oit.width[j] += add;
											rest -= add;
											if (j == 0 || (oit.style[j - 1] & 0x10000000000000L) == 0)
												oit.style[j] |= 0x10000000000000L;
										}
									}
								}
							}
						}
						continue;
					}

					// trailing punctuation may hang into the margin
					int nnn = Character.getType(oit.text[LEN - 1]);
					if (nnn == Character.DASH_PUNCTUATION || nnn == Character.END_PUNCTUATION) {
						oit.textWidth -= SNW;
					}
					else if (nnn == Character.OTHER_PUNCTUATION) {
						switch (oit.text[LEN - 1]) {
							case '!':
							case '"':
							case '\'':
							case '*':
							case ',':
							case '.':
							case ':':
							case ';':
							case '\u037e':
							case '\u2022':
							case '\u2023':
							case '\u2024':
							case '\u2025':
							case '\u2026':
							case '\u2027':
								oit.textWidth -= SNW;
								break;
							default:
								break;
						}
					}
					else if (nnn == Character.FINAL_QUOTE_PUNCTUATION) {
						oit.textWidth -= SNW;
					}

					int rest = (int) (oit.allWidth - oit.textWidth);

					for (int j = 0; j < LEN; j++) {
						char ch = oit.text[j];
						if (ch == 0x20) {
							int ubx = rest / ZZ;
							oit.width[j] += ubx;
							ZZ--;
							rest -= ubx;
						}
						else if (textCritical && AlSymbols.isChineze(ch)) {
							int ubx = rest / ZZ;
							oit.width[j] += ubx;
							ZZ--;
							rest -= ubx;
							if (j == 0 || (oit.style[j - 1] & 0x10000000000000L) == 0)
								oit.style[j] |= 0x10000000000000L;
						}
					}

					if (is_anb && oit.isStart)
						oit.isLeft -= oit.isRed;
				}
				else if (oit.justify == 0x300000000L)
				{
					int nnn = (int) (oit.allWidth - oit.textWidth) >> 1;
					oit.isLeft += nnn;
				}
				else if (oit.justify == 0x200000000L)
				{
					int nnn = Character.getType(oit.text[oit.count - 1]);
					if (nnn == Character.DASH_PUNCTUATION || nnn == Character.END_PUNCTUATION) {
						oit.isLeft += SNW;
					} else if (nnn == Character.OTHER_PUNCTUATION) {
						switch (oit.text[LEN - 1]) {
							case '!':
							case '"':
							case '\'':
							case '*':
							case ',':
							case '.':
							case ':':
							case ';':
							case '\u037e':
								oit.textWidth -= SNW;
								break;
							default:
								break;
						}
					} else if (nnn == Character.FINAL_QUOTE_PUNCTUATION) {
						oit.isLeft += SNW;
					}

					int shift = (int) (oit.allWidth - oit.textWidth);
					oit.isLeft += shift;
				}
				else if (oit.justify == 0x100000000L) {
					int nnn = Character.getType(oit.text[0]);
					if ((nnn == Character.START_PUNCTUATION) || (nnn == Character.INITIAL_QUOTE_PUNCTUATION)) {
						oit.isLeft -= isred;
					}
				}
			}
		}

		page.overhead = 0;

		if (CustomAnimate.needASSlideCalc()) {
			OneItem oit = page.items.get(page.countItems);
			if (oit != null && oit.count > 0 && oit.pos[0] >= page.end_position0) {
				if (!ProfileManager.classicFirstLetter || oit.isEnd || (oit.style[0] & 0x800000000L) == 0) {
					page.overhead = page.pageHeight - page.textHeight;
				}
			}
		} else if (PrefManager.getScreenFlag(131072) && asSingleInfo && !page.notePresent) {
			int spl = page.pageHeight - page.textHeight;

			int bv = 0;
			for (int ij = 1; ij < countitems; ij++) {
				OneItem ij1 = page.items.get(ij);
				if (!ij1.isNote && (ij1.count > 0))
					bv = ij1.interline;
			}
			if (bv < 0)
				spl += bv;

			if ((spl > 0) && ((spl >> 1) <= (fontParam.height >> 1))) {
				int topspecialidx = 0;
				int COUNT = 0;

				for (int oi = 1; oi < countitems; oi++) {
					OneItem oit = page.items.get(oi);
					if (oit.count > 0) {
						if ((oit.style[0] & 0x6000L) != 0) {
							if (oit.isStart) topspecialidx++;
						} else if (oit.isStart) COUNT++;
					}
				}

				// extra paragraph spacing grows with screen density
				int skl = 3;
				if (AlApp.main_metrics.densityDpi < 240) skl--;
				if (AlApp.main_metrics.densityDpi >= 320) skl++;
				if (AlApp.main_metrics.densityDpi >= 480) skl++;
				if (AlApp.main_metrics.densityDpi >= 640) skl++;

				while ((skl > 0) && ((COUNT * skl) >= spl))
					skl--;

				if ((COUNT * skl) < spl)
					for (int oi = 1; oi < countitems; oi++) {
						OneItem oit = page.items.get(oi);
						if (!oit.isNote && (oit.count > 0) && ((oit.style[0] & 0x6000L) == 0) && oit.isStart) {
							oit.height += skl;
							spl -= skl;
						}
					}

				if (topspecialidx != 0) {
					int spl1 = spl / topspecialidx;
					for (int oi = 1; oi < countitems; oi++) {
						OneItem oit = page.items.get(oi);
						if (!oit.isNote && (oit.count > 0) && ((oit.style[0] & 0x6000L) != 0) && oit.isStart) {
							oit.height += spl1;
							spl -= spl1;
							topspecialidx--;

							if (topspecialidx != 0)
								spl1 = spl / topspecialidx;
						}
					}
				}
			}


			if ((spl >> 1) <= (fontParam.height >> 1)) page.topMarg = spl >> 1;
		}
	}

}
