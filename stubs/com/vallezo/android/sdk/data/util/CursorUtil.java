// Stand-in for the e-ink device SDK's CursorUtil (not served): reads a column of the current row; a
// column index of -1 (column absent) gives 0 or null.
package com.vallezo.android.sdk.data.util;

import android.database.Cursor;

public class CursorUtil {

    public static long getLong(Cursor cursor, int index) {
        return index < 0 ? 0 : cursor.getLong(index);
    }

    public static int getInt(Cursor cursor, int index) {
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public static String getString(Cursor cursor, int index) {
        return index < 0 ? null : cursor.getString(index);
    }
}
