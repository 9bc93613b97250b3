/*
 * Draws a large half-transparent clock behind the view's content, or a border in screen mode 1. On
 * each draw outside mode 1, the current hours and minutes are rendered into a small offscreen
 * bitmap, and that bitmap is scaled up to fit 90% of the display and centred in the view. The
 * bitmap's size comes from measuring the string "00000" once, so its size does not change as the
 * digits change. init_all runs lazily on the first draw that needs it and sets up the paint, the
 * sizes, the scale and the bitmap. In screen mode 1, the frame's edges are stroked in profile
 * color 9 instead and the clock is skipped.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ClockFrame extends FrameLayout {

	private boolean first_init = false;
	private Paint clockPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Time myTime = new Time(Time.getCurrentTimezone());
	private int clock_size = 74;
	private float clock_multiple = 1;
	private Rect rclock = new Rect();
	private int clock_height = 0;
	private int clock_width = 0;
	private int clock_line = 0;
	private boolean debug = false;

	private Bitmap btm;
	private Canvas ctm;
	
	private final static String test_clock = "00000";
	
	public ClockFrame(Context context) {
		super(context);
	}
	public ClockFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public ClockFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void init_all() {
		first_init = true;

		clockPaint.setAntiAlias(true);
		clockPaint.setTextScaleX(0.5f);
		// Text size grows with display density: at density 2.0 it is 74 * 2.5 = 185 px.
		clockPaint.setTextSize((int) ((float)clock_size * (AlApp.main_metrics.density + 0.5f)));
		// The mask keeps RGB and only the top alpha bit, so an opaque color (alpha 0xFF) becomes
		// alpha 0x80, and any alpha below 0x80 becomes fully transparent.
		clockPaint.setColor(ProfileManager.getColor(13, false) & 0x80ffffff);
		Paint.FontMetrics fm = new Paint.FontMetrics();
		clockPaint.getFontMetrics(fm);
		clock_height = (int) (fm.bottom - fm.top + 0.5f);
		// fm.top is negative, so this is the distance from the bitmap's top edge to the text
		// baseline.
		clock_line = (int) (0 - fm.top + 0.5f);
		clock_width = (int) (clockPaint.measureText(test_clock) + 0.5f);
		// round sizes up to a multiple of 4
		clock_width = (clock_width + 3) & 0xffc;
		// For example, a height of 101 becomes 104.
		clock_height = (clock_height + 3) & 0xffc;
		// Picks the largest scale at which the bitmap still fits in 90% of the display on both
		// axes; a 1080-wide screen and a 200-wide bitmap give 4.86 for width, and the smaller axis
		// result wins.
		clock_multiple = Math.min(AlApp.main_metrics.widthPixels * 0.9f / clock_width, AlApp.main_metrics.heightPixels * 0.9f / clock_height);
		btm = Bitmap.createBitmap(clock_width, clock_height, Bitmap.Config.ARGB_4444);
		if (btm != null) ctm = new Canvas(btm);
	}

	@Override
	protected void onDraw(Canvas cc) {
		
		int mc;
		String tt;
		int widthScreen;
		int heightScreen;

		if (AlApp.getScreenMode() == 1) {
			if (AlApp.isDevice0() == 0 && !first_init) init_all();

			widthScreen = this.getWidth();
			heightScreen = this.getHeight();
            int brd = ProfileManager.getColor(9, false);

            clockPaint.setColor(Color.RED);
			clockPaint.setStrokeWidth(6);
			clockPaint.setColor(brd);

			// Four lines trace the top, right, bottom and left edges of the view.
			cc.drawLine(0, 0, widthScreen - 1, 0, clockPaint);
			cc.drawLine(widthScreen - 1, 0, widthScreen - 1, heightScreen - 1, clockPaint);
			cc.drawLine(0, heightScreen - 1, widthScreen - 1, heightScreen - 1, clockPaint);
			cc.drawLine(0, 0, 0, heightScreen - 1, clockPaint);

			return;
		}

		if (!ProfileManager.useClockUnderText() || PrefManager.isNeedWhiteTheme()) return;

		if (!first_init) init_all();

		if (btm == null || ctm == null) return;
		
		widthScreen = this.getWidth();
		heightScreen = this.getHeight();

		mc = ProfileManager.getColor(13, false) & 0x80ffffff;
		// The color is checked again on every draw so a profile color change shows up without
		// re-running init_all.
		if (mc != clockPaint.getColor()) clockPaint.setColor(mc);

		myTime.setToNow();

		tt = String.format("%02d:%02d", myTime.hour, myTime.minute);

		// The bitmap must be cleared to transparent first, because drawText only paints over what
		// is already there and the previous time would show through.
		ctm.drawColor(0, PorterDuff.Mode.CLEAR);
		int CP = (int)clockPaint.measureText(tt);

		// Centres the actual time text inside the bitmap, which was sized from the wider sample
		// string.
		ctm.drawText(tt, (clock_width - CP) >> 1, clock_line, clockPaint);
			
		rclock.left = (int) (widthScreen - clock_multiple * clock_width ) >> 1;
		rclock.right = (int) (rclock.left + clock_multiple * clock_width);
		// The destination rectangle is the bitmap scaled by clock_multiple and centred in the
		// view.
		rclock.top = (int) (heightScreen - clock_multiple * clock_height) >> 1 ;
		rclock.bottom = (int) (rclock.top + clock_multiple * clock_height);
		
		// Scaling through the destination rect relies on the paint's FILTER_BITMAP_FLAG to smooth
		// the enlarged pixels.
		cc.drawBitmap(btm, null, rclock, clockPaint);
	}
}
