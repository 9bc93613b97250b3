/*
 * Backs a library catalogue browser with an SQLite file whose queries read the tables listall and
 * libstate. The browser moves through screens in three branches: authors, series and titles. The
 * public fields hold the current screen, the chosen letter and names, and the language, year,
 * genre, recency and text filters, and getWhere turns the filters into SQL. Each getCursorNN
 * method fills the shared cursor for one screen and may step state to a neighbouring screen when
 * that level has nothing to choose. readState loads this navigation state from libstate, and
 * writeState stores it back.
 */
package com.obrovex.alr;

import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.obrovex.formats.AlBookScan;
import com.obrovex.formats.AlGenre;
import com.obrovex.formats.AlScan;

/**
 * Opens the catalogue file at the library path and keeps one database handle and one compiled
 * update statement for the life of the object.
 */
public class CatalogDB extends SQLiteOpenHelper {

    public final static String LIBRARYNAME = "/catalogAR.db";
    /**
     * Public value that no code in this class reads.
     */
    public static long DBMAGIC = 197418122;

    /**
     * Separator placed between the parts of the filter summary built by getCurrentFiler.
     */
    private final static String FSECT = " • ";
    /**
     * Count threshold used by the getPresent methods: below it, and with view-mode bit 0x100
     * clear, the letter screen is skipped and noFlet is set.
     */
    private final static int MAX_FLET = 384;

    // SCREEN - AUTHORS

    public final static int SCREEN_NODB = 0xff;
    /**
     * Screen codes are grouped by branch: authors use 1 to 4, series 17 to 19 and titles 33 to 34.
     * The getCursor methods step between neighbouring codes with ++ and --, and a branch's letter
     * screen returns to SCREEN_FIRST by subtracting its own base, 17 or 33.
     */
    public final static int SCREEN_FIRST = 0;
    public final static int SCREEN_AUTHOR_LETTER = 1;
    public final static int SCREEN_AUTHOR_LIST = 2;
    public final static int SCREEN_AUTHOR_SERIES = 3;
    public final static int SCREEN_AUTHOR_BOOKS = 4;

    // SCREEN - SERIES

    public final static int SCREEN_SERIES_LETTER = 17;
    public final static int SCREEN_SERIES_LIST = 18;
    public final static int SCREEN_SERIES_BOOKS = 19;

    // SCREEN - TITLES

    public final static int SCREEN_TITLE_LETTER = 33;
    public final static int SCREEN_TITLE_BOOKS = 34;

    /**
     * Direction used when a screen is skipped automatically: true steps state forward to the
     * deeper screen, false steps it back toward SCREEN_FIRST.
     */
    public boolean movedown = false;

    public int state = SCREEN_FIRST;
    /**
     * Letter code picked on a letter screen. It is compared with the low 16 bits of flet_author,
     * flet_series or flet_title.
     */
    public int flet_first = 0;
    /**
     * Author name on the author screens and series name on SCREEN_SERIES_BOOKS. name_two holds the
     * series chosen under an author.
     */
    public String name_one = null;
    public String name_two = null;
    public String filterLang = null;
    public int filterGanre = 0;
    public int filterBeNew = 0;
    public int filterNew = 0;
    public String filterText = null;
    /**
     * Converted form of filterText made by AlBookScan.getDBStr and used in the LIKE clauses.
     * filterText keeps the typed text for display and storage.
     */
    private String filterTextReal = null;
    /**
     * When true, the letter screen of the current branch is skipped and the list screens show
     * every entry, ordered by the letter column.
     */
    public boolean noFlet = false;
    public boolean async = false;
    public int filterYear = -1;
    /**
     * Result of the most recent getCursorNN call; getCursor00 through getCursor22 assign it, and
     * it is null after a failed query.
     */
    public Cursor cursor = null;
    /**
     * Set when libstate has no row or reading it throws.
     */
    public boolean isErrorIdent = false;
    /**
     * Value read from libstate column rst by readState, which sets it to 0 before each read.
     */
    public long baseDate = 0;

    /**
     * Opened through getWritableDatabase even though the name says read. The same handle serves
     * queries, deletes and state updates.
     */
    private SQLiteDatabase read_db = null;
    /**
     * Compiled once by writeState and reused; closeRDB releases it.
     */
    private SQLiteStatement writeStmt = null;

    public int countEmptySeries = 0;

