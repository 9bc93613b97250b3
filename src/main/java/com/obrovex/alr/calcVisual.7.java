package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlMarker;
import com.vallezo.android.sdk.device.DeviceInfo;

public class calcVisual {
	
	protected long styles[];
	protected char text[];
	protected char textBuffer[];

	private static long fletter_mask0, fletter_mask1, style_notes, style_titlenotes;
	private static boolean fletter_colored;
	private AlFormats format;
	private int aPageSize;

	private int[] gammaPixels = null;

	private int notesCounter = 0;

	private AlFontParameters fontParam = new AlFontParameters();
	private Paint textPaint = new Paint();
	private Paint bookmarkPaint = new Paint();

	protected final OneWord currentWord = new OneWord(this);
	final OnePage firstPage = new OnePage(this), rightPage = new OnePage(this);
	private int start_point = 0, width = -1, height = -1;
	private int free_picture_height0 = 1, free_picture_width0 = 1;

	private boolean picture_need_tune = true;

	private float picture_need_tuneK = 1f;

	private int[] interFH_0 = new int[8],
			interFH_1 = new int[8], interFH_2 = new int[8],
			interFI0 = new int[11];

	private boolean twoPage = false;
	private int marginL = 0, marginT = 0, marginR = 0, marginB = 0;
	private int u301mode = 0, vikluchL = 0, vikluchR = 0;
	private int redLine = 0;
	private boolean isChinezeLocal = false;

	private int redList = 0;

	private int redParV = 0;
	private boolean summRedV = false;
	private int redLineV = 0;
	private int redStyle1 = 0, redStyle2 = 0, redStyle3 = 0, redStyleV = 0;

	private int reservHeight0 = 0;
	private boolean keepOneItem = true;

	private int btmW = 0, btmH = 0;
	public Canvas[] btmC = { null, null, null };
	public Bitmap[] btm = { null, null, null };
	public int btm_active = 0;

	protected final float[] charWidths = new float[386];

    private long old_style = 0;

	private void readAllOptions(AlView al_view) {

		int ii;

		if ((AlApp.isDevice0() != 3) && (AlApp.isDevice0() != 8)
				&& (AlApp.isDevice0() != 0)) {
			isChinezeLocal = false;
		} else {
			isChinezeLocal = (AlApp.main_lang != null) && AlApp.main_lang.contentEquals("zh");
		}

		switch (ProfileManager.isTwoColumn()) {
		case 1:
			twoPage = true;
			break;
		case 2:
			twoPage = (width > height);
			break;
		default:
			twoPage = false;
			break;
		}

		// Bit 0x800000000 is always set here, and getCoordinates4Wave2Pages tests the same bit on
		// the item before.
		fletter_mask0 = 0x800000000L | (0xc01f0f7800000L & PrefManager.getStyle(11));

		if (ProfileManager.classicFirstLetter) {
			fletter_mask0 = fletter_mask0 & 0x1f8f7000000L;
			fletter_mask0 = fletter_mask0 | (0xc000000800000L & PrefManager.getStyle(15));
			fletter_mask1 = PrefManager.getStyle(15);
		} else {
			fletter_mask1 = PrefManager.getStyle(11);
		}

		fletter_mask1 = fletter_mask1 & 3L;

		style_notes = PrefManager.getStyle(12);
		style_titlenotes = PrefManager.getStyle(0) & 0x1f000000000L;

		fletter_colored = (PrefManager.getInt(2131624588) & 8) == 0;

		marginL = ProfileManager.getMarg(0);
		marginT = ProfileManager.getMarg(1);
		marginR = ProfileManager.getMarg(2);
		marginB = ProfileManager.getMarg(3);

		int sss0 = Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels);

		if (marginL < 0) {
			// A negative margin is a percentage of the shorter screen side, halved per column in
			// two-column mode: -5 on a 1080 side gives 54, or 27 with two columns.
			marginL = marginL * -1 * sss0 / (twoPage ? 200 : 100);
		}

		if (marginT < 0) {
			marginT = marginT * -1 * sss0 / 100;
		}

		if (marginR < 0) {
			marginR = marginR * -1 * sss0 / (twoPage ? 200 : 100);
		}

