package com.obrovex.alr;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;

public class calcVisual {
	protected char[] bigbuff;

	public int[] contentPlace = null;

	private AlFormats format = null;

	private AlFontParameters fontParam = new AlFontParameters();

	final calcVisual.OnePage c1page = new calcVisual.OnePage(this);
	final calcVisual.OnePage c2page = new calcVisual.OnePage(this);

	private int start_point = 0;
	private int width = -1;
	private int height = -1;
	private boolean needReCalc = false;

	private boolean twoPage = false;

	private int marginL = 0;
	private int marginT = 0;
	private int marginR = 0;
	private int marginB = 0;

	private int vikluchL = 0;
	private int vikluchR = 0;

	private boolean isChinezeLocal = false;
	private boolean keepOneItem = true;

	private int btmW = 0;
	private int btmH = 0;
	public Canvas [] btmC = {null, null, null};
	public int btm_active = 0;

	private int modeBook;


	public void selectLastWord() {
		int start = -1;

		AlMarker.clear(AlApp.fMark0);

		// The second page follows the first in the text, so in two-page mode it is searched first,
		// from the end. Notes are skipped. If no letter is found, the mark stays cleared.
		if (twoPage && c2page.countItems > 0) {
			for (int k = c2page.countItems - 1; k >= 0; k--) {
				if (c2page.items.get(k).isNote) continue;

				for (int i = c2page.items.get(k).count - 1; i >= 0; i--) {
					if (AlSymbols.isLetter(c2page.items.get(k).text[i])) {
						start = c2page.items.get(k).pos[i];
						break;
					}
				}
				if (start != -1) break;
			}
		}
		if (start == -1) {
			for (int k = c1page.countItems - 1; k >= 0; k--) {
				if (c1page.items.get(k).isNote) continue;

				for (int i = c1page.items.get(k).count - 1; i >= 0; i--) {
					if (AlSymbols.isLetter(c1page.items.get(k).text[i])) {
						start = c1page.items.get(k).pos[i];
						break;
					}
				}
				if (start != -1) break;
			}
		}
		if (start != -1) {
			AlLinkPressed.clearLink(AlApp.linkPressed);
			if (getPosWord(AlApp.linkPressed, start)) {
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			}
		}
	}

	public void selectNextWord(boolean onlyForward) {
		// The old end is read before the mark is cleared. The search looks for the first letter
		// after it.
		int start = AlApp.fMark0.stopPos;
		int olds = start;

		AlMarker.clear(AlApp.fMark0);

		start = -1;
		for (int k = 0; k < c1page.countItems; k++) {
			if (c1page.items.get(k).isNote) continue;
			// With onlyForward, an item whose first position is at or before the old end is
			// skipped whole.
			if (onlyForward && (c1page.items.get(k).count <= 0 || c1page.items.get(k).pos[0] <= olds))
				continue;

			for (int i = 0; i < c1page.items.get(k).count; i++) {
				if (c1page.items.get(k).pos[i] <= olds) continue;
				if (AlSymbols.isLetter(c1page.items.get(k).text[i])) {
					start = c1page.items.get(k).pos[i];
					break;
				}
			}
			if (start != -1) break;
		}

		if (start == -1 && twoPage && c2page.countItems > 0) {
			for (int k = 0; k < c2page.countItems; k++) {
				if (c2page.items.get(k).isNote) continue;
				if (onlyForward && (c2page.items.get(k).count <= 0 || c2page.items.get(k).pos[0] <= olds))
					continue;

				for (int i = 0; i < c2page.items.get(k).count; i++) {
					if (c2page.items.get(k).pos[i] <= olds) continue;
					if (AlSymbols.isLetter(c2page.items.get(k).text[i])) {
						start = c2page.items.get(k).pos[i];
						break;
					}
				}
				if (start != -1) break;
			}
		}

		// If nothing follows, selection wraps to the first word.
		if (start == -1) {
			selectFirstWord();
		} else {
			AlLinkPressed.clearLink(AlApp.linkPressed);
			if (getPosWord(AlApp.linkPressed, start)) {
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			}
		}
	}