    public CatalogDB() {
        // When the helper asks this context to open its database, the override opens the file at
        // the library path with CREATE_IF_NECESSARY, so the file is used at that location.
        super ( new ContextWrapper(AlApp.main_context) {
            @Override
            public SQLiteDatabase openOrCreateDatabase(String name,
                                                       int mode, SQLiteDatabase.CursorFactory factory) {
                return SQLiteDatabase.openDatabase(PrefManager.getLibraryDBPath()+LIBRARYNAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            }
        }, PrefManager.getLibraryDBPath()+LIBRARYNAME,null,1);
    }

    /**
     * The argument is not read; the helper receives the application context and the full library
     * path directly.
     */
    public CatalogDB(int variant) {
        super(AlApp.main_context, PrefManager.getLibraryDBPath()+LIBRARYNAME, null, 1);
    }

    /**
     * Creates no tables; the queries below expect listall and libstate to exist in the file
     * already.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

    }

    /**
     * Builds the filter clause as text that starts with one space, so a length above 1 means at
     * least one condition was added. With first true it becomes " where …" and can follow the
     * table name; otherwise it becomes " AND …" and follows an existing condition. Example: lang
     * "en" and year 2001 give " lang = 'en'  AND book_year = 2001", and first=false turns this
     * into " AND lang = 'en'  AND book_year = 2001". With no filters, only " " is returned.
     */
    private String getWhere ( boolean first ) {
        StringBuilder tmp = new StringBuilder();

        tmp.setLength(0);
        tmp.append(' ');

        // single quotes are doubled so that values stay inside the SQL literals
        if (filterLang != null && filterLang.length() > 0) {
            tmp.append("lang = '"); tmp.append(filterLang.replace("'", "''")); tmp.append("' ");
        }
        
        if (filterYear >= 0) {
            if (tmp.length() > 1) {
                tmp.append(" AND ");
            }
            tmp.append("book_year = " + Integer.toString(filterYear));
        }

        if (filterGanre != 0) {
            if (tmp.length() > 1) {
                tmp.append(" AND ");
            }
            // ganre is treated as a bit set, so a row matches when it shares any bit with
            // filterGanre.
            tmp.append("(ganre & " + Integer.toString(filterGanre) + ") <> 0");
        }

        // Recency windows in milliseconds compared against the current time: 1 = 7 days, 2 = 14
        // days, 3 = 31 days, 4 = 90 days. A row matches when dt plus the window is still after
        // now. Other values add nothing, and because " AND " is added before the switch, the range
        // check here keeps it from being left dangling.
        if (filterBeNew > 0 && filterBeNew <= 4) {
            if (tmp.length() > 1) {
                tmp.append(" AND ");
            }

            switch (filterBeNew) {
                case 1:
                    tmp.append("(dt +  604800000 > " + Long.toString(System.currentTimeMillis()) + ") <> 0");
                    break;
                case 2:
                    tmp.append("(dt + 1209600000 > " +Long.toString(System.currentTimeMillis()) + ") <> 0");
                    break;
                case 3:
                    tmp.append("(dt + 2678400000 > " +Long.toString(System.currentTimeMillis()) + ") <> 0");
                    break;
                case 4:
                    tmp.append("(dt + 7776000000 > " +Long.toString(System.currentTimeMillis()) + ") <> 0");
                    break;
            }
        }

        if (filterTextReal != null && filterText.length() > 0) {
            if (tmp.length() > 1) {
                tmp.append(" AND ");
            }
            // The converted text is matched as a substring of the sort forms of author, series and
            // title, so a match in any one of the three columns keeps the row.
            String realText = filterTextReal.replace("'", "''");
            tmp.append("(author_sort LIKE '%");
            tmp.append(realText);
            tmp.append("%' OR series_name_sort LIKE '%");
            tmp.append(realText);
            tmp.append("%' OR title_sort LIKE '%");
            tmp.append(realText);
            tmp.append("%' )");
        }

        // Inserting at index 1 keeps the leading space, so callers can concatenate the result
        // directly after a column or value.
        if (first) {
            if (tmp.length() > 1) {
                tmp.insert(1,"where ");
            }
        } else {
            if (tmp.length() > 1) tmp.insert(1,"AND ");
        }

        return tmp.toString();
    }

    /**
     * Returns to the first screen and clears the names and the language, genre, new, text and
     * year filters.
     */
    final void resetState() {
        state = SCREEN_FIRST;
        flet_first = 0;
        name_one = null;
        name_two = null;

        filterLang = null;
        filterGanre = 0;
        filterBeNew = 0;
        filterText = null;
        filterTextReal = null;
        filterYear = -1;

        noFlet = false;
    }

    /**
     * Opens the database on first use and caches it; later calls return the same handle until
     * closeRDB.
     */
    public SQLiteDatabase getRDB() {
        if (read_db == null) {
            read_db = getWritableDatabase();
        }
        return read_db;
    }

    /**
     * The compiled statement belongs to the database, so it is closed first. Nulling both fields
     * lets getRDB and writeState open them again later.
     */
    public void closeRDB() {
        if (writeStmt != null)
            writeStmt.close();
        writeStmt = null;

        if (read_db != null)
            read_db.close();

        read_db = null;
    }

    /**
     * Returns null when the query throws, so callers must check for null; the caller owns and
     * closes the returned cursor.
     */
    public Cursor getLangList () {
        try {
            SQLiteDatabase db = getRDB();

            return db != null ? db.rawQuery("select distinct lang from listall order by lang", null) : null;
        } catch (Exception forse) {
            forse.printStackTrace();
            return null;
        }
    }

    public Cursor getYearList () {
        try {
            SQLiteDatabase db = getRDB();

            return db != null ? db.rawQuery("select distinct book_year from listall order by book_year", null) : null;
        } catch (Exception forse) {
            forse.printStackTrace();
            return null;
        }
    }
    /**
     * Lists related authors as distinct (flet_author, author) rows for the current screen, with
     * the active filters applied. On SCREEN_AUTHOR_SERIES: the other authors of series key. On
     * SCREEN_SERIES_LIST: all authors of series key. On SCREEN_AUTHOR_BOOKS: the other authors of
     * book rst. On any other screen: every author of book rst. Rows whose masked letter equals 42
     * are excluded, and series '*' is excluded in the series cases.
     */
    public Cursor getAnalizeAuthor (int rst, String key) {
        Cursor c = null;
        String[] selectionArgs;

        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                if (state == SCREEN_AUTHOR_SERIES) {
                    selectionArgs = new String[] { name_one, key};
                    c = db.rawQuery("select distinct flet_author, author from listall where (flet_author & 65535) <> 42 AND author <> ? AND series_name = ? AND series_name <> '*' " + getWhere(false) + " order by flet_author, author_sort", selectionArgs);
                } else if (state == SCREEN_SERIES_LIST) {
                    selectionArgs = new String[] { key};
                    c = db.rawQuery("select distinct flet_author, author from listall where (flet_author & 65535) <> 42 AND series_name = ? AND series_name <> '*' " + getWhere(false) + " order by flet_author, author_sort", selectionArgs);
                } else if (state == SCREEN_AUTHOR_BOOKS) {
                    selectionArgs = new String[]{name_one};
                    // getWhere returns text that starts with a space, so it can be appended
                    // straight after the rst number; for example, "rst = 7" becomes "rst = 7 AND
                    // lang = 'en' ".
                    c = db.rawQuery("select distinct flet_author, author from listall where (flet_author & 65535) <> 42 AND author <> ? AND rst = " + Integer.toString(rst) + getWhere(false) + " order by flet_author, author_sort", selectionArgs);
                } else {
                    c = db.rawQuery("select distinct flet_author, author from listall where (flet_author & 65535) <> 42 AND rst = " + Integer.toString(rst) + getWhere(false) + " order by flet_author, author_sort", null);
                }
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            c = null;
        }
        return c;
    }

