package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import fi.harism.curl.CurlView;

/**
 * Page-turn animation and autoscroll (screen mode 3). AlView.onDraw calls process or process_as
 * with the two page bitmaps of calcVisual: btm[1 - btm_active] holds the page being left and
 * btm[btm_active] the new one. Both are transparent but for the text, so the paper of ClockFrame
 * shows through; each page is therefore drawn only inside its own part of the view.
 *
 * The animator setting (PrefManager.getAnimator) gives the page turn: bits 0..3 when it runs
 * (read by AlView), bits 4..7 0x80 the GL curl, bits 8..11 the kind drawn here (TURN_*). The GL
 * curl needs the activity's glsfv, which is never created, so the kind of bits 8..11 is drawn in
 * its place.
 *
 * key_multiturn_middle gives the autoscroll: the low 24 bits are the time of one page in ms (AlView
 * takes its frame time from them), bits 24..27 the type (AS_*).
 */
public class CustomAnimate {
	private static final int TURN_COVER = 0;		// the new page slides in over the old one
	private static final int TURN_UNCOVER = 1;	// the old page slides away from over the new one
	private static final int TURN_SHIFT = 2;		// both pages move together
	private static final int TURN_FADE = 3;		// the old page fades into the new one

	private static final int AS_WAVE = 0;		// a line runs down: new text above it, old text below
	private static final int AS_SLIDE = 1;		// the text scrolls up; pages are laid out over the full height and cut through a line
	private static final int AS_WAVE2 = 2;		// the new page replaces the old one line by line
	private static final int AS_SMOOTH = 3;		// the text scrolls up; pages keep their margins and join at their last line

	private static final int FRAME_TIME = 10;
	private static final int AS_TIME_MIN = 1000;
	private static final int AS_TIME_MAX = 600000;

	/** The direction bits of the running page turn, 0 when none runs. */
	public static int isWorkList = 0;
	/** Autoscroll is running. */
	public static boolean isWorkAS = false;

	private static final Paint alphaPaint = new Paint();
	private static final Paint linePaint = new Paint();

	private static int turnDir, turnKind, turnW, turnH, turnTop, turnExt;
	private static boolean turnVertical;
	private static long turnStart, turnTime;

	private static int asType = -1;
	private static boolean asTwo, asPause = false;
	private static int asW, asH;
	private static float asPos;
	private static long asLast;
	private static int asStep, asSteps, asCount0, asCount1;
	private static int asTop, asEnd, prevBottom, prevLastTop, prevLastStart = -1;
	private static int[] ymar0 = new int[64], ymar1 = new int[64];

	// 3 clear and first column, 2 second column, 1 gamma (DrawNeedBitmap); 0 outside self-draw
	private static int selfDraw = 0;
	private static int selfDrawBudget = 0;

	/**
	 * Starts a page turn. typeAS holds the direction: 0x1000000 left, 0x2000000 right, 0x4000000
	 * up, 0x8000000 down. The page moves moveValue pixels every 10 ms. The top rows, where the
	 * header stands, do not move.
	 */
	public static void start(int moveValue, int w, int h, int typeAS, int top, CurlView glsfv) {
		isWorkList = 0;
		turnDir = typeAS & 0xf000000;
		if (turnDir == 0 || w <= 0 || h <= top)
			return;

		turnVertical = (turnDir & 0xc000000) != 0;
		turnKind = (PrefManager.getAnimator() >> 8) & 0x0f;
		turnW = w;
		turnH = h;
		turnTop = top;
		turnExt = turnVertical ? h - top : w;
		turnTime = FRAME_TIME * (turnExt / (moveValue > 0 ? moveValue : 1) + 1);
		turnStart = SystemClock.uptimeMillis();
		isWorkList = turnDir;
	}