	public void selectPrevWord(boolean onlyBack) {
		int start = AlApp.fMark0.startPos;
		int olds = start;

		AlMarker.clear(AlApp.fMark0);

		start = -1;
		if (twoPage && c2page.countItems > 0) {
			for (int k = c2page.countItems - 1; k >= 0; k--) {
				if (c2page.items.get(k).isNote) continue;
				// With onlyBack, an item is skipped if its last position is at or after the old
				// start. It is also skipped if that last position is -1 and the one before it is
				// at or after the old start.
				if (onlyBack && (c2page.items.get(k).count <= 0 || c2page.items.get(k).pos[c2page.items.get(k).count - 1] >= olds ||
						(c2page.items.get(k).pos[c2page.items.get(k).count - 1] == -1 && c2page.items.get(k).count > 1 &&
								c2page.items.get(k).pos[c2page.items.get(k).count - 2] >= olds)
						))
					continue;

				for (int i = c2page.items.get(k).count - 1; i >= 0; i--) {
					if (c2page.items.get(k).pos[i] >= olds) continue;
					if (AlSymbols.isLetter(c2page.items.get(k).text[i])) {
						start = c2page.items.get(k).pos[i];
						break;
					}
				}
				if (start != -1) break;
			}
		}

		if (start == -1) {
			for (int k = c1page.countItems - 1; k >= 0; k--) {
				if (c1page.items.get(k).isNote) continue;
				if (onlyBack && (c1page.items.get(k).count <= 0 || c1page.items.get(k).pos[c1page.items.get(k).count - 1] >= olds ||
						(c1page.items.get(k).pos[c1page.items.get(k).count - 1] == -1 && c1page.items.get(k).count > 1 &&
								c1page.items.get(k).pos[c1page.items.get(k).count - 2] >= olds)
						))
					continue;

				for (int i = c1page.items.get(k).count - 1; i >= 0; i--) {
					if (c1page.items.get(k).pos[i] >= olds) continue;
					if (AlSymbols.isLetter(c1page.items.get(k).text[i])) {
						start = c1page.items.get(k).pos[i];
						break;
					}
				}
				if (start != -1) break;
			}
		}

		// If nothing precedes, selection wraps to the last word.
		if (start == -1) {
			selectLastWord();
		} else {
			AlLinkPressed.clearLink(AlApp.linkPressed);
			if (getPosWord(AlApp.linkPressed, start)) {
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			}
		}
	}

