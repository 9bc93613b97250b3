/*
 * Keeps the reader's history of opened books and their bookmarks in a local SQLite database
 * managed through SQLiteOpenHelper. Saves record a book's position, code page, extra text and a
 * millisecond timestamp, found either by row id or by file name. The timestamp in DF orders every
 * "most recent" query. getRDB opens one database handle on first use and every other method shares
 * it. The static Time object is shared too: it stamps saves and formats times for display.
 */
package com.obrovex.alr;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import java.io.File;

public class WorkDB extends SQLiteOpenHelper {

    private static final String 	DB_NAME = "alreader.db";
    private static final int 		DB_VER 	= 4;

    public static final String TABLE_RLIST 			= "RLIST";
    public static final String TABLE_BMK 			= "BLIST";
    public static final String TABLE_FAV 			= "FALIST";

    public static final String FIELD_FNAME			= "FNAME";
    public static final String FIELD_POS 			= "POS";
    public static final String FIELD_SZ 			= "SZ";
    public static final String FIELD_DF 			= "DF";

    /**
     * Added only by getRecentCursor(false), so the normal recent list holds at most the 256 newest
     * rows.
     */
    private static final String ADD_LIMIT	 		= " LIMIT 256";

    private SQLiteDatabase read_db = null;
    /**
     * One static instance used by every WorkDB method: setToNow stamps saves and set(millis)
     * formats reads, so each call overwrites its state.
     */
    private static final Time bdlocaltime = new Time(Time.getCurrentTimezone());

    public WorkDB() {
        super(AlApp.main_context, DB_NAME, null, DB_VER);
    }

