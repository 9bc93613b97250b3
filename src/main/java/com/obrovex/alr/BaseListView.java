/*
 * A ListView with the same key paging and device-specific drawing as BaseGridView, but it pages by
 * whole rows with setSelectionFromTop. onKeyDown turns the volume keys, and on some device kinds
 * page or scan-code keys, into scrollToPrevious or scrollToNext, and onKeyUp consumes the matching
 * releases. init enables fast scrolling only on device kind 0, and invalidate and onDraw add
 * redraw steps for device kinds 1 and 2.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

import com.obrovex.util.APIWrap;
import com.obrovex.util.N2EpdController;

import java.lang.reflect.Method;

public class BaseListView extends ListView {
    /**
     * Cached invalidate(int) method found by reflection; stays null until a lookup succeeds.
     */
    Method m = null;

    public BaseListView(Context context) {
        super(context);

        init();
    }

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public BaseListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        if (AlApp.isDevice0() == 0) {
            setFastScrollEnabled(true);
            if (AlApp.IS_API >= 11) {
                APIWrap.setWrapFastScrollAlwaysVisible(this);
            }
        }
    }

    /**
     * Puts the last visible row, which may be partly shown, at the top of the list: with rows 20
     * to 29 visible, row 29 becomes the first.
     */
    private void scrollToNext() {
        int lastV = getLastVisiblePosition();
        if (lastV < getCount())
            setSelectionFromTop(lastV, 0);
    }

    /**
     * Places the row after the first visible one with its top at the bottom edge, so the old first
     * row ends up as the bottom row. With row 20 first, row 21 is positioned at a y equal to the
     * view's height.
     */
    private void scrollToPrevious() {
        int firstV = getFirstVisiblePosition() + 1;
        if (firstV >= getCount())
            firstV = getCount() - 1;
        setSelectionFromTop(firstV, getHeight());
    }

    @Override
    public void invalidate() {
        if ((AlApp.isDevice0() == 1)) {
            // Looked up until found and then reused; a failed lookup or invoke falls back to
            // super.invalidate.
            if (m == null) {
                try {
                    Class<?> c2 = super.getClass();

                    m = c2.getMethod("invalidate", int.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
            if ((m != null)) {
                try {
                    m.invoke(this, 3);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (AlApp.isDevice0() == 2) {
            // Runs before each draw on device kind 2 and requires the context to be an Activity.
            N2EpdController.setMode(2, 1, 5, (Activity) getContext());
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean p = false;
        boolean n = false;
        // The volume keys page on every device; the default branch adds keys by device kind: scan
        // codes 105 and 106 on kind 1, the page keys on kinds 3 and 8, and key codes 143 and 144
        // on kind 4.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                p = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                n = true;
                break;
            default:
                if (AlApp.isDevice0() == 1) {
                    if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                        switch (event.getScanCode()) {
                            case 105:
                                p = true;
                                break;
                            case 106:
                                n = true;
                                break;
                        }
                    }
                } else if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_PAGE_UP:
                            p = true;
                            break;
                        case KeyEvent.KEYCODE_PAGE_DOWN:
                            n = true;
                            break;
                    }
                } else if (AlApp.isDevice0() == 4) {
                    switch (keyCode) {
                        case 143:
                            p = true;
                            break;
                        case 144:
                            n = true;
                            break;
                    }
                }
                break;
        }

        if (p) {
            scrollToPrevious();
            return true;
        } else if (n) {
            scrollToNext();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returns true for each key that onKeyDown pages with, so its release never reaches
        // super.onKeyUp.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }
        if (AlApp.isDevice0() == 1) {
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                switch (event.getScanCode()) {
                    case 105:
                    case 106:
                        return true;
                }
            }
        } else if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_UP:
                    return true;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    return true;
            }
        } else if (AlApp.isDevice0() == 4) {
            switch (keyCode) {
                case 143:
                    return true;
                case 144:
                    return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