		if (marginB < 0) {
			marginB = marginB * -1 * sss0 / 100;
		}

		// In two-column mode the right margin is at least 10 dp, and it is also the gap between
		// the columns.
		if (twoPage && (marginR < 10 * AlApp.main_metrics.density)) {
			marginR = (int) (10 * AlApp.main_metrics.density);
		}

		picture_need_tune = (PrefManager.getInt(2131624594) & 0x2) == 0;

		// Bits 28 to 30 pick a picture scale from 1 to 3 in steps of 0.5, and any other value
		// gives 1.
		switch ((PrefManager.getInt(2131624594) >> 28) & 7) {
		case 1:
			picture_need_tuneK = 1.5f;
			break;
		case 2:
			picture_need_tuneK = 2f;
			break;
		case 3:
			picture_need_tuneK = 2.5f;
			break;
		case 4:
			picture_need_tuneK = 3f;
			break;
		default:
			picture_need_tuneK = 1f;
			break;
		}

		keepOneItem = ((PrefManager.getInt(2131624594) & 0x00100000) != 0);

		u301mode = (PrefManager.getInt(2131624594) >> 17) & 3;
		// Only indexes 0 to 6 are measured, and entries 0 and 3 of interFI0 are then overwritten
		// with 8 and 9.
		for (ii = 0; ii < 7; ii++) {

			AlFont.modifyPaint(textPaint, -1L, ((long) ii) << 24, fontParam, false);
			interFI0[ii] = ProfileManager.getFontInter(ii);

			interFH_0[ii] = fontParam.base_line_down + fontParam.base_line_up;
			interFH_1[ii] = fontParam.base_line_down;
			interFH_2[ii] = fontParam.base_line_up;
		}
		interFI0[8] = ProfileManager.getFontInter(8);
		interFI0[9] = ProfileManager.getFontInter(9);
		interFI0[10] = ProfileManager.getFontInter(10);
		interFI0[0] = interFI0[8];
		interFI0[3] = interFI0[9];

		// The paint is reset to style 0, matching old_style.
		AlFont.modifyPaint(textPaint, -1L, 0L, fontParam, false);
		old_style = 0;

		if (isChinezeLocal) {
			while (true) {
				// Each pass takes one pixel off each side until the free width is within 2 of a
				// multiple of twice the space width.
				free_picture_width0 = (width >> (twoPage ? 1 : 0)) - marginL - marginR - 1;
				if ((int) (free_picture_width0 % (fontParam.space_width_standart * 2)) >= 2) {
					marginL++;
					marginR++;
				} else {
					break;
				}
			}
		}

		free_picture_width0 = (width >> (twoPage ? 1 : 0)) - marginL - marginR - 1;
		free_picture_height0 = height - marginT - marginB - 3;

		reservHeight0 = fontParam.def_reserv;

		int tmp = PrefManager.getInt(2131624654);

		redLineV = (tmp >> 8) & 0xff;
		redParV = tmp & 0xff;

		redLine = (tmp >> 16) & 0xff;
		// A value of 200 or more is a percent of the free width, 100 to 199 is a count of standard
		// spaces, and below 100 is pixels: 205 on a 1000 px width gives 50.
		if (redLine >= 200)
			redLine = (int) (free_picture_width0 * (redLine - 200) / 100.0f);
		else if (redLine >= 100)
			redLine = (int) (fontParam.space_width_standart * (redLine - 100));
		// The first-line indent is capped at a tenth of the free width.
		if (redLine > (free_picture_width0 * 0.1f))
			redLine = (int) (free_picture_width0 * 0.1f);
		if (isChinezeLocal)
			redLine = redLine * 2;

		redList = (int) (fontParam.space_width_standart * (isChinezeLocal ? 4 : 3));

		redStyle1 = (tmp >> 24) & 0xff;
		if (redStyle1 >= 200)
			redStyle1 = (int) (free_picture_width0 * (redStyle1 - 200) / 100.0f);
		else if (redStyle1 >= 100)
			redStyle1 = (int) (fontParam.space_width_standart * (redStyle1 - 100));
		// A zero or negative result becomes 1 pixel.
		if (redStyle1 <= 0)
			redStyle1 = 1;

