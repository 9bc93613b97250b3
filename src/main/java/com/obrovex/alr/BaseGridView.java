/*
 * A GridView that pages through its items with hardware keys and adapts drawing and scrolling to
 * the device kind that AlApp.isDevice0 reports. onKeyDown maps the volume keys, and on some device
 * kinds page or scan-code keys, to a page back or forward, and onKeyUp swallows the matching
 * releases. The constructors share init, which turns on fast scrolling for device kind 0, while
 * invalidate and onDraw add device-specific redraw steps. columnCount reads the column count
 * through APIWrap or, on old APIs, by reflection.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.GridView;

import com.obrovex.util.APIWrap;
import com.obrovex.util.N2EpdController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseGridView extends GridView {
    /**
     * Cached reflective handle to an invalidate(int) method; stays null until invalidate finds
     * one.
     */
    Method m = null;

    public BaseGridView(Context context) {
        super(context);

        init();
    }

    public BaseGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public BaseGridView(Context context, AttributeSet attrs, int defStyle) {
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
     * Jumps so the item after the last visible one comes first: with items 10 to 19 visible the
     * span is 9 and the selection goes to 20, clamped to the last item.
     */
    private void scrollToNext() {
        int lastV = getLastVisiblePosition();
        int firstV = getFirstVisiblePosition();

        lastV = lastV - firstV;

        firstV = firstV + lastV + 1;
        if (firstV >= getCount())
            firstV = getCount() - 1;
        setSelection(firstV);
    }

    /**
     * Moves back by the visible span so the old first item stays on screen: with items 20 to 29
     * visible it selects 11, never going below 0.
     */
    private void scrollToPrevious() {
        int lastV = getLastVisiblePosition();
        int firstV = getFirstVisiblePosition();

        lastV = lastV - firstV;
        firstV = firstV - lastV;

        if (firstV < 0)
            firstV = 0;
        setSelection(firstV);
    }

    /**
     * Returns 0 when the reflective read throws, for example if the field is absent.
     */
    protected final int columnCount() {
        if (AlApp.IS_API >= 11) {
            return APIWrap.getNumColumns(this);
        } else {
            int result = 0;

            // older APIs have no getter, read the private field
            try {
                Field field = GridView.class.getDeclaredField("mNumColumns");

                if (field != null) {
                    field.setAccessible(true);
                    result = (Integer) field.get(this);
                    field.setAccessible(false);
                }
            } catch (Exception e) {
            }

            return result;
        }
    }

    @Override
    public void invalidate() {
        if (AlApp.isDevice0() == 1) {
            // The lookup is retried on each call until it succeeds and is then reused; getMethod
            // searches the runtime class, including its public inherited methods.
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
                    // On success the plain invalidate is skipped; if the call throws, control
                    // falls through to super.invalidate.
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
            // Switches the display mode before each draw on device kind 2; the cast requires the
            // view's context to be an Activity.
            N2EpdController.setMode(2, 1, 5, (Activity) getContext());
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean p = false;
        boolean n = false;
        // p and n record a page back or forward; the volume keys page on every device, other keys
        // only on the matching device kind.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                p = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                n = true;
                break;
            default:
                if (AlApp.isDevice0() == 1) {
                    // On device kind 1 the paging keys arrive as KEYCODE_UNKNOWN and are told
                    // apart by their scan codes.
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
        // Consumes the releases of the same keys that onKeyDown pages with, so super.onKeyUp never
        // sees them.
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
