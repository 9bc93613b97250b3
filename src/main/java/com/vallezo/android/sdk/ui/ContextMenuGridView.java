/*
 * Overrides D-pad navigation in a paged grid so that focus moves only between cells whose child
 * view has a non-null tag, skipping untagged cells. Item positions are used as child indexes, and
 * the column count comes from the paged adapter's page layout. Each successful move requests a
 * DW-mode refresh through EpdController before setSelection and returns true. Returning false at a
 * row edge leaves the key unhandled, and the remaining cases fall through to the parent handler.
 */
package com.vallezo.android.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.vallezo.android.sdk.device.EpdController;
import com.vallezo.android.sdk.device.EpdController.UpdateMode;

public class ContextMenuGridView extends OnyxGridView {
    /**
     * Constant true, so the AssertionError branches below never throw; those paths fall through to
     * super.onKeyDown instead.
     */
    static final boolean ASSERTIONS_DISABLED = true;

    public ContextMenuGridView(Context context) {
        super(context);
    }

    public ContextMenuGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int i = getSelectedItemPosition();
        int columns = getPagedAdapter().getPageLayout().getLayoutColumnCount();
        int columnNumber;
        int rowNumber;
        // Key codes 19 to 22 are KeyEvent's DPAD_UP, DPAD_DOWN, DPAD_LEFT and DPAD_RIGHT.
        if (keyCode == 19) {
            i -= columns;
            if (i >= 0) {
                // Walks straight up the same column; from position 7 with 3 columns it tries 4,
                // then 1.
                for (rowNumber = i; rowNumber >= 0; rowNumber -= columns) {
                    if (getChildAt(rowNumber).getTag() != null) {
                        EpdController.invalidate(this, UpdateMode.DW);
                        setSelection(rowNumber);
                        return true;
                    }
                }

                // With no tagged cell above, it scans leftward along the target row, from i down
                // to that row's first cell at i / columns * columns.
                for (rowNumber = i; rowNumber >= i / columns * columns; --rowNumber) {
                    if (getChildAt(rowNumber).getTag() != null) {
                        EpdController.invalidate(this, UpdateMode.DW);
                        setSelection(rowNumber);
                        return true;
                    }
                }

                if (!ASSERTIONS_DISABLED) {
                    throw new AssertionError();
                }
            }
        } else if (keyCode == 20) {
            i += columns;
            if (i < this.getCount()) {
                // Walks down the same column until it finds a tagged cell or runs past the last
                // item.
                for (rowNumber = i; rowNumber < this.getCount(); rowNumber += columns) {
                    if (getChildAt(rowNumber).getTag() != null) {
                        EpdController.invalidate(this, UpdateMode.DW);
                        this.setSelection(rowNumber);
                        return true;
                    }
                }

                // Same fallback as for up: scans left from i to the start of its row.
                for (rowNumber = i; rowNumber >= i / columns * columns; --rowNumber) {
                    if (getChildAt(rowNumber).getTag() != null) {
                        EpdController.invalidate(this, UpdateMode.DW);
                        setSelection(rowNumber);
                        return true;
                    }
                }

                if (!ASSERTIONS_DISABLED) {
                    throw new AssertionError();
                }
            }
        } else if (keyCode == 21) {
            i -= 1;
            if (i >= 0) {
                if (columns == 1) {
                    return false;
                }

                // True when the current cell is in the first column; for example, position 3 with
                // 3 columns gives 4 % 3 == 1, and the key is left unhandled.
                if ((this.getSelectedItemPosition() + 1) % columns == 1) {
                    return false;
                }

                if (getChildAt(i).getTag() != null) {
                    EpdController.invalidate(this, UpdateMode.DW);
                    setSelection(i);
                    return true;
                }
            }
        } else if (keyCode == 22) {
            i++;
            if (i < this.getCount()) {
                // If i lands on a multiple of columns, the current cell was the last in its row.
                if (i % columns == 0) {
                    return false;
                }

                if (getChildAt(i).getTag() != null) {
                    EpdController.invalidate(this, UpdateMode.DW);
                    setSelection(i);
                    return true;
                }

                // The cell to the right is untagged, so selection jumps to the first cell of the
                // next row instead.
                rowNumber = i / columns;
                // Go to the start of the next row, if there is one: with 3 columns, position 4
                // selects 6.
                columnNumber = rowNumber + 1;
                if (columnNumber * columns < this.getCount()) {
                    EpdController.invalidate(this, UpdateMode.DW);
                    setSelection(columnNumber * columns);
                    return true;
                }
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
