/*
 * Static helpers that read and write new-word rows through the content provider at
 * OnyxNewWordItem.CONTENT_URI. Items become ContentValues through
 * OnyxNewWordItem.Columns.createColumnData, and cursor rows become items through readColumnData.
 * insert works as an upsert keyed on the word text. Before writing, it assigns the word to
 * whichever group OnyxNewWordGroupCenter reports as checked, so a call to
 * OnyxNewWordGroupCenter.updateGroupState decides where later words land. The read methods log
 * exceptions and return an empty list, 0 or null, while delete, update and clearNewWord let
 * provider exceptions propagate.
 */
package com.vallezo.android.sdk.data.newword;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.vallezo.android.sdk.utils.FileUtils;
import com.vallezo.android.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OnyxNewWordCenter {
    public final static String TAG = OnyxNewWordCenter.class.getSimpleName();
    /**
     * Same authority string as OnyxNewWordGroupCenter.PROVIDER_AUTHORITY, which
     * OnyxNewWordGroupItem uses to build the group table URI.
     */
    public final static String PROVIDER_AUTHORITY = "com.vallezo.android.sdk.OnyxNewWordProvider";

    /**
     * Returns false at once when the item has no save date. Otherwise it sets the group, then
     * either rewrites the existing row for the same word or inserts a new one, and stores the
     * resulting row ID back into the item.
     */
    public static boolean insert(Context context, OnyxNewWordItem item) {
        if (item != null && StringUtils.isNullOrEmpty(item.getSaveDate())) {
            return false;
        }
        // Looks up the first group row whose state is GROUP_STATE_CHECK (1). If there is none, the
        // item keeps the group the caller gave it.
        OnyxNewWordGroupItem groupItem = OnyxNewWordGroupCenter.getCurrentGroup(context, OnyxNewWordGroupItem.GROUP_STATE_CHECK);
        if (groupItem != null) {
            item.setGroup(groupItem.getGroup());
        }
        Cursor cursor = null;
        try {
            String[] args = new String[]{item.getNewWord()};
            cursor = context.getContentResolver().query(OnyxNewWordItem.CONTENT_URI, null,
                    "new_word=?", args, null);
            // If the word already exists, the item takes the first match's ID. Every row with that
            // word is then overwritten with the item's values, and true is returned whatever count
            // the update reports.
            if (cursor != null && cursor.moveToFirst()) {
                item.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                context.getContentResolver().update(OnyxNewWordItem.CONTENT_URI, OnyxNewWordItem.Columns.createColumnData(item),
                        "new_word=?", args);
                return true;
            }

            Uri uri = context.getContentResolver().insert(OnyxNewWordItem.CONTENT_URI,
                    OnyxNewWordItem.Columns.createColumnData(item));
            if (uri == null) {
                return false;
            }
            // The provider's returned URI ends in the new row ID; for example, a URI ending in /42
            // sets the item ID to 42. A non-numeric segment throws NumberFormatException, which
            // the catch turns into a false result.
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
     * Deletes the row whose ID is appended to the URI and returns true when at least one row was
     * removed. The assert only fires when assertions are enabled.
     */
    public static boolean delete(Context context, OnyxNewWordItem item) {
        Uri uri = Uri.withAppendedPath(OnyxNewWordItem.CONTENT_URI, String.valueOf(item.getId()));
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
     * Rewrites every column of the row addressed by the item's ID. It returns false when no row
     * matched.
     */
    public static boolean update(Context context, OnyxNewWordItem item) {
        Uri uri = Uri.withAppendedPath(OnyxNewWordItem.CONTENT_URI, String.valueOf(item.getId()));
        int ret = context.getContentResolver().update(uri,
                OnyxNewWordItem.Columns.createColumnData(item),
                null,
                null);
        if (ret <= 0) {
            return false;
        }
        assert (ret == 1);
        return true;
    }

    /**
     * Picks the filter as follows: isSignGroup true selects words with a null group, and this
     * overrides groupName. Otherwise a non-null groupName selects that group, and with neither set
     * every word is returned. For example, groupName "A" with isSignGroup true queries "group_name
     * is null". orderType is passed straight through as the SQL sort order.
     */
    public static List<OnyxNewWordItem> getAllNewWord(Context context, String groupName, boolean isSignGroup, String orderType) {
        List<OnyxNewWordItem> result = new ArrayList<>();
        String where = null;
        String[] argValue = null;
        if (groupName != null) {
            where = "group_name=?";
            argValue = new String[]{groupName};
        }
        if (isSignGroup) {
            where = "group_name is null";
            argValue = null;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(OnyxNewWordItem.CONTENT_URI, null,
                    where, argValue, orderType);
            if (cursor != null && cursor.moveToFirst()) {
                // do/while is used because moveToFirst has already positioned the cursor on the
                // first row, so that row must be read before advancing.
                do {
                    OnyxNewWordItem item = OnyxNewWordItem.Columns.readColumnData(cursor);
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
     * Applies the same filter rules as getAllNewWord but returns only the row count. It gives 0
     * when nothing matches or the query fails.
     */
    public static int queryGroupNewWord(Context context, String groupName, boolean isSignGroup) {
        int result = 0;
        String where = null;
        String[] argValue = null;
        if (groupName != null) {
            where = "group_name=?";
            argValue = new String[]{groupName};
        }
        if (isSignGroup) {
            where = "group_name is null";
            argValue = null;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(OnyxNewWordItem.CONTENT_URI, null,
                    where, argValue, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getCount();
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        } finally {
            FileUtils.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Returns the first row whose word equals newWord exactly, or null when there is no match or
     * an exception occurs.
     */
    public static OnyxNewWordItem query(Context context, String newWord) {
        OnyxNewWordItem item = null;
        Cursor cursor = null;
        try {
            String[] args = new String[]{newWord};
            cursor = context.getContentResolver().query(OnyxNewWordItem.CONTENT_URI, null,
                    "new_word=?", args, null);
            if (cursor != null && cursor.moveToFirst()) {
                item = OnyxNewWordItem.Columns.readColumnData(cursor);
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        } finally {
            FileUtils.closeQuietly(cursor);
        }
        return item;
    }

    /**
     * A null startDate deletes every word. Otherwise it deletes rows whose save_data lies between
     * startDate and endDate, both bounds inclusive. It returns true only if at least one row was
     * deleted.
     */
    public static boolean clearNewWord(Context context, String startDate, String endDate) {
        int ret = 0;
        if (startDate == null) {
            ret = context.getContentResolver().delete(OnyxNewWordItem.CONTENT_URI,
                    null,
                    null);
        } else {
            // Despite the variable name, this string is the WHERE clause of the delete, not an
            // ordering.
            String orderBy = "save_data>=?  and save_data<=?";
            String[] args = new String[]{startDate, endDate};
            ret = context.getContentResolver().delete(OnyxNewWordItem.CONTENT_URI,
                    orderBy,
                    args);
        }
        return ret > 0;
    }

}