    /**
     * Lists related series in the same way as getAnalizeAuthor. On the series list screen it
     * returns null without querying, and on SCREEN_SERIES_BOOKS it leaves out the series now open
     * in name_one.
     */
    public Cursor getAnalizeSeries (int rst, String key) {
        Cursor c = null;
        String[] selectionArgs;

        if (state == SCREEN_SERIES_LIST) return null;

        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                if (state == SCREEN_AUTHOR_SERIES) {
                    selectionArgs = new String[] { key};
                    c = db.rawQuery("select distinct flet_series, series_name from listall where (flet_series & 65535) <> 42 AND series_name = ? " + getWhere(false) + " order by flet_series, series_name_sort", selectionArgs);
                } else if (state == SCREEN_SERIES_BOOKS) {
                    selectionArgs = new String[] { name_one};
                    c = db.rawQuery("select distinct flet_series, series_name from listall where (flet_series & 65535) <> 42 AND series_name <> ? AND rst = "+ Integer.toString(rst) + getWhere(false) + " order by flet_series, series_name_sort", selectionArgs);
                } else {
                    c = db.rawQuery("select distinct flet_series, series_name from listall where (flet_series & 65535) <> 42 AND rst = "+Integer.toString(rst)+getWhere(false)+" order by flet_series, series_name_sort", null);
                }
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            c = null;
        }
        return c;
    }

    /**
     * Builds a readable summary of the filters held by AlApp.main_library, not by this instance.
     * Parts are joined with FSECT; for example, language "en" and year 2001 give "en • 2001". It
     * returns null when no filter is set, so callers can hide the summary.
     */
    public String getCurrentFiler () {
        StringBuilder b = new StringBuilder();

        b.setLength(0);
        if (AlApp.main_library.filterLang != null && AlApp.main_library.filterLang.length() > 0) {
            b.append(AlApp.main_library.filterLang);
        }

        if (AlApp.main_library.filterGanre != 0) {
            if (b.length() > 0) b.append(FSECT);
            b.append(AlGenre.getGanreName(AlApp.main_library.filterGanre));
        }
        if (AlApp.main_library.filterText != null && AlApp.main_library.filterText.length() > 0) {
            if (b.length() > 0) b.append(FSECT);
            // The raw typed text is shown, not its converted form.
            b.append("«"+AlApp.main_library.filterText+"»");
        }
        if (AlApp.main_library.filterYear != -1) {
            if (b.length() > 0) b.append(FSECT);
            b.append(Integer.toString(AlApp.main_library.filterYear));
        }

        if (AlApp.main_library.filterBeNew > 0) {
            if (b.length() > 0) b.append(FSECT);

            switch (AlApp.main_library.filterBeNew) {
                case 1:
                    b.append(AlApp.main_resource.getString(R.string.filter_week));
                    break;
                case 2:
                    b.append(AlApp.main_resource.getString(R.string.filter_two_week));
                    break;
                case 3:
                    b.append(AlApp.main_resource.getString(R.string.filter_month));
                    break;
                case 4:
                    b.append(AlApp.main_resource.getString(R.string.filter_christ));
                    break;
            }
        }

        return b.length() > 0 ? b.toString() : null;
    }

    /**
     * Prepares the first screen. countEmptySeries becomes 1 when any filtered row has series '*',
     * and the cursor holds one row of three counts: distinct authors, series and titles.
     */
    public void getCursor00 () {
        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                countEmptySeries = 0;

                // getWhere(false) is used because this query already has its own where condition.
                Cursor c = db.rawQuery("select count(series_name) from listall where series_name = '*' " + getWhere(false), null);
                if (c != null && c.getCount() == 1) {
                    c.moveToFirst();
                    if (c.getInt(0) > 0) countEmptySeries = 1;
                }
                if (c != null) c.close();

                cursor = db.rawQuery("select count(distinct author), count(distinct series_name), count(distinct title) from listall " + getWhere(true), null);
            }
        } catch (Exception forse) {
            forse.printStackTrace();
        }
    }

    /**
     * Author letter screen: one row per letter code with its author count. When noFlet is set,
     * this screen is skipped and state moves to the list (2) or back to the first screen (0),
     * depending on movedown.
     */
    public void getCursor01 () {
        if (noFlet) {
            if (movedown) {
                state++;
                getCursor02();
            } else {
                state--;
                getCursor00();
            }
            return;
        }

        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                cursor = db.rawQuery("select flet_author, count(distinct author) from listall " + getWhere(true) + " group by flet_author order by flet_author", null);
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Author list: one row per author with the number of distinct books. With noFlet, all authors
     * are listed ordered by letter; otherwise only those whose masked flet_author equals
     * flet_first.
     */
    public void getCursor02 () {
        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                if (noFlet) {
                    cursor = db.rawQuery("select author, count(distinct rst) from listall " + getWhere(true) + " group by author order by flet_author, author_sort", null);
                } else {
                    cursor = db.rawQuery("select author, count(distinct rst) from listall where (flet_author & 65535) = " + Integer.toString(flet_first) + " " + getWhere(false) + " group by author order by author_sort", null);
                }

                // A list whose only author is AlScan.NOT_VALUE is skipped. Going down, state
                // becomes 3 with that value as the author; going up, state becomes 1 and
                // getCursor01 may skip further back to the first screen.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    if (cursor.getString(0).contentEquals(AlScan.NOT_VALUE)) {
                        if (movedown) {
                            state++;
                            name_one = AlScan.NOT_VALUE;
                            getCursor03();
                        } else {
                            state--;
                            getCursor01();
                        }
                    }
                }
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Series of author name_one, each with its distinct book count. If the only series is
     * AlScan.NOT_VALUE, this screen is skipped in the same way: down to the books screen with
     * name_two set, or back to the author list.
     */
    public void getCursor03 () {
        try {
            String[] selectionArgs;
            SQLiteDatabase db = getRDB();

            if (db != null) {
                selectionArgs = new String[] { name_one };
                cursor  = db.rawQuery("select series_name, count(distinct rst) from listall where author = ? " + getWhere(false) + " group by series_name order by series_name_sort", selectionArgs);
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    if (cursor.getString(0).contentEquals(AlScan.NOT_VALUE)) {
                        if (movedown) {
                            state++;
                            name_two = AlScan.NOT_VALUE;
                            getCursor04();
                        } else {
                            state--;
                            getCursor02();
                        }
                    }
                }
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Books of author name_one in series name_two, ordered by number in series and then title. The
     * column layout is the same as in getCursor13 and getCursor22, so one row reader can serve all
     * three.
     */
    public void getCursor04 () {
        try {
            String[] selectionArgs;
            SQLiteDatabase db = getRDB();

            if (db != null) {
                selectionArgs = new String[] {name_one, name_two};
                cursor  = db.rawQuery("select distinct title, series_num, file_name, file_type, file_size, rst, ganre, lang, book_year from listall  where author = ? AND series_name = ? " + getWhere(false)+
                        " order by series_num, title_sort", selectionArgs);
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Series letter screen, excluding rows whose masked flet_series equals 42. When noFlet is set
     * it moves to the series list (18) or back to SCREEN_FIRST (17 - 17 = 0).
     */
    public void getCursor11 () {
        if (noFlet) {
            if (movedown) {
                state++;
                getCursor12();
            } else {
                state-=17;
                getCursor00();
            }
            return;
        }

        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                cursor = db.rawQuery("select flet_series, count(distinct series_name) from listall where (flet_series & 65535) <> 42 "+getWhere(false)+" group by flet_series order by flet_series", null);
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Series list with distinct book counts, either all series ordered by letter (noFlet) or only
     * those under flet_first.
     */
    public void getCursor12 () {
        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                if (noFlet) {
                    cursor = db.rawQuery("select series_name, count(distinct rst) from listall where (flet_series & 65535) <> 42 "+getWhere(false)+" group by series_name order by flet_series, series_name_sort", null);
                } else {
                    cursor = db.rawQuery("select series_name, count(distinct rst) from listall where (flet_series & 65535) = " + Integer.toString(flet_first) + " "+getWhere(false)+" group by series_name order by series_name_sort", null);
                }
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Books of series name_one, ordered by number in series, then title letter, then title.
     */
    public void getCursor13() {
        try {
            String[] selectionArgs;
            SQLiteDatabase db = getRDB();

            if (db != null) {
                selectionArgs = new String[] { name_one };
                cursor  = db.rawQuery("select distinct title, series_num, file_name, file_type, file_size, rst, ganre, lang, book_year from listall where series_name = ? " + getWhere(false)+
                        " order by series_num, flet_title, title_sort", selectionArgs);
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Title letter screen with distinct title counts per letter. When noFlet is set it moves to
     * the title books screen (34) or back to SCREEN_FIRST (33 - 33 = 0).
     */
    public void getCursor21 () {
        if (noFlet) {
            if (movedown) {
                state++;
                getCursor22();
            } else {
                state-=33;
                getCursor00();
            }
            return;
        }

        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                cursor = db.rawQuery("select flet_title, count(distinct title) from listall " + getWhere(true) + " group by flet_title order by flet_title", null);
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Title books. A constant 0 stands in the series_num position, so the rows keep the same
     * column order as the other book lists.
     */
    public void getCursor22 () {
        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                if (noFlet) {
                    cursor  = db.rawQuery("select distinct title, 0, file_name, file_type, file_size, rst, ganre, lang, book_year from listall " + getWhere(true) + " order by flet_title, title_sort", null);
                } else {
                    cursor  = db.rawQuery("select distinct title, 0, file_name, file_type, file_size, rst, ganre, lang, book_year from listall where (flet_title & 65535) = "+Integer.toString(flet_first)+" " + getWhere(false)+ " order by flet_title, title_sort", null);
                }
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Counts the authors that pass the filters, and sets noFlet when the count is below MAX_FLET
     * and view-mode bit 0x100 is clear. It returns true only when at least one author matches; a
     * query failure counts as none. For example, 200 authors with the bit clear set noFlet and
     * return true.
     */
    public boolean getPresentAuthor () {
        long c = 0;
        noFlet = false;
        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                Cursor c1 = db.rawQuery("select count(distinct author) from listall " + getWhere(true), null);
                if (c1 != null && c1.getCount() > 0) {
                    c1.moveToFirst();
                    c = c1.getLong(0);
                    noFlet = c < MAX_FLET && (PrefManager.getInt(R.string.key_view_mode) & 0x100) == 0;
                }
                if (c1 != null) c1.close();
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            c = 0;
        }
        return c > 0;
    }

    /**
     * Returns the total number of rows in listall with no filters applied, and clears noFlet.
     */
    public long getPresentFilter () {
        long c = 0;
        noFlet = false;
        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                Cursor c1 = db.rawQuery("select count(*) from listall ",null);
                if (c1 != null && c1.getCount() > 0) {
                    c1.moveToFirst();
                    c = c1.getLong(0);
                }
                if (c1 != null) c1.close();
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            c = 0;
        }
        return c;
    }

    /**
     * Same rule as getPresentAuthor, applied to series names whose masked flet_series is not 42.
     */
    public boolean getPresentSeries () {
        long c = 0;
        noFlet = false;
        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                Cursor c1 = db.rawQuery("select count(distinct series_name) from listall where (flet_series & 65535) <> 42 " + getWhere(false), null);
                if (c1 != null && c1.getCount() > 0) {
                    c1.moveToFirst();
                    c = c1.getLong(0);
                    noFlet = c < MAX_FLET && (PrefManager.getInt(R.string.key_view_mode) & 0x100) == 0;
                }
                if (c1 != null) c1.close();
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            c = 0;
        }
        return c > 0;
    }

    /**
     * Same rule as getPresentAuthor, applied to distinct titles.
     */
    public boolean getPresentTitles () {
        long c = 0;
        noFlet = false;
        try {
            SQLiteDatabase db = getRDB();

            if (db != null) {
                Cursor c1 = db.rawQuery("select count(distinct title) from listall "+ getWhere(true),null);
                if (c1 != null && c1.getCount() > 0) {
                    c1.moveToFirst();
                    c = c1.getLong(0);
                    noFlet = c < MAX_FLET && (PrefManager.getInt(R.string.key_view_mode) & 0x100) == 0;
                }
                if (c1 != null) c1.close();
            }
        } catch (Exception forse) {
            forse.printStackTrace();
            c = 0;
        }
        return c > 0;
    }

    /**
     * Removes every listall row for book rst and reports whether at least one row was deleted.
     */
    public boolean deleteFile (long rst) {
        SQLiteDatabase db = getRDB();

        return db.delete("listall", "rst == "+Long.toString(rst), null) > 0;
    }

    /**
     * Converts value with AlBookScan.getDBStr and accepts it only when the result has at least two
     * characters. With need_set false it only tests. With need_set true it stores both forms on
     * success, or clears the text filter otherwise, so an empty or too-short value removes the
     * filter.
     */
    public boolean makeFilterTextReal (String value, boolean need_set, boolean lang_en) {
        boolean er = false;
        String real = null;

        if (value != null && value.length() > 0) {
            real = AlBookScan.getDBStr(value, lang_en);
            er = real.length() > 1;
        }

        if (need_set) {
            if (er) {
                filterText = value;
                filterTextReal = real;
            } else {
                filterText = null;
                filterTextReal = null;
            }
        }

        return er;
    }

    /**
     * Takes lang_en from view-mode bit 0x10.
     */
    public boolean makeFilterTextReal (String value, boolean need_set) {
        return makeFilterTextReal(value, need_set, (PrefManager.getInt(R.string.key_view_mode) & 0x10) != 0);
    }

    /**
     * Loads the first libstate row. If the stored screen is not one of the ten known codes, state
     * is reset to SCREEN_FIRST, but baseDate keeps the value already read. Empty or null text
     * columns leave the current field values unchanged, and the text filter is converted again by
     * makeFilterTextReal because only the typed text is stored.
     */
    public void readState() {
        try {
            baseDate = 0;

            SQLiteDatabase db = getRDB();

            if (db != null) {
                Cursor c = db.rawQuery("select state,flet_first,name_one,name_two,benew,async,ganre,lang,filter,ver,rst,yr from libstate ", null);
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();

                    baseDate = c.getLong(10);
                    switch (c.getInt(0)) {
                        case SCREEN_FIRST:
                        case SCREEN_AUTHOR_LETTER:
                        case SCREEN_AUTHOR_LIST:
                        case SCREEN_AUTHOR_SERIES:
                        case SCREEN_AUTHOR_BOOKS:
                        case SCREEN_SERIES_LETTER:
                        case SCREEN_SERIES_LIST:
                        case SCREEN_SERIES_BOOKS:
                        case SCREEN_TITLE_LETTER:
                        case SCREEN_TITLE_BOOKS:
                            break;
                        default:
                            c.close();
                            resetState();
                            return;
                    }
                    state = c.getInt(0);
                    filterGanre = c.getInt(6);
                    String s = c.getString(7);
                    if (s != null && s.length() > 0) {
                        filterLang = s;
                    }
                    s = c.getString(8);
                    if (s != null && s.length() > 0) {
                        makeFilterTextReal(s, true);
                    }
                    s = c.getString(2);
                    if (s != null && s.length() > 0) {
                        name_one = s;
                    }
                    s = c.getString(3);
                    if (s != null && s.length() > 0) {
                        name_two = s;
                    }
                    flet_first = c.getInt(1);

                    // Column ver holds the noFlet flag written by writeState. It only takes effect
                    // while view-mode bit 0x100 is clear.
                    noFlet = c.getInt(9) == 1 && (PrefManager.getInt(R.string.key_view_mode) & 0x100) == 0;
                    async = c.getInt(5) == 0 ? false : true;
                    filterBeNew = c.getInt(4);
                    // Recency values outside 0 to 4 fall back to no recency filter, and years
                    // below -1 fall back to no year filter, which keeps getWhere and
                    // getCurrentFiler within their handled cases.
                    if (filterBeNew < 0 || filterBeNew > 4) {
                        filterBeNew = 0;
                    }
                    filterYear = c.getInt(11);
                    if (filterYear < -1) {
                        filterYear = -1;
                    }
                } else {
                    isErrorIdent = true;
                }
                if (c != null) c.close();
            }
        } catch (Exception forse) {
            // On any failure the state is reset to SCREEN_FIRST so browsing can start again.
            forse.printStackTrace();
            isErrorIdent = true;
            resetState();
        }
    }

    /**
     * Writes the navigation state into the libstate row with id 1. An UPDATE changes no rows when
     * that row does not exist. Null names and filters are stored as empty strings, which readState
     * treats as unset, and noFlet is stored in column ver. async is read by readState but not
     * written here.
     */
    public void writeState () {
        try {
            if (writeStmt == null) {
                SQLiteDatabase db = getRDB();

                if (db != null) {
                    writeStmt = db.compileStatement("UPDATE libstate SET state = ?, flet_first = ?, name_one = ?, name_two = ?," +
                            " benew = ?, ganre = ?, lang = ?, filter = ?, yr = ?,ver = ? WHERE id = 1");
                }
            }
            if (writeStmt != null) {
                writeStmt.bindLong(1, state);
                writeStmt.bindLong(2, flet_first);
                writeStmt.bindString(3, name_one != null && name_one.length() > 0 ? name_one : "");
                writeStmt.bindString(4, name_two != null && name_two.length() > 0 ? name_two : "");

                writeStmt.bindLong(5, filterBeNew);
                writeStmt.bindLong(6, filterGanre);
                writeStmt.bindString(7, filterLang != null && filterLang.length() > 0 ? filterLang : "");
                writeStmt.bindString(8, filterText != null && filterText.length() > 0 ? filterText : "");

                // A negative year is stored as -1, the value readState and getWhere treat as no
                // year filter.
                writeStmt.bindLong(9, filterYear >= 0 ? filterYear : -1);
                writeStmt.bindLong(10, noFlet ? 1 : 0);

                writeStmt.execute();
            }
        } catch (Exception forse) {
            forse.printStackTrace();
        }
    }
}