	/**
	 * Draws one frame of the page turn. Returns 1 while it runs (next frame after AlView's frame
	 * time) and -1 when it is over; AlView then draws the new page itself.
	 */
	public static int process(Canvas canvas, Bitmap prev, Bitmap cur) {
		long t = SystemClock.uptimeMillis() - turnStart;
		if (isWorkList == 0 || t >= turnTime) {
			isWorkList = 0;
			return -1;
		}

		int d = (int) (turnExt * t / turnTime);
		drawClip(canvas, cur, 0, 0, turnW, turnTop, 0, 0, null);

		if (turnKind == TURN_FADE) {
			alphaPaint.setAlpha(255 - 255 * d / turnExt);
			drawTurn(canvas, prev, 0, turnExt, 0, alphaPaint);
			alphaPaint.setAlpha(255 * d / turnExt);
			drawTurn(canvas, cur, 0, turnExt, 0, alphaPaint);
			return 1;
		}

		// Left and up move toward 0. The new page comes in from the other side; the border
		// between the two pages moves with the one on top.
		int s = (turnDir & 0x5000000) != 0 ? -1 : 1;
		int oldOff = turnKind == TURN_COVER ? 0 : s * d;
		int newOff = turnKind == TURN_UNCOVER ? 0 : s * (d - turnExt);
		if (s < 0) {
			drawTurn(canvas, prev, 0, turnExt - d, oldOff, null);
			drawTurn(canvas, cur, turnExt - d, turnExt, newOff, null);
		} else {
			drawTurn(canvas, cur, 0, d, newOff, null);
			drawTurn(canvas, prev, d, turnExt, oldOff, null);
		}
		return 1;
	}

	// Draws the part from..to of the moving axis, below the header, shifted by off along it.
	private static void drawTurn(Canvas canvas, Bitmap b, int from, int to, int off, Paint p) {
		if (turnVertical)
			drawClip(canvas, b, 0, turnTop + from, turnW, turnTop + to, 0, off, p);
		else
			drawClip(canvas, b, from, turnTop, to, turnH, off, 0, p);
	}

	private static void drawClip(Canvas canvas, Bitmap b, int l, int t, int r, int bottom, int dx, int dy, Paint p) {
		if (l >= r || t >= bottom)
			return;
		canvas.save();
		canvas.clipRect(l, t, r, bottom);
		canvas.drawBitmap(b, dx, dy, p);
		canvas.restore();
	}

	/**
	 * The autoscroll type, read when autoscroll begins. The two scrolling types need one column
	 * and become AS_WAVE on two.
	 */
	public static int getTypeAS() {
		if (asType < 0) {
			asType = (PrefManager.getInt(R.string.key_multiturn_middle) >> 24) & 0x0f;
			asTwo = AlApp.main_calc.isTwoPage();
			if (asType > AS_SMOOTH || (asTwo && asType != AS_WAVE2))
				asType = AS_WAVE;
			// kept only while autoscroll runs: asked before it starts (a layout) or after it has
			// ended (AlView), it is not kept for the next one
			if (!isWorkAS) {
				int t = asType;
				asType = -1;
				return t;
			}
		}
		return asType;
	}

	/** The layout of the slide type: full height, no top and bottom margin, the cut line carried over. */
	public static boolean needASSlideCalc() {
		return AlApp.getScreenMode() == AlApp.SCREEN_MODE_AS && getTypeAS() == AS_SLIDE;
	}

	public static boolean isSmooth() {
		return AlApp.getScreenMode() == AlApp.SCREEN_MODE_AS && getTypeAS() == AS_SMOOTH;
	}

	private static int[] grow(int[] a, int n) {
		return a.length >= n ? a : new int[n + 16];
	}