		tmp = PrefManager.getInt(2131624655);
		summRedV = (tmp & 0x80) != 0;
		redStyle2 = (tmp >> 16) & 0xff;
		if (redStyle2 >= 200)
			redStyle2 = (int) (free_picture_width0 * (redStyle2 - 200) / 100.0f);
		else if (redStyle2 >= 100)
			redStyle2 = (int) (fontParam.space_width_standart * (redStyle2 - 100));
		if (redStyle2 <= 0)
			redStyle2 = 1;

		redStyle3 = (tmp >> 24) & 0xff;
		if (redStyle3 >= 200)
			redStyle3 = (int) (free_picture_width0 * (redStyle3 - 200) / 100.0f);
		else if (redStyle3 >= 100)
			redStyle3 = (int) (fontParam.space_width_standart * (redStyle3 - 100));
		if (redStyle3 <= 0)
			redStyle3 = 1;

		redStyleV = (tmp >> 8) & 0xff;

		if ((PrefManager.getScreenFlag(8388608)) && !isChinezeLocal) {
			// The offset is the smaller of the margin and hyph_width / 2.5, rounded, and it is 0
			// when the screen flag is off or in Chinese layout.
			vikluchL = (int) ((marginL > (fontParam.hyph_width / 2.5) ? (fontParam.hyph_width / 2.5) : marginL) + 0.5);
			vikluchR = (int) ((marginR > (fontParam.hyph_width / 2.5) ? (fontParam.hyph_width / 2.5) : marginR) + 0.5);
		} else {
			vikluchL = 0;
			vikluchR = 0;
		}

		int ll = getMarginLeft();
		int rr = getMarginRight(true);

		AlApp.setHeaderMargins0(ll, (PrefManager.getInt(2131624594) & 0x00000008) != 0 ? 1 : 0, rr,
				(PrefManager.getInt(2131624594) & 0x00000020) != 0 ? 1 : 0);

		String s = "\u0428 .\u0430\u043d\u0433\u0439";
		// This is the average advance of one character of the sample string at the base font.
		float ggg = (textPaint.measureText(s, 0, s.length()) + 0.5f) / s.length();

		// A non-positive line height falls back to one line; the estimate is lines per page times
		// characters per line at 88 percent fill.
		aPageSize = (fontParam.base_line_down + fontParam.base_line_up
				+ interFH_0[0] * interFI0[8] / 20) > 0
						? ((height - marginT - marginB) / (fontParam.base_line_down + fontParam.base_line_up
								+ interFH_0[0] * interFI0[8] / 20))
						: 1;

		aPageSize = aPageSize * (int) (((width >> (twoPage ? 1 : 0)) - marginL - marginR) / ggg * 88f / 100f);

		if (twoPage) {
			aPageSize = aPageSize * 2;
		}

		// (re)create the page bitmaps when the screen grew or they are missing
		if (((width > btmW) || (height > btmH) || (btmC[0] == null) || (btmC[1] == null)) && (width != 0)) {

			btmC[0] = null;
			btmC[1] = null;
			btmC[2] = null;
			if (btm[0] != null) {
				btm[0].recycle();
				btm[0] = null;
			}
			if (btm[1] != null) {
				btm[1].recycle();
				btm[1] = null;
			}
			if (btm[2] != null) {
				btm[2].recycle();
				btm[2] = null;
			}

			// The old bitmaps are recycled and released before the new full-screen ARGB_8888 pair
			// is allocated, so both pairs are never held at once.
			System.gc();
			try {
				al_view.activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);

				// Width and height are rounded up to a multiple of 4 and are never smaller than
				// the display metrics: 1081 + 3 = 1084 masks to 1084, and 1080 stays 1080.
				int newW = (Math.max(AlApp.main_metrics.widthPixels, width) + 3) & 0xFFC;
				int newH = (Math.max(AlApp.main_metrics.heightPixels, height) + 3) & 0xFFC;

				btm[0] = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
				btm[1] = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);

