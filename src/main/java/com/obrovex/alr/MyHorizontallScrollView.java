package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Holds the toolbar buttons (vis_button) and scrolls them sideways when they do not fit. On e-ink
 * devices its edges neither fade nor glow on overscroll, which would only add screen refreshes.
 */
public class MyHorizontallScrollView extends HorizontalScrollView {

	public MyHorizontallScrollView(Context context) {
		super(context);
		init();
	}

	public MyHorizontallScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		if (AlApp.isDevice0() != 0) {
			setHorizontalFadingEdgeEnabled(false);
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
	}
}