	/**
	 * Called with the page being left, before the next one is laid out: where its text ends, so
	 * that the smooth scroll joins the next page there. Its coordinates are those of firstPage,
	 * the page calcVisual passes.
	 */
	public static void getPrevPoint(calcVisual.OnePage page) {
		int n = page.countItems;
		prevBottom = AlApp.main_calc.getH();
		prevLastStart = -1;
		if (n <= 0)
			return;

		ymar0 = grow(ymar0, n);
		AlApp.main_calc.getCoordinates4Wave2(ymar0, 0);
		prevBottom = ymar0[n - 1];
		if (!page.notePresent) {
			// When the next page starts again with the last line (keepOneItem), the join moves
			// to the top of that line.
			calcVisual.OneItem it = page.items.get(n - 1);
			prevLastStart = it.start_pos;
			prevLastTop = prevBottom - it.height - it.base_line_up - it.base_line_down;
			// the next line begins below the interline of the last one
			prevBottom += it.interline;
		}
	}

	/** Starts autoscroll over the page just laid out; called again for every page. */
	public static void start_as(int w, int h) {
		calcVisual cv = AlApp.main_calc;
		asW = w;
		asH = h;
		asPos = 0;
		asStep = 0;
		asLast = SystemClock.uptimeMillis();
		isWorkAS = true;

		switch (getTypeAS()) {
		case AS_WAVE2:
			asCount0 = cv.getAllItemCount(0);
			asCount1 = asTwo ? cv.getAllItemCount(1) : 0;
			ymar0 = grow(ymar0, asCount0);
			ymar1 = grow(ymar1, asCount1);
			cv.getCoordinates4Wave2(ymar0, 0);
			if (asTwo)
				cv.getCoordinates4Wave2(ymar1, 1);
			asSteps = asCount0 + asCount1;
			break;
		case AS_SMOOTH:
			asTop = 0;
			int n = cv.getAllItemCount(0);
			if (n > 0) {
				ymar1 = grow(ymar1, n);
				cv.getCoordinates4Wave2(ymar1, 0);
				calcVisual.OneItem it = cv.firstPage.items.get(0);
				asTop = ymar1[0] - it.height - it.base_line_up - it.base_line_down;
			}
			if (prevLastStart == cv.getStartPoint())
				prevBottom = prevLastTop;
			asEnd = prevBottom - asTop;
			if (asEnd <= 0)
				asEnd = h;
			break;
		}
	}

	/**
	 * Draws one autoscroll frame. Returns false once the new page is fully shown: AlView then
	 * turns to the next page and starts again.
	 */
	public static boolean process_as(Canvas canvas, Bitmap prev, Bitmap cur) {
		if (AlApp.getScreenMode() != AlApp.SCREEN_MODE_AS) {
			// The mode was left without stopAS0 (at the end of the book); AlView draws the page.
			stopAS0();
			return true;
		}

		// A page laid out during autoscroll is drawn one part per frame.
		if (selfDraw != 0) {
			selfDrawBudget = 1;
			AlApp.main_calc.DrawNeedBitmap();
		}

		long now = SystemClock.uptimeMillis();
		long dt = now - asLast;
		asLast = now;
		if (!asPause && dt > 0)
			asPos += (float) Math.min(dt, 200) * asH / getASTime();

		linePaint.setColor(ProfileManager.getColor(ProfileManager.COLOR_ASLINE, false));
		int y;
		switch (getTypeAS()) {
		case AS_WAVE2: {
			int split = asTwo ? asW >> 1 : asW;
			y = waveY(ymar0, asCount0, asStep);
			drawWave(canvas, prev, cur, 0, split, y);
			if (asTwo)
				drawWave(canvas, prev, cur, split, asW, waveY(ymar1, asCount1, asStep - asCount0));
			return asStep < asSteps;
		}
		case AS_SLIDE:
			y = (int) Math.min(asPos, asH);
			drawClip(canvas, prev, 0, 0, asW, asH - y, 0, -y, null);
			drawClip(canvas, cur, 0, asH - y, asW, asH, 0, asH - y, null);
			return y < asH;
		case AS_SMOOTH: {
			// The top margin stays; below it the end of the old page's text is followed by the
			// new page's first line.
			y = (int) Math.min(asPos, asEnd);
			int join = prevBottom - y;
			drawClip(canvas, cur, 0, 0, asW, asTop, 0, 0, null);
			drawClip(canvas, prev, 0, asTop, asW, Math.min(join, asH), 0, -y, null);
			drawClip(canvas, cur, 0, Math.max(join, asTop), asW, asH, 0, join - asTop, null);
			return y < asEnd;
		}
		default:
			y = (int) Math.min(asPos, asH);
			drawWave(canvas, prev, cur, 0, asW, y);
			return y < asH;
		}
	}

