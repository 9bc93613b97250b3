/*
 * Extends TextView so text can be laid out on fixed vertical metrics, all in pixels: a line pitch
 * (leading), a distance from the top edge to the first baseline, and a gap from the last baseline
 * to the bottom edge. The values come from the AlignTextView styleable attributes in commonInit or
 * from the setters, and each path sets mRequiresAdjustment. adjustMetrics then turns the targets
 * into line spacing and top and bottom padding, using the current paint's font metrics. onMeasure
 * reruns that conversion before every measure, so a changed text size is picked up. The view also
 * keeps a checked flag that swaps its background and text colour.
 */
package com.vallezo.android.sdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vallezo.android.sdk.R;

public class AlignTextView extends TextView {
    /**
     * Passed as defStyle by the two-argument constructor, so no default style attribute is
     * consulted.
     */
    public static final int DEFAULT_BEHAVIOR = 0;
    /**
     * Target distance in px from the top edge to the first baseline; 0 keeps the existing top
     * padding.
     */
    private int mFirstLineLeading;
    /**
     * Only when this is true do onMeasure and the setters call adjustMetrics.
     */
    private boolean mRequiresAdjustment = false;
    /**
     * Target distance in px from the last baseline to the bottom edge; 0 keeps the existing bottom
     * padding.
     */
    private int mLastLineDescent;
    /**
     * Target baseline-to-baseline distance in px; 0 leaves the line spacing untouched.
     */
    private int mLeading;
    private boolean isChecked = false;

    /**
     * Skips commonInit, so all metrics stay 0 and nothing is adjusted until a setter is called.
     */
    public AlignTextView(Context context) {
        super(context);
        mLeading = 0;
        mFirstLineLeading = 0;
        mLastLineDescent = 0;
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context, attrs, DEFAULT_BEHAVIOR, 0);
    }

    public AlignTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context, attrs, defStyle, 0);
    }

    /**
     * Ascent is negative, so with leading 40, ascent -30 and descent 8 the natural line height is
     * 38 and 2px of extra spacing is added. firstLineLeading 40 gives top padding 10, which puts
     * the first baseline 40px down, and lastLineDescent 12 gives bottom padding 4.
     */
    private void adjustMetrics() {
        TextPaint paint = getPaint();
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        int extraPadding;
        if (mLeading != 0) {
            int lineHeight = fontMetricsInt.descent - fontMetricsInt.ascent;
            extraPadding = mLeading - lineHeight;
            setLineSpacing((float) extraPadding, 1.0F);
        }

        int paddingTop;
        if (mFirstLineLeading != 0) {
            paddingTop = mFirstLineLeading + fontMetricsInt.ascent;
        } else {
            paddingTop = getPaddingTop();
        }

        int paddingBottom;
        if (mLastLineDescent != 0) {
            paddingBottom = mLastLineDescent - fontMetricsInt.descent;
        } else {
            paddingBottom = getPaddingBottom();
        }
        setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), paddingBottom);
    }

    /**
     * firstLineLeading falls back to leading, so setting only leading also fixes the first
     * baseline. When either edge metric is nonzero, font padding is turned off so the computed
     * padding counts from the real ascent and descent.
     */
    private void commonInit(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.AlignTextView, defStyle, defStyleRes);

        try {
            mLeading = a.getDimensionPixelSize(R.styleable.AlignTextView_leading, 0);
            mFirstLineLeading = a.getDimensionPixelSize(R.styleable.AlignTextView_firstLineLeading, mLeading);
            mLastLineDescent = a.getDimensionPixelSize(R.styleable.AlignTextView_lastLineDescent, 0);
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            a.recycle();
        }

        if (mFirstLineLeading == 0 && mLastLineDescent == 0) {
            if (mLeading != 0) {
                mRequiresAdjustment = true;
            }
        } else {
            setIncludeFontPadding(false);
            mRequiresAdjustment = true;
        }

    }

    private void refreshRequireAdjustment() {
        mRequiresAdjustment = mLeading != 0 || mLastLineDescent != 0 || mFirstLineLeading != 0;
    }

    public int getFirstLineLeading() {
        return mFirstLineLeading;
    }

    public int getLastLineDescent() {
        return mLastLineDescent;
    }

    public int getLeading() {
        return mLeading;
    }

    public boolean isChecked() {
        return this.isChecked;
    }

    /**
     * Metrics are applied before super.onMeasure so the new spacing and padding count toward the
     * measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRequiresAdjustment) {
            adjustMetrics();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the background and text colour for the chosen or plain state, then stores the flag that
     * isChecked returns.
     */
    public void setChecked(boolean isChecked) {
        if (isChecked) {
            setBackgroundResource(R.drawable.font_size_button_chosen_bg);
            setTextColor(getResources().getColor(android.R.color.white));
        } else {
            setBackgroundResource(R.drawable.imagebtn_bg);
            setTextColor(getResources().getColor(android.R.color.black));
        }
        this.isChecked = isChecked;
    }

    /**
     * Unchanged values are ignored; otherwise the flag is recomputed, the metrics are applied at
     * once and the view is redrawn.
     */
    public void setFirstLineLeading(int firstLineLeading) {
        if (this.mFirstLineLeading != firstLineLeading) {
            this.mFirstLineLeading = firstLineLeading;
            this.refreshRequireAdjustment();
            if (mRequiresAdjustment) {
                adjustMetrics();
            }

            invalidate();
        }
    }

    public void setLastLineDescent(int lastLineDescent) {
        if (this.mLastLineDescent != lastLineDescent) {
            this.mLastLineDescent = lastLineDescent;
            this.refreshRequireAdjustment();
            if (mRequiresAdjustment) {
                adjustMetrics();
            }

            invalidate();
        }
    }

    /**
     * Same pattern as the other two setters; a new leading changes only the line spacing, not the
     * edge padding.
     */
    public void setLeading(int leading) {
        if (this.mLeading != leading) {
            this.mLeading = leading;
            this.refreshRequireAdjustment();
            if (mRequiresAdjustment) {
                adjustMetrics();
            }

            invalidate();
        }
    }
}
