/*
 * Holds one new-word group row and maps it to and from provider data. The nested Columns class
 * defines the column names, builds ContentValues for inserts and updates, and rebuilds items from
 * cursor rows. CONTENT_URI combines the authority from OnyxNewWordGroupCenter with the table name.
 * A new item starts unchecked (-1) with ID -1 until the provider assigns one.
 */
package com.vallezo.android.sdk.data.newword;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class OnyxNewWordGroupItem {
    public static final int GROUP_STATE_CHECK = 1;
    public static final int GROUP_STATE_UNCHECK = -1;

    private final static int sInvalidID = -1;
    /**
     * Stays -1 until insert or readColumnData sets it. delete or update on an unsaved item
     * therefore targets a URI ending in /-1.
     */
    private long mId = -1;
    public String groupName;// 分组
    public String saveDate;
    /**
     * Starts unchecked. Only updateGroupState or an explicit setState call marks a group as
     * checked (1).
     */
    public int state = GROUP_STATE_UNCHECK;
    public String stringReserved;
    public int intReserved;
    public static final String DB_TABLE_NAME = "NewWordGroup";
    /**
     * Resolves to the provider authority followed by /NewWordGroup. OnyxNewWordGroupCenter appends
     * a row ID to this URI for single-row delete and update.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + OnyxNewWordGroupCenter.PROVIDER_AUTHORITY + "/"
            + DB_TABLE_NAME);

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getSaveDate() {
        return saveDate;
    }

    public void setSaveDate(String saveDate) {
        this.saveDate = saveDate;
    }

    public String getGroup() {
        return groupName;
    }

    public void setGroup(String group) {
        this.groupName = group;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStringReserved() {
        return stringReserved;
    }

    public void setStringReserved(String stringReserved) {
        this.stringReserved = stringReserved;
    }

    public int getIntReserved() {
        return intReserved;
    }

    public void setIntReserved(int intReserved) {
        this.intReserved = intReserved;
    }

    public static final class Columns implements BaseColumns {
        public final static String GROUP_NAME = "group_name";
        public final static String SAVE_DATE = "save_date";
        public final static String STATE = "state";
        public final static String STRING_RESERVED = "string_reserved";
        public final static String INT_RESERVED = "int_reserved";

        /**
         * Column indexes are cached in statics on the first readColumnData call and reused for
         * every later cursor. Every cursor passed in must therefore have the same column layout;
         * the shown callers all query with a null projection. The initial values are overwritten
         * before use.
         */
        private static int sColumnID = -1;
        private static int sColumnGroup = -1;
        private static int sColumnSaveDate = -1;
        private static int sColumnState = -1;
        private static int sColumnStringReserved = 0;
        private static int sColumnIntReserved = 0;

        private static boolean sInitedColumnIndexes = false;

        /**
         * Writes all five data columns but not _ID, so an update replaces every stored field with
         * the item's values, nulls included.
         */
        public static ContentValues createColumnData(OnyxNewWordGroupItem item) {
            ContentValues values = new ContentValues();
            values.put(GROUP_NAME, item.getGroup());
            values.put(SAVE_DATE, item.getSaveDate());
            values.put(STATE, item.getState());
            values.put(STRING_RESERVED, item.getStringReserved());
            values.put(INT_RESERVED, item.getIntReserved());
            return values;
        }

        /**
         * Reads the row the cursor is currently on, so the caller must have moved it to a valid
         * row first. getColumnIndex returns -1 for a column the cursor lacks, and that -1 is
         * cached like any other index.
         */
        public static OnyxNewWordGroupItem readColumnData(Cursor cursor) {

            if (!sInitedColumnIndexes) {
                sColumnID = cursor.getColumnIndex(_ID);
                sColumnGroup = cursor.getColumnIndex(GROUP_NAME);
                sColumnSaveDate = cursor.getColumnIndex(SAVE_DATE);
                sColumnState = cursor.getColumnIndex(STATE);
                sColumnStringReserved = cursor.getColumnIndex(STRING_RESERVED);
                sColumnIntReserved = cursor.getColumnIndex(INT_RESERVED);
                sInitedColumnIndexes = true;
            }

            long id = cursor.getLong(sColumnID);
            String groupName = cursor.getString(sColumnGroup);
            String saveData = cursor.getString(sColumnSaveDate);
            int state = cursor.getInt(sColumnState);
            String stringReserved = cursor.getString(sColumnStringReserved);
            int intReserved = cursor.getInt(sColumnIntReserved);

            OnyxNewWordGroupItem item = new OnyxNewWordGroupItem();
            item.setId(id);
            item.setGroup(groupName);
            item.setSaveDate(saveData);
            item.setState(state);
            item.setStringReserved(stringReserved);
            item.setIntReserved(intReserved);
            return item;
        }
    }

}