	private static void drawWave(Canvas canvas, Bitmap prev, Bitmap cur, int l, int r, int y) {
		drawClip(canvas, cur, l, 0, r, y, 0, 0, null);
		drawClip(canvas, prev, l, y, r, asH, 0, 0, null);
		if (y > 0 && y < asH)
			canvas.drawLine(l, y, r, y, linePaint);
	}

	// The bottom of the k-th line of a column: 0 shows none of the new page, count all of it.
	private static int waveY(int[] ymar, int count, int k) {
		if (k <= 0)
			return 0;
		return k >= count ? asH : ymar[k - 1];
	}

	/** wave2: one more line of the new page. */
	public static void wave2NextItem() {
		if (!asPause && asStep < asSteps)
			asStep++;
	}

	/** wave2: the time one line stays, the page time shared among its lines. */
	public static long getWave2Time() {
		return Math.max(FRAME_TIME, getASTime() / Math.max(asSteps, 1));
	}

	/**
	 * Asked by calcVisual.setRecalc before it draws a new page. During autoscroll the answer is
	 * true and the page is left to process_as, which draws it one part per frame.
	 */
	public static boolean needSelfDrawFull() {
		if (!isWorkAS)
			return false;
		selfDraw = 3;
		selfDrawBudget = 3;
		return true;
	}

	/** Whether DrawNeedBitmap draws the part of this level now; always outside self-draw. */
	public static boolean needSelfDrawGet(int level) {
		return selfDraw == 0 || (selfDraw == level && selfDrawBudget > 0);
	}

	public static void needSelfDrawDec(int n) {
		if (selfDraw == 0)
			return;
		selfDraw = Math.max(0, selfDraw - n);
		selfDrawBudget--;
	}

	/** Ends autoscroll and screen mode 3. */
	public static void stopAS0() {
		boolean slide = needASSlideCalc();
		isWorkAS = false;
		asPause = false;
		asType = -1;
		if (AlApp.getScreenMode() == AlApp.SCREEN_MODE_AS)
			AlApp.setScreenMode(0);

		// A page still drawn in parts is finished at once.
		if (selfDraw != 0) {
			selfDrawBudget = 3;
			AlApp.main_calc.DrawNeedBitmap();
			selfDraw = 0;
		}

		// The slide layout has no margins; the page is laid out again the usual way.
		if (slide && AlApp.main_activity != null && AlApp.main_activity.view != null) {
			final AlView v = AlApp.main_activity.view;
			v.post(new Runnable() {
				public void run() {
					v.setRecalc(1, -1, 0);
				}
			});
		}
	}

	public static void pauseAS() {
		asPause = !asPause;
		asLast = SystemClock.uptimeMillis();
	}

	private static int getASTime() {
		int t = PrefManager.getInt(R.string.key_multiturn_middle) & 0xffffff;
		return t < AS_TIME_MIN ? AS_TIME_MIN : t;
	}

	private static void setASTime(int t) {
		t = Math.max(AS_TIME_MIN, Math.min(AS_TIME_MAX, t));
		int v = PrefManager.getInt(R.string.key_multiturn_middle);
		PrefManager.setInt(R.string.key_multiturn_middle, (v & 0xff000000) | t);
	}

	/** Faster: a page takes a tenth less time. */
	public static void incASSpeed() {
		setASTime(getASTime() * 9 / 10);
	}

	public static void decASSpeed() {
		setASTime(getASTime() * 10 / 9 + 1);
	}
}