	public final boolean setRecalc(AlView parentView, int style, int st_point) {
		int pgup_point = 0;

		int wdt = parentView.getWidth();
		int hgt = parentView.getHeight();

		// For styles 5 and 3, st_point carries a line count, not a position. It is moved to
		// pgup_point and st_point becomes -1. A backward move of more than one line is handled as
		// style 17.
		if (style == 5) {
			pgup_point = st_point;
			st_point = -1;
			if (pgup_point > 1) style = 17;
		} else {
			if (style == 3) {
				pgup_point = st_point;
				st_point = -1;
				if (pgup_point <= 0) pgup_point = 1;
			}
		}

		// A size change, style 8, or a bitmap smaller than the view forces a full relayout. The
		// style is reset to 1, so the requested move is dropped and the layout restarts at the
		// current position.
		if (wdt != width || hgt != height || style == 8 || btmW < width || btmH < height) {
			width = wdt;
			height = hgt;

			try {
				AlApp.main_activity.setKeepScreen0(AlApp.main_activity.isNeedKeepBacklight());
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			CustomAnimate.stopAS0();

			if ((width == 0) || (height == 0)) {
				c1page.countItems = 0;
				c2page.countItems = 0;
				return false;
			}

			AlStack.clearPrevPosition();

			readAllOptions(parentView);

			needReCalc = true;
			style = 1;
		}

		if ((width == 0) || (height == 0)) {
			c1page.countItems = 0;
			c2page.countItems = 0;
			return false;
		}

		// An explicit start that differs from the current one forces a recalculation.
		if (st_point != -1 && (st_point != start_point)) needReCalc = true;

		// Style 0 redraws only when a recalculation is pending.
		if (!needReCalc && (style == 0)) return false;

		// If the book cannot be locked, the pages are emptied and the active canvas is cleared.
		// This return comes before the try, so unlockBook is not called for it.
		if (!AlApp.ourInstance.lockBook(false)) {
			if (btmC[btm_active] != null) btmC[btm_active].drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			c1page.countItems = 0;
			c2page.countItems = 0;

			return false;
		}

		try {
			if (modeBook == 0) {
				format = null;
				format = AlApp.ourInstance.getBookFormat();
			}
			if (format == null) {
				c1page.countItems = 0;
				c2page.countItems = 0;
				if (btmC[btm_active] != null)
					btmC[btm_active].drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				AlApp.ourInstance.unlockBook();
				return false;
			}

			contentPlace = format.getContentPoint();

			// A start of -1 is treated as the beginning of the book.
			if (start_point == -1) start_point = 0;

			int step = 10;

			int prevcalc = start_point;

			switch (style) {
				case 2: {
					if (CustomAnimate.isSmooth()) CustomAnimate.getPrevPoint(c1page);

					AlMarker.clear(AlApp.fMark0);

					int prev_start_point = start_point;
					// Paging forward stops once the last page already reaches the end of the book.
					if (c1page.countItems > 0 && format.getSize() <= (twoPage ? c2page : c1page).end_position0)
						break;

					if (keepOneItem && !CustomAnimate.needASSlideCalc()) {
						if (twoPage) {
							// With keepOneItem, the next page starts at the last non-note item of
							// the current page, so that line shows again. This is skipped when
							// that item has style bit 0x400. The loop stops at k > 0, so item 0 is
							// never chosen.
							if ((c2page.items.get(c2page.countItems).style[0] & 0x400L) == 0) {
								for (int k = c2page.countItems - 1; k > 0; k--)
									if (!c2page.items.get(k).isNote) {
										start_point = c2page.items.get(k).start_pos;
										break;
									}
							}
						} else {
							if ((c1page.items.get(c1page.countItems).style[0] & 0x400L) == 0) {
								for (int k = c1page.countItems - 1; k > 0; k--)
									if (!c1page.items.get(k).isNote) {
										start_point = c1page.items.get(k).start_pos;
										break;
									}
							}
						}
					}
					// If the start did not move, jump to the page end so that paging forward
					// always advances.
					if (start_point == prev_start_point && c1page.countItems > 0)
						start_point = (twoPage ? c2page : c1page).end_position0;

					AlStack.fixPosition(start_point);
					standartCalc(true);
					if (start_point != prev_start_point && !CustomAnimate.needASSlideCalc())
						AlStack.savePrevPosition(start_point, prev_start_point);
					break;
				}
				case 3: {
					if (c1page.countItems > 0 && format.getSize() <= (twoPage ? c2page : c1page).end_position0)
						break;

					int np = -1;
					// Move forward pgup_point lines. Counting starts at item 1 and skips notes.
					// For example, pgup_point 2 starts the page at the second non-note item after
					// the first line. If no such item exists, the page end is used.
					for (int k = 1; k < c1page.countItems; k++)
						if (!c1page.items.get(k).isNote) {
							pgup_point--;
							np = c1page.items.get(k).start_pos;
							if (pgup_point <= 0) break;
						}
					if (np != -1) start_point = np;
					else start_point = c1page.end_position0;

					AlStack.fixPosition(start_point);
					standartCalc(true);
					break;
				}
				case 4:
				case 9:
				case 17:
					// Style 9 goes to the end of the book and lays out backward from there.
					if (style == 9) start_point = format.getSize();
					AlMarker.clear(AlApp.fMark0);
					if (start_point != 0) {
						int np = -1;
						// Only style 4 reuses a saved previous position. Otherwise the start is
						// computed back from the current one.
						if (style == 4) np = AlStack.getPrevPosition(start_point);
						if (np != -1) {
							start_point = np;
						} else {
							if (keepOneItem && style == 4 && ((c1page.items.get(0).style[0] & 0x400L) == 0)) {
								for (int k = 1; k < c1page.countItems; k++)
									if (!c1page.items.get(k).isNote) {
										start_point = c1page.items.get(k).start_pos;
										break;
									}
							}
							if (!twoPage) {
								start_point = calcPrevStartPoint(width - marginR - marginL, height - marginB - marginT, c1page, start_point);
							} else {
								start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB - marginT, c1page, start_point);
								// In two-page mode, one backward step covers one column. Full page
								// moves take two steps, while style 17 takes one before
								// fine-tuning by lines.
								if (style != 17)
									start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB - marginT, c1page, start_point);
							}
						}
						if (style == 17) {
							// Lay out forward from the rough start. Then walk back over non-note
							// items that begin before the old start (prevcalc) to go back
							// pgup_point lines. For example, pgup_point 3 starts at the third such
							// item above the old start.
							standartCalc(false);
							int t = -1;
							for (int i = c1page.countItems - 1; i >= 0; i--)
								if (!c1page.items.get(i).isNote) {
									if (prevcalc > c1page.items.get(i).start_pos) {
										pgup_point--;
										t = c1page.items.get(i).start_pos;
										if (pgup_point <= 0) {
											t = c1page.items.get(i).start_pos;
											break;
										}
									}
								}
							if (t != -1) start_point = t;

							np = start_point;
						} else if (style == 9) {
							AlStack.gotoPosition(start_point);
							standartCalc(true);
							break;
						} else
							np = start_point;

						AlStack.fixPosition(np);
						standartCalc(true);
					}
					break;
				case 5:
					if (start_point != 0) {
						if (!twoPage) start_point = calcPrevLineStartPoint(width - marginR - marginL,
								height - marginB - marginT, c1page, start_point);
						else start_point = calcPrevLineStartPoint((width >> 1) - marginR - marginL,
								height - marginB - marginT, c1page, start_point);
						AlStack.fixPosition(start_point);
						standartCalc(true);
					}
					break;
				case 7:
					if (st_point != -1) {
						start_point = st_point;
						start_point = getCorrectStartPoint(start_point, false);
					}
					standartCalc(true);
					break;
				case 10:
					selectAll();
					break;
				case 12:
					// Styles 12 and 13 move ten pages at once. Each step uses standartCalc(false),
					// and the columns are prepared once after the loop.
					int i = step;
					while (i > 0) {
						prevcalc = start_point;
						if (c1page.countItems > 0 && format.getSize() <= (twoPage ? c2page : c1page).end_position0)
							break;
						if (keepOneItem) {
							if (twoPage) {
								for (int k = c2page.countItems - 1; k > 0; k--)
									if (!c2page.items.get(k).isNote) {
										start_point = c2page.items.get(k).start_pos;
										break;
									}
							} else {
								for (int k = c1page.countItems - 1; k > 0; k--)
									if (!c1page.items.get(k).isNote) {
										start_point = c1page.items.get(k).start_pos;
										break;
									}
							}
						}
						if (start_point == prevcalc && c1page.countItems > 0)
							start_point = (twoPage ? c2page : c1page).end_position0;
						standartCalc(false);
						if (start_point != prevcalc) {
							AlStack.savePrevPosition(start_point, prevcalc);
						}
						i--;
					}
					AlStack.fixPosition(start_point);
					if (!twoPage) prepareColumn(c1page, fontParam, vikluchL, vikluchR, isChinezeLocal);
					else {
						prepareColumn(c1page, fontParam, vikluchL, vikluchR, isChinezeLocal);
						// The second column gets the left and right values swapped.
						prepareColumn(c2page, fontParam, vikluchR, vikluchL, isChinezeLocal);
					}
					break;
				case 13:
					int i1 = step;
					// Paging backward stops early at the start of the book.
					while (i1 > 0 && start_point != 0) {
						int np = AlStack.getPrevPosition(start_point);
						if (np == -1) {
							if (keepOneItem && !((c1page.items.get(0).style[0] & 0x400L) != 0)) {
								for (int k = 1; k < c1page.countItems; k++)
									if (!c1page.items.get(k).isNote) {
										start_point = c1page.items.get(k).start_pos;
										break;
									}
							}
							if (!twoPage) {
								start_point = calcPrevStartPoint(width - marginR - marginL, height - marginB - marginT, c1page, start_point);
							} else {
								start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB - marginT, c1page, start_point);
								start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB - marginT, c1page, start_point);
							}
						} else start_point = np;
						standartCalc(false);
						i1--;
					}
					AlStack.fixPosition(start_point);
					if (!twoPage) prepareColumn(c1page, fontParam, vikluchL, vikluchR, isChinezeLocal);
					else {
						prepareColumn(c1page, fontParam, vikluchL, vikluchR, isChinezeLocal);
						prepareColumn(c2page, fontParam, vikluchR, vikluchL, isChinezeLocal);
					}
					break;
				case 14: {
					int np = AlStack.gotoNext();
					if (np != -1) start_point = np;
					standartCalc(true);
					break;
				}
				case 15: {
					int np = AlStack.gotoPrev();
					if (np != -1) start_point = np;
					standartCalc(true);
					break;
				}
				case 11:
					AlMarker.clear(AlApp.fMark0);
					// falls through to the common positioning below
				default:
					if (st_point != -1) {
						start_point = st_point;
						if (style == 1) {
							AlStack.fixPosition(start_point);
						} else {
							if (style == 16) start_point = getCorrectStartPoint(start_point, true);
							AlStack.gotoPosition(start_point);
						}
					} else if (style == 6) {
						AlStack.gotoPosition(start_point);
					}
					standartCalc(true);
					break;
			}

			c1page.start_position0 = start_point;
			// The second page always begins where the first page ends.
			c2page.start_position0 = c1page.end_position0;

			// Alternates the active canvas between 0 and 1, so the new page is drawn into the
			// other one.
			btm_active = 1 - btm_active;

			// Drawing is skipped only in screen mode 3 when the animation draws the full page
			// itself.
			if ((AlApp.getScreenMode() != 3) || !CustomAnimate.needSelfDrawFull()) DrawNeedBitmap();

			// needReCalc is cleared only after a completed layout. The finally block releases the
			// lock on every path inside the try.
			needReCalc = false;
		}
		finally {
			AlApp.ourInstance.unlockBook();
		}

		return true;
	}
}