				// btmW and btmH change only when both bitmaps exist, so a failed allocation is
				// retried on the next call.
				if ((btm[0] != null) && (btm[1] != null)) {
					btmC[0] = new Canvas(btm[0]);
					btmC[0].drawColor(0xFFFFFF);
					btmC[1] = new Canvas(btm[1]);
					btmC[1].drawColor(0xFFFFFF);
					btmW = newW;
					btmH = newH;
				}
			} catch (Exception e) {
				btm[0] = null;
				btmC[0] = null;
				btm[1] = null;
				btmC[1] = null;
				btm[2] = null;
				btmC[2] = null;
			}
		}
	};

	private void recalcColumn(int usefull_width, int usefull_height, OnePage page, int start_position, int section_offset) {

		int i = 0, true_slide;
		boolean next_add_position = false;

		page.countItems = 0;
		page.items.get(0).count = 0;
		page.selectEnd = -1;
		page.selectStart = -1;
		page.pageHeight = usefull_height;
		if(CustomAnimate.needASSlideCalc()) {
			true_slide = -page.overhead;
			page.textHeight = true_slide;
			page.topMarg = true_slide;
		} else {
			page.textHeight = 0;
			page.topMarg = 0;
		}
		
		page.notePresent = false;
		page.notesShift = 0;
		
		currentWord.need_flags = 0;
		currentWord.count = 0;

		 if (interFI0[0] < 0) {
			 // A negative interline shifts the notes by half the base line height.
			 page.notesShift = page.notesShift = interFH_0[0] >> 1;
		 }

		int space1 = start_position;
		final int ll = format.getSize();

		while (space1 < ll) {

			int levelPage = format.getTextBuffer_Text(space1);
			text = format.getTextArray(0);
			styles = format.getStyleArray(0);

			// levelText is the offset of space1 inside its 16384-character block.
			int levelText = space1 - (space1 & ~0x3fff);

			while (levelText < levelPage) {

				char ccc = text[levelText];

				if (ccc != 0) {

					// A character with style bit 0x8000 flushes the pending word and then makes
					// one more addWord call.
					if ((styles[levelText] & 0x8000L) != 0) {
						if (currentWord.count > 0) {
							if (addWord(currentWord, page, usefull_width, section_offset)) {
								// addWord returning true means the page is full, so layout stops
								// at once.
								return;
							}

							next_add_position = true;
						}
						if (next_add_position) {
							if (addWord(currentWord, page, usefull_width, section_offset)) {
								return;
							}
							next_add_position = false;
						}
					}

					// 12288 is the ideographic space, so it separates words like an ordinary
					// space.
					if ((ccc == 32) || (ccc == 12288)) {
						if (currentWord.count != 0) { //пробелы, если слово закончилось
							if (addWord(currentWord, page, usefull_width, section_offset)) {
								return;
							}
							next_add_position = true;
						}
					} else if (((char) 769 == ccc) && (currentWord.count > 0) && (u301mode != 0)) { // удар
						if (2 != u301mode) {
							currentWord.style[currentWord.count - 1] = currentWord.style[currentWord.count - 1]
									^ 3;
						}
					} else {
						currentWord.text[currentWord.count] = ccc;
						currentWord.style[currentWord.count] = styles[levelText];
						currentWord.pos[currentWord.count] = space1;
						currentWord.count = currentWord.count + 1;
						// Words are split at 384 characters, with need_flags bit 2 set only for
						// that one addWord call.
						if (currentWord.count >= 384) {
							currentWord.need_flags |= 2;
							if (addWord(currentWord, page, usefull_width, section_offset)) {
								return;
							}
							currentWord.need_flags &= ~2;
							next_add_position = true;
						}
					}

				}
				levelText++;
				space1++;
			}
		}


		if (currentWord.count > 0) {
			addWord(currentWord, page, usefull_width, section_offset);
		}
		// The extra call with an empty word returning false means the text ran out before the page
		// filled, so the page ends at the text size.
		if (!addWord(currentWord, page, usefull_width, section_offset)) {
			i = ll;
			page.end_position0 = i;
		}
	}

	private final void standartCalc(boolean isDraw) {
		notesCounter++;

		if (!twoPage) {
			int tmp0 = 0;
			// Slide animation lays out over the full height without top or bottom margins.
			if(CustomAnimate.needASSlideCalc()) {
				tmp0 = width - marginR - marginL;
				recalcColumn(tmp0, height, firstPage,start_point, 0);
				if (isDraw) {
					prepareColumn(firstPage, fontParam, vikluchL, vikluchR, isChinezeLocal);
				}
			} else {
				tmp0 = width - marginR - marginL;
				recalcColumn(tmp0, height - marginB - marginT, firstPage,start_point, 0);
				if (isDraw) {
					prepareColumn(firstPage, fontParam, vikluchL, vikluchR, isChinezeLocal);
				}
			}
		} else {
			recalcColumn((width >> 1) - marginR - marginL, height - marginB - marginT, firstPage, start_point, 0);
			if (isDraw) {
				prepareColumn(firstPage, fontParam, vikluchL, vikluchR, isChinezeLocal);
			}
			// The right column starts where the left one ended, so the left column must be laid
			// out first.
			recalcColumn((width >> 1) - marginR - marginL, height - marginB - marginT, rightPage, firstPage.end_position0, 0);
			if (isDraw) {
				// The side offsets are swapped for the right column.
				prepareColumn(rightPage, fontParam, vikluchR, vikluchL, isChinezeLocal);
			}
		}

	}

	public final void DrawNeedBitmap() {
		if (btmC[btm_active] == null)
			return;

		if(CustomAnimate.needSelfDrawGet(3)) {
			// The bitmap is cleared to transparent before the page is redrawn.
			btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);

			if ((AlApp.getScreenMode() == 0) && (AlApp.main_activity != null)
					&& (AlApp.main_activity.mainView != null)) {
				if ((PrefManager.getInt(2131624580) & 1) == 0) {
					int bs0 = AlApp.ourInstance.button_size;
					if (DeviceInfo.currentDevice.IsSmallScreen())
						bs0 >>= 1;

					int indent = (int) (4 * AlApp.main_metrics.density);

					int ii = getIsBookmark();
					bookmarkPaint.setColor(0xffb0b0b0);
					bookmarkPaint.setStrokeWidth(4);

					if (ii != -1) {
						btmC[btm_active].drawLine(width - indent - bs0, indent, width - indent - bs0, indent + bs0,
								bookmarkPaint);
						btmC[btm_active].drawLine(width - indent - bs0, indent + bs0, width - indent, indent + bs0,
								bookmarkPaint);
					} else {
						btmC[btm_active].drawLine(width - indent - bs0, indent, width - indent, indent, bookmarkPaint);
						btmC[btm_active].drawLine(width - indent, indent, width - indent, indent + bs0, bookmarkPaint);
					}
					// The diagonal is drawn whether or not a bookmark exists.
					btmC[btm_active].drawLine(width - indent - bs0, indent, width - indent, indent + bs0, bookmarkPaint);

				}
			}
		}

		if (!twoPage) {
			if(CustomAnimate.needSelfDrawGet(3)) {

				markPage(firstPage);
				if (CustomAnimate.needASSlideCalc()) {
					drawColumn(btmC[btm_active], marginL, 0, firstPage);
				} else {
					drawColumn(btmC[btm_active], marginL, marginT, firstPage);
				}
				CustomAnimate.needSelfDrawDec(2);
			}
		} else {

			if(CustomAnimate.needSelfDrawGet(3)) {
				markPage(firstPage);
				drawColumn(btmC[btm_active], marginL, marginT, firstPage);
				CustomAnimate.needSelfDrawDec(1);
			}
			if(CustomAnimate.needSelfDrawGet(2)) {
				markPage(rightPage);
				drawColumn(btmC[btm_active], (width >> 1) + marginR, marginT, rightPage);
				CustomAnimate.needSelfDrawDec(1);
			}
		}

		if(CustomAnimate.needSelfDrawGet(1)) {
			int matrix = ProfileManager.getGamma();
			// A gamma of 100 leaves the pixels untouched.
			if (matrix != 100) {
				Gamma.resetCnt();

				int tmpl = btm[btm_active].getWidth();
				int tmphh = btm[btm_active].getHeight();

				// One row buffer is reused and is reallocated only when the bitmap width changes.
				if ((gammaPixels == null) || (gammaPixels.length != tmpl)) {
					gammaPixels = new int[tmpl];
				}

				int jj = 0;
				while (jj < tmphh) {

					btm[btm_active].getPixels(gammaPixels, 0, tmpl, 0, jj, tmpl, 1);
					Gamma.gammaShell0(gammaPixels, matrix);
					btm[btm_active].setPixels(gammaPixels, 0, tmpl, 0, jj, tmpl, 1);

					jj++;
				}
			}
			CustomAnimate.needSelfDrawDec(1);
		}

	}
	
	
	public final void drawText(AlView al_view, Canvas _canvas) {
		setRecalc(al_view, 0, -1);
		if (btmC[btm_active] != null) {
			_canvas.drawBitmap(btm[btm_active], 0, 0, null);
		}
	}

	public final int getAllItemCount(int ycc) {
		switch (ycc) {
		case 0:
			return firstPage.countItems;
		default:
			// Outside two-column mode any page other than 0 has no items.
			if(!twoPage)
				break;
			return rightPage.countItems;
		}
		return 0;
	}

	public final void getCoordinates4Wave2(int[] ymar, int page) {
		switch (page) {
		case 0:
			getCoordinates4Wave2Pages(ymar, firstPage, marginT, height - marginB);
			break;
		default:

			if(!twoPage)
				break;
			getCoordinates4Wave2Pages(ymar, rightPage, marginT, height - marginB);
			break;
		}
	}

	public final void getCoordinates4Wave2Pages(int[] ymar, OnePage page, int start_of_page, int end_of_page) {

		int shift = start_of_page + page.topMarg, i = 1, jj = 0, tmp;
		OneItem cur, prev = null;

		// Text items are placed in the first pass and notes in the second, so ymar holds text
		// bottoms first and then note bottoms; it needs countItems entries.
		for (int ttt = 0; ttt < 2; ttt++) {
			for (int i0 = 0; i0 < page.countItems; i0++) {
				cur = page.items.get(i0);
				if (ttt == 0) {
					if (cur.isNote) {
						continue;
					}
				} else {
					if (cur.isNote) {
						if (i != 0) {
							i = 0;
							// The first note jumps past the unused space below the text.
							shift += page.pageHeight - page.textHeight - page.topMarg;
						}
					} else
						continue;
				}
				shift += cur.height + cur.base_line_up;
				shift += cur.base_line_down;
				ymar[jj] = shift;
				shift += cur.interline;
				if (ProfileManager.classicFirstLetter && (!cur.isStart) && (!cur.isNote)) {
					for (tmp = i0 - 1; tmp >= 0; tmp--)
						if (!page.items.get(tmp).isNote) {
							prev = page.items.get(tmp);
							break;
						}
					// A line after a first-letter line copies its bottom onto the previous entry,
					// because the first letter spans both lines.
					if (((prev != null) && (prev.style[0] & 0x800000000L) != 0)) {
						ymar[jj - 1] = ymar[jj];
					}
				}
				jj += 1;
			}

		}
	}

	public final int getEndPoint() {
		// An empty layout reports the start point as its end.
		if (firstPage.countItems > 0) {
			return twoPage ? rightPage.end_position0 : firstPage.end_position0;
		}
		return start_point;
	}

	public int getH() {
		return height;
	}

	/**
	 * Returns stopPos of the first marker starting on the visible page, or -1 when there is none.
	 */
	public int getIsBookmark() {

		int ii;

		int mask = -1;
		AlMarker marker;

		for (ii = 0; ii < AlApp.fMark01.size(); ii++) {
			marker = AlApp.fMark01.get(ii);

			if (!twoPage) {
				if ((marker.startPos >= firstPage.start_position0)
						&& ((marker.startPos < firstPage.end_position0))) {
					mask = marker.stopPos;
					break;
				}
			} else {
				if ((marker.startPos >= firstPage.start_position0)
						&& ((marker.startPos < rightPage.end_position0))) {
					mask = marker.stopPos;
					break;
				}

			}
		}

		return (mask);
	}

}