    private void addBookmarkTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_BMK + " (" +
                "_ID \t" +
                "INTEGER PRIMARY KEY," +
                "BOOKID\tINTEGER,"	+
                "BNAME\tTEXT,"		+
                "BODY\tTEXT,"		+
                "POS \tINTEGER,"	+
                "SZ \tINTEGER,"	+
                "DF\t\tINTEGER,"	+
                "R1\t\tINTEGER,"	+
                "R2\t\tTEXT,"		+
                "R3\t\tTEXT);");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // FNAME is the key used by getIDByName, DF holds the save time in milliseconds, and POS
        // with SZ gives the progress shown by getLastTimeFile.
        db.execSQL("CREATE TABLE " + TABLE_RLIST + " (" +
                "_ID \t" +
                "INTEGER PRIMARY KEY," +
                "FNAME \t" +
                "TEXT,"		+
                "CP \t" +
                "INTEGER,"		+
                "POS \t" +
                "INTEGER,"		+
                "SZ \t" +
                "INTEGER,"		+
                "TM \t" +
                "INTEGER,"		+
                "TP\t\t" +
                "INTEGER,"		+
                "DF\t\t" +
                "INTEGER,"	+
                "R1\t\t" +
                "INTEGER,"	+
                "R2\t\t" +
                "TEXT,"		+
                "R3\t\t" +
                "TEXT);");

        addBookmarkTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs each version step in turn; for example 1 to 4 runs steps 2, 3 and 4, and only step
        // 2 creates BLIST, while 2 to 4 changes nothing.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            switch (i) {
                case 2:
                    addBookmarkTable(db);
                    break;
            }
        }
    }

    public SQLiteDatabase getRDB() {
        // Opened on first use and then reused by every method here; none of them closes it.
        if (read_db == null)
            read_db = getWritableDatabase();
        return read_db;
    }

    /**
     * Behaves like saveFileInfo01 but takes the open file's name from getOpenFileNameNoLock. A
     * null name returns -1 before the database is touched.
     */
    public int saveFileInfoNoLock(int bookid, String extra, int startpos, int tm, int code_page, int sz){
        String fname = null;

        if (bookid == -1) {
            fname = AlApp.ourInstance.getOpenFileNameNoLock();
            if (fname == null)
                return -1;
        }

        return saveNeedFileInfo1(bookid, fname, extra, startpos, tm, code_page, sz);
    }

    /**
     * With bookid -1 the open book's name is taken from AlApp to find or create its row. Any other
     * id leaves fname null, which the update path never writes.
     */
    public int saveFileInfo01(int bookid, String extra, int startpos, int tm, int code_page, int sz) {
        String fname = null;

        if (bookid == -1) {
            fname = AlApp.ourInstance.getOpenFileName();
            if (fname == null)
                return -1;
        }

        return saveNeedFileInfo1(bookid, fname, extra, startpos, tm, code_page, sz);
    }

    /**
     * A -1 id is first looked up by file name. If it is still unknown, a full row including FNAME
     * and SZ is inserted. Otherwise the existing row gets new POS, R2, CP, TM and DF, R1 is reset
     * to 0, and its name and size stay as they were. The result is the resolved id, so an insert
     * returns -1 rather than the new row's id.
     */
    public int saveNeedFileInfo1(int bookid, String fname, String extra, int startpos, int tm, int code_page, int sz) {
        final SQLiteDatabase db = getRDB();
        final ContentValues newRow = new ContentValues();

        if (bookid == -1)
            bookid = getIDByName(fname);
        // DF is written as a millisecond string; the INTEGER column affinity makes SQLite store it
        // as a number, so ORDER BY DF sorts by time.
        bdlocaltime.setToNow();
        final String str_bdlocaltime = Long.toString(bdlocaltime.toMillis(true));

        if (bookid == -1) {
            newRow.put(FIELD_FNAME, 		fname);
            newRow.put("R2", 		        extra);
            newRow.put("POS", 				Integer.toString(startpos));
            newRow.put("CP", 				code_page);
            newRow.put("TM", 				tm);
            newRow.put(FIELD_DF,	 		str_bdlocaltime);
            newRow.put(FIELD_SZ, 			sz);
            newRow.put("R1", 				0);
            db.insert(TABLE_RLIST, null, newRow);
        } else {
            newRow.put(FIELD_POS, 			Integer.toString(startpos));
            newRow.put("R2", 		        extra);
            newRow.put("CP", 				code_page);
            newRow.put("TM", 				tm);
            newRow.put(FIELD_DF, 			str_bdlocaltime);
            newRow.put("R1", 				0);
            db.update(TABLE_RLIST, newRow, "_ID = " + Integer.toString(bookid), null);
        }

        return bookid;
    }

    /**
     * Exact, case-sensitive match on the bound FNAME; returns the first row's _ID, or -1 when no
     * history row has that name.
     */
    public int getIDByName(String fname) {
        Cursor cr = getRDB().rawQuery("SELECT _ID" +
                " " +
                "FROM " + TABLE_RLIST + " WHERE " +
                FIELD_FNAME + " = ? LIMIT 1 OFFSET 0", new String [] {fname});
        if (cr.moveToNext()) {
            int bookid = (int) cr.getLong(0);
            cr.close();
            return 	bookid;
        }
        cr.close();
        return -1;
    }

    /**
     * Casts the id to int and reports true only when exactly one row was removed; that book's rows
     * in BLIST stay.
     */
    public boolean RecentdelDeletedNum (long id) {
        SQLiteDatabase db = getRDB();

        String id_string = Integer.toString((int) id);

        return db.delete(TABLE_RLIST, "_id = " + id_string, null) == 1;
    }

	/**
	 * Drops history entries whose files are gone, together with their bookmarks. Each pass walks
	 * the full, unlimited recent list, and the method returns once a whole pass removes nothing.
	 */
	public void delDeleted() {
        final SQLiteDatabase db = getRDB();
        boolean s = true;

        // restart the scan with a fresh cursor after every removed entry
        while (s) {
            s = false;
            Cursor cr = getRecentCursor(true);
            while (cr.moveToNext()) {
                int booknum = cr.getInt(0);
                String fname = cr.getString(1);
                // Only the part before the first ':' is checked on disk, e.g.
                // "/books/a.zip:part.fb2" tests "/books/a.zip".
                if (fname.indexOf(':') != -1)
                    fname = fname.substring(0, fname.indexOf(':'));
                File f = new File(fname);
                if (!f.exists()) {
                    db.delete(TABLE_BMK, "BOOKID = " + Integer.toString(booknum), null);
                    if (db.delete(TABLE_RLIST, "_id = " + Integer.toString(booknum), null) == 1) {
                        s = true;
                        break;
                    }
                }
            }
            cr.close();
        }
	}

    /**
     * Returns null when no row has this id; a failing TM read leaves tm at 0 instead of aborting
     * the lookup.
     */
    public DBBookInfo getBookInfo1(int idlast) {
        final SQLiteDatabase db = getRDB();
        Cursor cr = db.rawQuery("SELECT " +
                "FNAME, POS, CP, TM " +
                "FROM " + TABLE_RLIST +
                " WHERE _id = " + Integer.toString(idlast) +
                " LIMIT 1 OFFSET 0", null);
        DBBookInfo res = null;
        if (cr.moveToNext()) {
            res = new DBBookInfo();
            res.fullName = cr.getString(0);
            res.position = cr.getInt(1);
            res.code_page = cr.getInt(2);
            try {
                res.tm = 	cr.getInt(3);
            } catch (Exception ignored) {
                res.tm = 0;
            }
        }
        cr.close();
        return res;
    }

    public int getLastBookID() {
        Cursor cr = getRDB().rawQuery("SELECT _ID" +
                " " +
                "FROM " + TABLE_RLIST +
                " ORDER BY DF DESC LIMIT 1 OFFSET 0", null);
        if (cr.moveToNext()) {
            int bookid = (int) cr.getLong(0);
            cr.close();
            return 	bookid;
        }
        cr.close();
        return -1;
    }

	/**
	 * Name plus "%%" makes a prefix match, so entries stored with a ':' suffix also count. With
	 * POS 2500 and SZ 10000 the result starts "25.00%, " followed by the newest save time as
	 * two-digit year, month, day, hour and minute. SZ 0 gives 0.00%, and no match gives null.
	 */
	public String getLastTimeFile(String name) {
		final SQLiteDatabase db = getRDB();
        Cursor cr = db.rawQuery("SELECT " +
                FIELD_DF + ", POS, SZ " +
                "FROM " + TABLE_RLIST + " " +
                "WHERE FNAME LIKE ? " +
                "ORDER BY DF DESC " +
                "LIMIT 1 OFFSET 0", new String [] {
                name + "%%"
        });
        if (cr.moveToNext()) {
            long df = cr.getLong(0);
            bdlocaltime.set(df);
            String f1 = bdlocaltime.format("%y-%m-%d %H:%M");

            int pos = cr.getInt(1);
            int sz  = cr.getInt(2);

            cr.close();
            return String.format("%.2f%%, %s", sz > 0 ? pos * 100f / sz : 0, f1);
        }
        cr.close();
        return null;
	}

    /**
     * Returns an open cursor over every bookmark column except _ID; the caller must close it.
     */
    public Cursor getOldBmk() {
        return getRDB().rawQuery("SELECT BOOKID, BNAME, BODY, POS, SZ, DF, R1, R2, R3 " +
                "FROM " + TABLE_BMK, null);
    }

	/**
	 * Keeps only the history row with this id and deletes all others; BLIST is not touched.
	 */
	public void recentAllDeleted(long idnum) {
		final SQLiteDatabase db = getRDB();
		String id_string = Integer.toString((int) idnum);

		db.delete(TABLE_RLIST, "_ID != " + id_string, null);
	}

	/**
	 * Same newest-first prefix query as getLastTimeFile, but returns only the formatted time with
	 * a leading space, or null when no entry starts with this path.
	 */
	public String getLastTimeDir(String path) {
		final SQLiteDatabase db = getRDB();
        Cursor cr = db.rawQuery("SELECT " +
                FIELD_DF + " " +
                "FROM " + TABLE_RLIST + " " +
                "WHERE FNAME LIKE ? " +
                "ORDER BY DF DESC " +
                "LIMIT 1 OFFSET 0", new String [] {
                path + "%%"
        });
        if (cr.moveToNext()) {
            long df = cr.getLong(0);
            bdlocaltime.set(df);
            String f1 = bdlocaltime.format(" %y-%m-%d %H:%M");

            cr.close();
            return f1;
        }
        cr.close();
        return null;
	}

    /**
     * Columns come back as _id, FNAME, DF, POS, SZ and then R2, newest first, and delDeleted reads
     * indexes 0 and 1. true returns every row, false only the newest 256. The caller closes the
     * cursor.
     */
    public Cursor getRecentCursor(boolean outlimit) {
        final SQLiteDatabase db = getRDB();
        if (outlimit)
            return db.rawQuery("SELECT " +
                    "_id, " +
                    "FNAME, " +
                    "DF, " +
                    "POS, " +
                    "SZ, " +
                    "R2 " +
                    "FNAME " +
                    "FROM " + TABLE_RLIST +
                    " ORDER BY " + FIELD_DF + " DESC", null);
        else
            return db.rawQuery("SELECT " +
                    "_id, " +
                    "FNAME, " +
                    "DF, " +
                    "POS, " +
                    "SZ, " +
                    "R2 " +
                    "FNAME " +
                    "FROM " + TABLE_RLIST +
                    " ORDER BY " + FIELD_DF + " DESC" + ADD_LIMIT, null);
    }
}
