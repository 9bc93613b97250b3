/*
 * Static helpers for the new-word group table at OnyxNewWordGroupItem.CONTENT_URI: an upsert keyed
 * on group name, delete and update by row ID, and lookups. Each group row carries a state column.
 * updateGroupState makes one group name checked and unchecks the rest, and getCurrentGroup reads a
 * row back by state. OnyxNewWordCenter.insert calls getCurrentGroup to choose the group for each
 * new word. Query methods log exceptions and return null, an empty list or false instead of
 * throwing.
 */
package com.vallezo.android.sdk.data.newword;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.vallezo.android.sdk.utils.FileUtils;
import com.vallezo.android.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OnyxNewWordGroupCenter {
    private final static String TAG = OnyxNewWordGroupCenter.class.getSimpleName();

    /**
     * Also read by OnyxNewWordGroupItem to build CONTENT_URI, so changing it moves the group table
     * URI as well.
     */
    public final static String PROVIDER_AUTHORITY = "com.vallezo.android.sdk.OnyxNewWordProvider";

    /**
     * Rejects items without a save date. Otherwise it looks for a row with the same group name: if
     * one exists, the item takes its ID and every row with that name is overwritten, and if not, a
     * new row is inserted.
     */
    public static boolean insert(Context context, OnyxNewWordGroupItem item) {
        if (item != null && StringUtils.isNullOrEmpty(item.getSaveDate())) {
            return false;
        }
        Cursor cursor = null;
        try {
            String[] args = new String[]{item.getGroup()};
            cursor = context.getContentResolver().query(OnyxNewWordGroupItem.CONTENT_URI, null,
                    OnyxNewWordGroupItem.Columns.GROUP_NAME + "=?", args, null);
            // Returns true here whatever count the update reports, even if the update changed
            // nothing.
            if (cursor != null && cursor.moveToFirst()) {
                item.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                context.getContentResolver().update(OnyxNewWordGroupItem.CONTENT_URI, OnyxNewWordGroupItem.Columns.createColumnData(item),
                        OnyxNewWordGroupItem.Columns.GROUP_NAME + "=?", args);
                return true;
            }

            Uri uri = context.getContentResolver().insert(OnyxNewWordGroupItem.CONTENT_URI,
                    OnyxNewWordGroupItem.Columns.createColumnData(item));
            if (uri == null) {
                return false;
            }
            // The new row ID is parsed from the last URI segment, so a URI ending in /7 sets ID 7.
            // A non-numeric segment throws, the exception is caught, and the method returns false.
            String segment = uri.getLastPathSegment();
            if (segment != null) {
                item.setId(Long.parseLong(segment));
                return true;
            }

        } catch (Exception e) {
            Log.i(TAG, e.toString());
        } finally {
            FileUtils.closeQuietly(cursor);
        }
        return false;
    }

    /**
     * Deletes by the item's row ID and returns true when at least one row was removed.
     */
    public static boolean delete(Context context, OnyxNewWordGroupItem item) {
        Uri uri = Uri.withAppendedPath(OnyxNewWordGroupItem.CONTENT_URI, String.valueOf(item.getId()));
        int ret = context.getContentResolver().delete(uri,
                null,
                null);
        if (ret <= 0) {
            return false;
        }
        assert (ret == 1);
        return true;
    }

    /**
     * Overwrites all stored columns of the row with the item's ID, including null fields.
     */
    public static boolean update(Context context, OnyxNewWordGroupItem item) {
        Uri uri = Uri.withAppendedPath(OnyxNewWordGroupItem.CONTENT_URI, String.valueOf(item.getId()));
        int ret = context.getContentResolver().update(uri,
                OnyxNewWordGroupItem.Columns.createColumnData(item),
                null,
                null);
        if (ret <= 0) {
            return false;
        }
        assert (ret == 1);
        return true;
    }

    /**
     * Two updates in order: rows named like the item get GROUP_STATE_CHECK, then rows with any
     * other name get GROUP_STATE_UNCHECK. If the name matches no row, the second update still
     * unchecks the others, so getCurrentGroup afterwards finds no checked group.
     */
    public static void updateGroupState(Context context, OnyxNewWordGroupItem item) {
        String[] args = new String[]{item.getGroup()};
        ContentValues values = new ContentValues();
        values.put(OnyxNewWordGroupItem.Columns.STATE, OnyxNewWordGroupItem.GROUP_STATE_CHECK);
        context.getContentResolver().update(OnyxNewWordGroupItem.CONTENT_URI, values,
                OnyxNewWordGroupItem.Columns.GROUP_NAME + "=?", args);

        args = new String[]{item.getGroup()};
        values = new ContentValues();
        values.put(OnyxNewWordGroupItem.Columns.STATE, OnyxNewWordGroupItem.GROUP_STATE_UNCHECK);
        context.getContentResolver().update(OnyxNewWordGroupItem.CONTENT_URI, values,
                OnyxNewWordGroupItem.Columns.GROUP_NAME + "!=?", args);
    }

    /**
     * The state is bound as a string argument. The method returns the first row with that state,
     * or null when none matches or the query fails. With several checked rows, the row order from
     * the provider decides which one is returned.
     */
    public static OnyxNewWordGroupItem getCurrentGroup(Context context, int state) {
        OnyxNewWordGroupItem item = null;
        Cursor cursor = null;
        try {
            String[] args = new String[]{String.valueOf(state)};
            cursor = context.getContentResolver().query(OnyxNewWordGroupItem.CONTENT_URI, null,
                    OnyxNewWordGroupItem.Columns.STATE + "=?", args, null);
            if (cursor != null && cursor.moveToFirst()) {
                item = OnyxNewWordGroupItem.Columns.readColumnData(cursor);
            }

        } catch (Exception e) {
            Log.i(TAG, e.toString());
        } finally {
            FileUtils.closeQuietly(cursor);
        }
        return item;
    }

    /**
     * Returns every group row in provider order, or an empty list when there are none or the query
     * fails.
     */
    public static List<OnyxNewWordGroupItem> getAllGroup(Context context) {
        List<OnyxNewWordGroupItem> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(OnyxNewWordGroupItem.CONTENT_URI, null,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    OnyxNewWordGroupItem item = OnyxNewWordGroupItem.Columns.readColumnData(cursor);
                    result.add(item);
                }
                while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Log.i(TAG, e.toString());
        } finally {
            FileUtils.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Returns the first group whose name equals groupName exactly, or null.
     */
    public static OnyxNewWordGroupItem query(Context context, String groupName) {
        OnyxNewWordGroupItem item = null;
        Cursor cursor = null;
        try {
            String[] args = new String[]{groupName};
            cursor = context.getContentResolver().query(OnyxNewWordGroupItem.CONTENT_URI, null,
                    OnyxNewWordGroupItem.Columns.GROUP_NAME + "=?", args, null);
            if (cursor != null && cursor.moveToFirst()) {
                item = OnyxNewWordGroupItem.Columns.readColumnData(cursor);
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        } finally {
            FileUtils.closeQuietly(cursor);
        }
        return item;
    }
}
