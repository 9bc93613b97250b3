/*
 * Converts saved-word records between plain Java objects and the rows of a content provider table.
 * Callers fill an OnyxNewWordItem through its setters, and Columns.createColumnData flattens it
 * into ContentValues for writing. Columns.readColumnData rebuilds an item from the cursor's
 * current row. Column positions are cached in static fields on the first read, so every later read
 * in the process shares that one cache.
 */
package com.vallezo.android.sdk.data.newword;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class OnyxNewWordItem {
    /**
     * Address of the NewWord table in the content provider, to be used with the column names
     * defined in Columns.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.vallezo.android.sdk.OnyxNewWordProvider/NewWord");
    public static final String DB_TABLE_NAME = "NewWord";
    private static final int sInvalidID = -1;
    public String dictGuid;
    public String dictPath;
    public String explanation;
    public String group;
    public int intReserved = 0;
    /**
     * Stays -1 until setId runs, which readColumnData does with the row's _id; createColumnData
     * never writes it, so the id is not part of the values it builds.
     */
    private long mId = -1;
    public String newWord;
    public String saveDate;
    public String stringReserved;

    /**
     * Column names used in both directions. Implementing BaseColumns supplies the _id column that
     * readColumnData looks up first.
     */
    public static final class Columns implements BaseColumns {
        public static final String DICT_GUID = "dict_guid";
        public static final String DICT_PATH = "dict_path";
        public static final String EXPLANATION = "explanation";
        public static final String GROUP_NAME = "group_name";
        public static final String INT_RESERVED = "int_reserved";
        public static final String NEW_WORD = "new_word";
        public static final String SAVE_DATE = "save_data";
        public static final String STRING_RESERVED = "string_reserved";
        /**
         * These index fields are static and shared by all calls; the flag is set only after all
         * nine lookups have run.
         */
        private static int sColumnDictGuid = -1;
        private static int sColumnDictPath = -1;
        private static int sColumnExplanation = -1;
        private static int sColumnGroup = -1;
        private static int sColumnID = -1;
        private static int sColumnIntReserved = 0;
        private static int sColumnNewWord = -1;
        private static int sColumnSaveDate = -1;
        private static int sColumnStringReserved = 0;
        private static boolean sInitedColumnIndexes = false;

        /**
         * Copies eight fields through the getters and leaves _id out. Null strings are stored as
         * null values, which ContentValues accepts.
         */
        public static ContentValues createColumnData(OnyxNewWordItem itemInfo) {
            ContentValues values = new ContentValues();
            values.put(NEW_WORD, itemInfo.getNewWord());
            values.put(EXPLANATION, itemInfo.getExplanation());
            values.put(DICT_GUID, itemInfo.getDictGuid());
            values.put(DICT_PATH, itemInfo.getDictPath());
            values.put(SAVE_DATE, itemInfo.getSaveDate());
            values.put(GROUP_NAME, itemInfo.getGroup());
            values.put(STRING_RESERVED, itemInfo.getStringReserved());
            // The int is boxed for ContentValues; an item whose reserved int was never set writes
            // 0.
            values.put(INT_RESERVED, Integer.valueOf(itemInfo.getIntReserved()));
            return values;
        }

        public static OnyxNewWordItem readColumnData(Cursor cursor) {
            // Column indexes are looked up once from the first cursor and reused afterwards
            if (!sInitedColumnIndexes) {
                sColumnID = cursor.getColumnIndex("_id");
                sColumnNewWord = cursor.getColumnIndex(NEW_WORD);
                sColumnExplanation = cursor.getColumnIndex(EXPLANATION);
                sColumnDictGuid = cursor.getColumnIndex(DICT_GUID);
                sColumnDictPath = cursor.getColumnIndex(DICT_PATH);
                sColumnSaveDate = cursor.getColumnIndex(SAVE_DATE);
                sColumnGroup = cursor.getColumnIndex(GROUP_NAME);
                sColumnStringReserved = cursor.getColumnIndex(STRING_RESERVED);
                sColumnIntReserved = cursor.getColumnIndex(INT_RESERVED);
                sInitedColumnIndexes = true;
            }
            // Reads from the current row only, so the cursor must already be positioned on a row,
            // for example after moveToNext has returned true.
            long id = cursor.getLong(sColumnID);
            String newWord = cursor.getString(sColumnNewWord);
            String explanation = cursor.getString(sColumnExplanation);
            String dictGuid = cursor.getString(sColumnDictGuid);
            String dictPath = cursor.getString(sColumnDictPath);
            String saveDate = cursor.getString(sColumnSaveDate);
            String group = cursor.getString(sColumnGroup);
            String stringReserved = cursor.getString(sColumnStringReserved);
            int intReserved = cursor.getInt(sColumnIntReserved);
            // A fresh item is filled through the setters, so its id is the row's _id rather than
            // the default -1.
            OnyxNewWordItem itemInfo = new OnyxNewWordItem();
            itemInfo.setId(id);
            itemInfo.setNewWord(newWord);
            itemInfo.setExplanation(explanation);
            itemInfo.setDictGuid(dictGuid);
            itemInfo.setDictPath(dictPath);
            itemInfo.setSaveDate(saveDate);
            itemInfo.setGroup(group);
            itemInfo.setStringReserved(stringReserved);
            itemInfo.setIntReserved(intReserved);
            return itemInfo;
        }
    }

    public String getDictGuid() {
        return this.dictGuid;
    }

    public String getDictPath() {
        return this.dictPath;
    }

    public String getExplanation() {
        return this.explanation;
    }

    public String getGroup() {
        return this.group;
    }

    /**
     * Returns -1 for an item that was neither read from a cursor nor given an id through setId.
     */
    public long getId() {
        return this.mId;
    }

    public int getIntReserved() {
        return this.intReserved;
    }

    public String getNewWord() {
        return this.newWord;
    }

    public String getSaveDate() {
        return this.saveDate;
    }

    public String getStringReserved() {
        return this.stringReserved;
    }

    public void setDictGuid(String dictGuid) {
        this.dictGuid = dictGuid;
    }

    public void setDictPath(String dictPath) {
        this.dictPath = dictPath;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public void setIntReserved(int intReserved) {
        this.intReserved = intReserved;
    }

    public void setNewWord(String newWord) {
        this.newWord = newWord;
    }

    public void setSaveDate(String saveDate) {
        this.saveDate = saveDate;
    }

    public void setStringReserved(String stringReserved) {
        this.stringReserved = stringReserved;
    }
}
