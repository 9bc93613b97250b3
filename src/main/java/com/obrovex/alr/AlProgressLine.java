package com.obrovex.alr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The reading progress line. The activity moves it between the status line (vis_bk_progress_left
 * or _right) and the strip under the page (vis_bk_progress). It draws the part read in the
 * progress line colour over a faint track, with a mark at the start of every chapter
 * (calcVisual.contentPlace). In bottom mode, when the status line shows nothing else, it is only a
 * thin line.
 */
public class AlProgressLine extends View {
	private int position = -1;
	private int total = -1;
	private boolean bottomMode = false;
	private final Paint paint = new Paint();

	public AlProgressLine(Context context) {
		super(context);
	}

	/** Redraws only when the position or the size changed. */
	public void setProgress(int position, int total) {
		if (position == this.position && total == this.total)
			return;
		this.position = position;
		this.total = total;
		invalidate();
	}

	/** Forgets the drawn values, so that the next setProgress redraws. */
	public void resetProgress() {
		position = -1;
		total = -1;
	}

	public void setMode0(boolean bottomMode) {
		if (this.bottomMode != bottomMode) {
			this.bottomMode = bottomMode;
			requestLayout();
		}
	}

	private int getLineHeight() {
		return (int) ((bottomMode ? 2 : 3) * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getLineHeight() * (bottomMode ? 1 : 2), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		int lh = Math.min(getLineHeight(), h);
		int color = ProfileManager.getColor(ProfileManager.COLOR_PROGRESSLINE, false);

		// The line lies at the bottom of the view; the chapter marks rise above it.
		paint.setColor((color & 0xffffff) | 0x40000000);
		canvas.drawRect(0, h - lh, w, h, paint);

		paint.setColor(color | 0xff000000);
		if (total > 0 && position > 0)
			canvas.drawRect(0, h - lh, (float) ((long) w * Math.min(position, total) / total), h, paint);

		int[] chapters = AlApp.main_calc != null ? AlApp.main_calc.contentPlace : null;
		if (chapters != null && total > 0) {
			int top = h - Math.min(lh * 2, h);
			for (int start : chapters) {
				if (start > 0 && start < total) {
					float x = (float) ((long) w * start / total);
					canvas.drawRect(x, top, x + 1, h, paint);
				}
			}
		}
	}
}
