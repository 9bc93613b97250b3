/*
 * Dims this layout's children by drawing a translucent black overlay over each child after it is
 * drawn, with the strength set through setBright.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BrightLayout extends LinearLayout {
    private int levelBright = 0;

    public BrightLayout(Context context) {
        super(context);
    }

    public BrightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);

        // No overlay is drawn when PrefManager.isEink0 holds and the device kind is not 0.
        if (PrefManager.isEink0() && AlApp.isDevice0() != 0)
            return result;

        if (levelBright > 0) {
            int k;
            if (ProfileManager.isBrightnessSlide()) {
                // Slider mode scales the level by 2.55 into the alpha byte: level 50 gives 127,
                // which becomes 0x7F000000.
                k = (int) (levelBright * 2.55);
                k = k << 24;
            } else {
                // Stepped mode has fixed alphas for levels 1 to 7, and any other level draws
                // nothing. Alphas of 128 and up make k negative, which still holds the right ARGB
                // bits.
                switch (levelBright) {
                    case 1:
                        k = 12 << 24;
                        break;
                    case 2:
                        k = 25 << 24;
                        break;
                    case 3:
                        k = 43 << 24;
                        break;
                    case 4:
                        k = 64 << 24;
                        break;
                    case 5:
                        k = 89 << 24;
                        break;
                    case 6:
                        k = 128 << 24;
                        break;
                    case 7:
                        k = 169 << 24;
                        break;
                    default:
                        return result;
                }
            }

            // Only the alpha byte is set, so the overlay is black. It covers this child only.
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            canvas.drawColor(k);
            canvas.restore();
        }
        return result;
    }

    public void setBright(int l) {
        // invalidate redraws the children so the new level takes effect.
        this.levelBright = l;
        invalidate();
    }
}
