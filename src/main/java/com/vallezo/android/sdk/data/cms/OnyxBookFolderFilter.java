/*
 * Models one row of the book_folder table behind a content provider: a folder's absolute path, its
 * name, a unique id string and an integer include flag. An object is filled either from a File or
 * from a Cursor row. The nested Columns class turns an object into ContentValues for writing and
 * reads a row back into an object. The column indexes it reads with are looked up from the first
 * cursor and stored in static fields that every later read shares.
 */
package com.vallezo.android.sdk.data.cms;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.vallezo.android.sdk.data.util.CursorUtil;
import com.vallezo.android.sdk.utils.StringUtils;

import java.io.File;
import java.util.UUID;

public class OnyxBookFolderFilter {
    private static final String TAG = OnyxBookFolderFilter.class.getSimpleName();
    public static final String DB_TABLE_NAME = "book_folder";
    /**
     * The provider authority plus the table name, so the URI addresses the book_folder table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.vallezo.android.sdk.OnyxCmsProvider/" + DB_TABLE_NAME);

    /**
     * Stays 0 until a cursor read copies in the row's _ID.
     */
    private long id = 0;
    private String folderPath, folderName, uniqueId;
    private int includebooks;

    public OnyxBookFolderFilter() {
    }

    public OnyxBookFolderFilter(String uniqueId, File folder, int includeOrExclude) {
        initBookFolderFilter(uniqueId, folder, includeOrExclude);
    }

    /**
     * Fills an existing object from a file: the absolute path and the last path component as the
     * name. It leaves id and uniqueId as they were.
     */
    public static void getBasicBookFolderFilter(OnyxBookFolderFilter onyxBook, File file, int includebooks) {
        onyxBook.setFolderPath(file.getAbsolutePath());
        onyxBook.setFolderName(file.getName());
        onyxBook.setIncludebooks(includebooks);
    }

    /**
     * A null uniqueId leaves the field unset, so generateUniqueId can assign one later. The folder
     * must be non-null, because getAbsolutePath is called on it.
     */
    private void initBookFolderFilter(String uniqueId, File folder, int includeOrExclude) {
        if (uniqueId != null) {
            setUniqueId(uniqueId);
        }
        setFolderPath(folder.getAbsolutePath());
        setFolderName(folder.getName());
        setIncludebooks(includeOrExclude);
    }

    /**
     * The id is created lazily and then kept. A null or empty id gets a random UUID string, and
     * any later call returns that same value.
     */
    public String generateUniqueId() {
        if (StringUtils.isNullOrEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
        }

        return uniqueId;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public long getId() {
        return id;
    }

    public int getIncludebooks() {
        return includebooks;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIncludebooks(int includebooks) {
        this.includebooks = includebooks;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public static class Columns implements BaseColumns {

        public static final String FOLDER_UNIQUE_ID = "uniqueId";
        public static final String FOLDER_PATH = "folderPath";
        public static final String FOLDER_NAME = "folderName";
        public static final String INCLUDE_BOOKS = "includebooks";

        /**
         * Writes only the four named columns and not the row id. A null uniqueId is stored as
         * null; generateUniqueId is not called here.
         */
        public static ContentValues createColumnData(OnyxBookFolderFilter folder) {
            return createColumnData(folder.getUniqueId(), folder.getFolderPath(), folder.getFolderName(), folder.getIncludebooks());
        }

        public static ContentValues createColumnData(String uniqueId, String folderPath, String folderName, int includeOrExclude) {
            ContentValues v = new ContentValues();
            v.put(FOLDER_UNIQUE_ID, uniqueId);
            v.put(FOLDER_PATH, folderPath);
            v.put(FOLDER_NAME, folderName);
            v.put(INCLUDE_BOOKS, includeOrExclude);
            return v;
        }

        // column indexes are looked up once, from the first cursor read
        private static boolean sColumnIndexesInitialized = false;
        /**
         * Each index is -1 until the first cursor read sets it.
         */
        private static int sColumnID = -1;
        private static int sColumnName = -1;
        private static int sColumnIncludebooks = -1;
        private static int sColumnUniqueId = -1;
        private static int sColumnFolderPath = -1;

        public static OnyxBookFolderFilter readColumnData(Cursor cursor) {
            OnyxBookFolderFilter folderFilter = new OnyxBookFolderFilter();
            readColumnData(cursor, folderFilter);
            return folderFilter;
        }

        public static void readColumnData(Cursor cursor, OnyxBookFolderFilter folderFilter) {
            // The lookup runs only once per process. Every later cursor must therefore list these
            // columns at the same positions as the first one, or values come from the wrong
            // columns.
            if (!sColumnIndexesInitialized) {
                sColumnID = cursor.getColumnIndex(_ID);
                sColumnUniqueId = cursor.getColumnIndex(FOLDER_UNIQUE_ID);
                sColumnFolderPath = cursor.getColumnIndex(FOLDER_PATH);
                sColumnName = cursor.getColumnIndex(FOLDER_NAME);
                sColumnIncludebooks = cursor.getColumnIndex(INCLUDE_BOOKS);
            }

            // The flag is set after the if block, so the first call's indexes are reused by every
            // later call.
            sColumnIndexesInitialized = true;

            long id = CursorUtil.getLong(cursor, sColumnID);
            String uniqueId = CursorUtil.getString(cursor, sColumnUniqueId);
            String folderPath = CursorUtil.getString(cursor, sColumnFolderPath);
            String folderName = CursorUtil.getString(cursor, sColumnName);
            int includeOrExclude = CursorUtil.getInt(cursor, sColumnIncludebooks);
            // All five fields of the target are overwritten. An existing uniqueId is replaced,
            // even by a null value read from the row.
            folderFilter.setId(id);
            folderFilter.setUniqueId(uniqueId);
            folderFilter.setFolderPath(folderPath);
            folderFilter.setFolderName(folderName);
            folderFilter.setIncludebooks(includeOrExclude);
        }

    }
}
