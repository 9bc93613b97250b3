package com.obrovex.alr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A header or status line field. The styleable MyTextView gives its text size. With a pattern
 * (e-ink devices) its width is that of the pattern text, e.g. "88888/88888", so that a new value
 * does not change the layout of the status line. With the line on it draws a separator under
 * itself in its text colour. Two pages' header texts, joined by '\uffff', are drawn each over its
 * half.
 */
public class MyTextView extends TextView {
	private String pattern = null;
	private boolean line = false;
	private final Paint linePaint = new Paint();

	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTextView, defStyle, 0);
		float size = a.getDimension(R.styleable.MyTextView_textSize, 0);
		a.recycle();
		if (size > 0)
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
		requestLayout();
	}

	public void setLine(boolean line) {
		if (this.line != line) {
			this.line = line;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (pattern != null && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			int w = (int) (getPaint().measureText(pattern) + 0.5f) + getCompoundPaddingLeft() + getCompoundPaddingRight();
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize(w, widthMeasureSpec), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Two pages' header texts come joined by '\uffff': each is drawn over its own half, in the
		// view's horizontal gravity.
		String text = getText().toString();
		int split = text.indexOf('\uffff');
		if (split < 0)
			super.onDraw(canvas);
		else {
			TextPaint paint = getPaint();
			paint.setColor(getCurrentTextColor());
			int half = (getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight()) / 2;
			int gravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
			String[] parts = {text.substring(0, split), text.substring(split + 1)};
			for (int i = 0; i < 2; i++) {
				String part = TextUtils.ellipsize(parts[i], paint, half, TextUtils.TruncateAt.END).toString();
				float free = half - paint.measureText(part);
				float x = getCompoundPaddingLeft() + i * half
						+ (gravity == Gravity.RIGHT ? free : gravity == Gravity.CENTER_HORIZONTAL ? free / 2 : 0);
				canvas.drawText(part, x, getBaseline(), paint);
			}
		}
		if (line) {
			linePaint.setColor(getCurrentTextColor());
			int y = getHeight() - 1;
			canvas.drawLine(0, y, getWidth(), y, linePaint);
		}
	}
}
