/*
 * Stores a reader's lists in a SQLite file under the library path from PrefManager. FAVORTABLE
 * holds four kinds of row, told apart by the R1 tag: favorites, download records, OPDS bookmarks
 * and a single OPDS server name. BMKTABLE holds in-book bookmarks. Every query and write goes
 * through the one handle cached by getRDB. After bookmark inserts and successful deletions,
 * AlApp.fMark01 is reloaded with that file's (POS, _ID) pairs. onCreate builds the schema, and
 * onUpgrade replays per-version steps up to DB_VER.
 */
package com.obrovex.alr;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import com.obrovex.formats.AlMarker;

import java.io.File;

public class FavorDB extends SQLiteOpenHelper {
	/**
	 * onUpgrade replays a step for each version above the stored one, up to this value; version 4
	 * has no step of its own.
	 */
	private static final int DB_VER = 5;

	public static final int BMKSORT_DATEDESC = 0;
	public static final int BMKSORT_DATEASC = 1;
	public static final int BMKSORT_POS = 2;
	public static final int BMKSORT_NAME = 3;
	
	/**
	 * Values written into R1 to mark which kind of FAVORTABLE row it is; every query on that table
	 * filters on one of them.
	 */
	private static final int FV_FAVOR = 1;
	private static final int FV_OPDSDOWNLOAD = 2;
	private static final int FV_OPDSBOOKMARK = 3;
	private static final int FV_OPDSNAMES = 4;
	
    public static final String FAVORNAME = "/favorAR.db";
    public static final String FAVORTABLE = "FAVORLIST";
    public static final String BMKTABLE = "BOOKMARKLIST";
    
	/**
	 * Row cap for OPDS bookmark and bookmark queries when isAll is false; favorites and downloads
	 * use an inline cap of 512 instead.
	 */
	private static final String ADD_LIMIT = " LIMIT 256"; 

    /**
     * Shared by all instances; each caller calls setToNow before toMillis, so it yields the
     * current epoch milliseconds.
     */
    private static final Time bdlocaltime = new Time(Time.getCurrentTimezone());

    /**
     * Despite the name, this caches the writable database, and it serves reads and writes alike.
     */
    private SQLiteDatabase read_db = null;

    /**
     * The wrapped context's openOrCreateDatabase ignores the name and mode it is given and opens
     * the library-path file, creating it if needed.
     */
    public FavorDB() {
        super(new ContextWrapper(AlApp.main_context) {
            @Override
            public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory cf) {
                return SQLiteDatabase.openDatabase(PrefManager.getLibraryDBPath() + FAVORNAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            }
        }, PrefManager.getLibraryDBPath() + FAVORNAME, null, DB_VER);
    }

    /**
     * The argument is not read; the helper is built on the plain application context with the same
     * file path.
     */
    public FavorDB(int ef) {
        super(AlApp.main_context, PrefManager.getLibraryDBPath() + FAVORNAME, null, DB_VER);
    }

	/**
	 * Opens the database lazily on the first call and returns the same handle afterwards.
	 */
	public SQLiteDatabase getRDB() {
		if (read_db == null) 
			read_db = getWritableDatabase();
		
		return read_db;
	}

  /**
   * Returns false without inserting when a favorite with the same path already exists; the book
   * name plays no part in the duplicate check.
   */
  public boolean addFavor(String bookName, String filePath) {
    String sql;
    Cursor c;
    String[] sel1 = {
        filePath, Integer.toString(FV_FAVOR)
    };
    SQLiteDatabase db = getRDB();
    sql = "SELECT COUNT(*) FROM " + FAVORTABLE + " WHERE FNAME = ? AND R1 = ?";
    c = getRDB().rawQuery(sql, sel1);
    // COUNT(*) yields exactly one row, so the loop reads that single count; any value above zero
    // means a duplicate.
    if (c.getCount() > 0) {
      while (c.moveToNext()) {
        if (c.getInt(0) > 0) {
          c.close();
          return false;
        }
      }
    }
    if(c != null)
      c.close();



    ContentValues v = new ContentValues();

    bdlocaltime.setToNow();
    // The time goes in as decimal text, but DF is declared INTEGER, so SQLite's column affinity
    // stores it as a number and ORDER BY DF sorts numerically.
    String who_is_on = Long.toString(bdlocaltime.toMillis(true));

    v.put("FNAME", filePath);
    v.put("PNAME", bookName);
    v.put("DF",     who_is_on);
    v.put("R1", FV_FAVOR);

    db.insert(FAVORTABLE, null, v);

    return true;
  }

/**
 * Same check-then-insert pattern as addFavor, but the duplicate key is the local file name; the
 * source URL goes into PNAME.
 */
public boolean addDownLoads(String url, String fileName) {
	String sql;
	Cursor c;
	String[] sel1 = {
     fileName, Integer.toString(FV_OPDSDOWNLOAD)
	};
	SQLiteDatabase db = getRDB();
    sql = "SELECT COUNT(*) FROM " + FAVORTABLE + " WHERE FNAME = ? AND R1 = ?";
    c = getRDB().rawQuery(sql, sel1);
	if (c.getCount() > 0) {
       while (c.moveToNext()) {
		 if (c.getInt(0) > 0) {
			 c.close();
			 return false;
		 }
       }
	}
	if(c != null)
       c.close();

	ContentValues v = new ContentValues();
	
    bdlocaltime.setToNow();
    String who_is_on = Long.toString(bdlocaltime.toMillis(true));
  	
    v.put("FNAME", fileName);
    v.put("PNAME", url);
    v.put("DF",     who_is_on);
    v.put("R1", FV_OPDSDOWNLOAD);
	
	db.insert(FAVORTABLE, null, v);
	
	return true;
}
	
	/**
	 * No duplicate check, so each call adds a new row. The URL in FNAME is the key that
	 * getOPDSBookmarkCursor filters on, and pat is kept in R2.
	 */
	public boolean addOPDSBookmark(String url, String name, String pat) {
		SQLiteDatabase db = getRDB();
		
	    ContentValues v = new ContentValues();
	
	    bdlocaltime.setToNow();
	    String who_is_on = Long.toString(bdlocaltime.toMillis(true));
	
	    v.put("FNAME", url);
	    v.put("PNAME", name);
	    v.put("R2", pat);
	    v.put("DF", who_is_on);
	    v.put("R1", FV_OPDSBOOKMARK);
	
	    db.insert(FAVORTABLE, null, v);
	
	    return true;
		
	}
	
	/**
	 * Returns FNAME of the first name row. Returns an empty string when there is no such row or
	 * the query throws.
	 */
	public String getOPDSName() {
	    String sql;
	    Cursor c;
	    
	    try {
	    	String[] arg = {Integer.toString(FV_OPDSNAMES)};
	    	
		    sql = "SELECT FNAME FROM " + FAVORTABLE + " WHERE R1 = ?";
		    c = getRDB().rawQuery(sql, arg);
		    if (c.moveToNext()) {
		    	String s = c.getString(0);
		    	c.close();
		    	return s;
		    }
		    c.close();
		    
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return "";
	}

	/**
	 * Upserts the name row: it updates every FV_OPDSNAMES row when one exists, or inserts
	 * otherwise. If the existence query throws, isExists stays false and an insert follows.
	 */
	public void setOPDSName(String newval) {
		boolean isExists = false;
		
	    try {
	    	String[] arg = {Integer.toString(FV_OPDSNAMES)};
	    	
		    String sql = "SELECT FNAME FROM " + FAVORTABLE + " WHERE R1 = ?";
		    Cursor c = getRDB().rawQuery(sql, arg);
		    if (c.moveToNext()) {
		    	isExists = true;
		    }
		    c.close();
		    
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		
		try {
			ContentValues v = new ContentValues();

		    // null is stored as an empty string because FNAME is declared NOT NULL.
		    v.put("FNAME", ((newval == null) ? "" : newval));
		    v.put("PNAME", "1");
		    v.put("R1", FV_OPDSNAMES);
			
			if (isExists)
				getRDB().update(FAVORTABLE, v, "R1 = " + Integer.toString(FV_OPDSNAMES), null);
			else {
				getRDB().insert(FAVORTABLE, null, v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
/**
 * Deletes favorite rows whose file no longer exists on disk.
 */
public void favordelDeleted() {
	// the scan restarts with a fresh cursor after every successful deletion
	l1: while (true) {
		// isAll is true so the scan covers every favorite, not just the newest 512.
		Cursor c = getFavorCursor(true);
		while (c != null && c.moveToNext()) {
			int l = c.getInt(0);
			String s = c.getString(1);
			
			String s_parse_zip = s;
			// Only the text before the first colon is checked, so "/sdcard/a.zip:book.fb2" is
			// tested as "/sdcard/a.zip".
			int zip_pos = s.indexOf(':');
			if (zip_pos != -1) {
				s_parse_zip = s.substring(0, s.indexOf(':'));
			}
						
			File ff = new File(s_parse_zip);
			
			if (!ff.exists()) {
				int deletedRows = getRDB().delete(FAVORTABLE, "R1 = " + Integer.toString(FV_FAVOR) + " AND _id = " + Integer.toString(l), null);
				// When the delete does not remove exactly one row, the scan carries on with the
				// same cursor. The outer loop ends only after a full pass that deletes nothing.
				if (deletedRows == 1) {
					c.close();
					continue l1;
				}
			}
		}
		if (c != null)
			c.close();
		break;
	}
	
}

/**
 * Same pruning as favordelDeleted, applied to download rows, whose FNAME holds the local file
 * name.
 */
public void opdsDownLoaddelDeleted() {
	// the scan restarts with a fresh cursor after every successful deletion
	l1: while (true) {
		Cursor c = getDownloadsCursor(true);
		while (c != null && c.moveToNext()) {
			int l = c.getInt(0);
			String s = c.getString(1);
			
			String s_parse_zip = s;
			int zip_pos = s.indexOf(':');
			if (zip_pos != -1) {
				s_parse_zip = s.substring(0, s.indexOf(':'));
			}
						
			File ff = new File(s_parse_zip);
			
			if (!ff.exists()) {
				int deletedRows = getRDB().delete(FAVORTABLE, "R1 = " + Integer.toString(FV_OPDSDOWNLOAD) + " AND _id = " + Integer.toString(l), null);
				if (deletedRows == 1) {
					c.close();
					continue l1;
				}
			}
		}
		if (c != null)
			c.close();
		break;
	}
}

public void favorAllDeleted() {
	// "_ID != -1" holds for every stored id, so this clears all favorites and leaves the other row
	// kinds in place.
	getRDB().delete(FAVORTABLE, "_ID != -1" + " AND R1 = " + Integer.toString(FV_FAVOR), null);
}

/**
 * Newest first by DF. Without isAll the result stops at 512 rows. Columns are _id, FNAME, PNAME,
 * DF.
 */
public Cursor getFavorCursor(boolean isAll) {
	String sql;
    
	String s_limit = "";
	if (!isAll) {
		s_limit = " LIMIT 512";
	}	
    sql = "SELECT _id, FNAME, PNAME, DF FROM " + FAVORTABLE 
    		+ " WHERE R1 = ? ORDER BY DF DESC" + s_limit;
    
	String[] sel = {Integer.toString(FV_FAVOR)};

	return getRDB().rawQuery(sql, sel);
}

/**
 * Returns 0 if the query throws.
 */
public int getFavorCursorCount() {
	int cnt = 0;
	
	try {
		String sql = "SELECT COUNT(*) FROM " + FAVORTABLE + " WHERE R1 = ?";
		String[] sel = {Integer.toString(FV_FAVOR)};
		
		Cursor c = getRDB().rawQuery(sql, sel);
		if (c.moveToNext()) {
			
			cnt = c.getInt(0);
			
		}
		c.close();
	} catch (Exception e) {}
	
	return cnt;
}

/**
 * Only bookmarks saved for this exact URL are returned. R2, the pattern given to addOPDSBookmark,
 * is column 4.
 */
public Cursor getOPDSBookmarkCursor(String url, boolean isAll) {
	String sql;
    
	String s_limit = "";
	if (!isAll) {
		s_limit = ADD_LIMIT;
	}	
    sql = "SELECT _id, FNAME, PNAME, DF, R2 FROM " + FAVORTABLE 
    		+ " WHERE R1 = ? AND FNAME = ? ORDER BY DF DESC" + s_limit;
    
	String[] sel = {Integer.toString(FV_OPDSBOOKMARK), url};

	return getRDB().rawQuery(sql, sel);
}

public Cursor getDownloadsCursor(boolean isAll) {
  String sql;

	String s_limit = "";
	if (!isAll) {
		s_limit = " LIMIT 512";
	}	

    sql = "SELECT _id, FNAME, PNAME, DF FROM " + FAVORTABLE 
    		+ " WHERE R1 = ? ORDER BY DF DESC" + s_limit;
    
   String[] sel = {Integer.toString(FV_OPDSDOWNLOAD)};

    return getRDB().rawQuery(sql, sel);
}

/**
 * Matches by _ID alone, so any row kind in FAVORTABLE can be renamed.
 */
public void FavorRenameNum(int id, String str) {
	SQLiteDatabase db = getRDB();
	ContentValues values = new ContentValues();
	
	values.put("PNAME", str);
	db.update(FAVORTABLE, values, "_ID = " + Integer.toString(id), null);

}
	
/**
 * Matches by _id alone, whatever the R1 tag. Returns true only when exactly one row went.
 */
public boolean FavordelDeletedNum(long l) {
  int deletedRows = getRDB().delete(FAVORTABLE,
      "_id = " + Integer.toString((int)l),
      null);

  return deletedRows == 1;
}

	/**
	 * On success the marker list is reloaded for fname, so the caller must pass the file that the
	 * bookmark belonged to.
	 */
	public boolean BookmarkdelDeletedNum(long l, String fname) {
		int deletedRows = getRDB().delete(BMKTABLE, 
				"_id = " + Integer.toString((int)l), 
				null);
		
		if (deletedRows == 1) {
			getBookmarkMarker(fname);
			return true;
		}
		
		return false;
	}

	/**
	 * Unlike FAVORTABLE, every column here is NOT NULL, so each insert must supply all of them.
	 */
	private void addBookmarkTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + BMKTABLE + " ("
	               + "_ID " + "\t" + "INTEGER PRIMARY KEY" + ","
	               + "FNAME" + " \t" + "TEXT NOT NULL" + ","
	               + "PNAME" + " \t" + "TEXT NOT NULL" + ","
	               + "BNAME" + "\t" + "TEXT NOT NULL" + "," 
	               + "CP" + " \t" + "INTEGER NOT NULL" + ","
	               + "POS" + " \t" + "INTEGER NOT NULL" + ","
	               + "SZ" + " \t" + "INTEGER NOT NULL" + ","
	               + "DF" + "\t\t" + "INTEGER NOT NULL" + ","
	               + "R1" + "\t\t" + "INTEGER NOT NULL"
	               + ");");
	}

	/**
	 * Copies rows from AlApp.main_DB.getOldBmk() using fixed column positions: 7 as pname, 8 as
	 * fname, 2 as bname, 6 as cp, 3 as pos, 4 as sz and 5 as the time. A failing row is logged and
	 * skipped.
	 */
	private void copyOldBmk(SQLiteDatabase db) {
		try {
			Cursor c = AlApp.main_DB.getOldBmk();
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						try {
							saveBookmark(db, c.getString(7), c.getString(8), c.getString(2), c.getInt(6), c.getInt(3), c.getInt(4), c.getLong(5));
						} catch (Exception e) {
							Log.e("clone bmk", "error insert");
							e.printStackTrace();
						} 
					} while (c.moveToNext());
				}				
				c.close();
			}
			
		} catch (Exception e) {
			Log.e("clone bmk", "error all");
			e.printStackTrace();
		}
	}
	
	private void correctFavor(SQLiteDatabase db) {
		try {
			// Tags every existing row as a favorite; this is the version 3 step for rows written
			// before R1 was used.
			String sql = "UPDATE " + FAVORTABLE + " SET R1 = " + Integer.toString(FV_FAVOR) + ";";
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e("correct favor", "error");
			e.printStackTrace();
		}
	}
	
	private void correctOPDSName(SQLiteDatabase db) {
		ContentValues v = new ContentValues();

		// Seeds the name row with the default server string from the app resources; onCreate and
		// the version 5 step both run this.
		String new_name = PrefManager.getString(R.string.def_opdsserver); 
		
	    v.put("FNAME", ((new_name == null) ? "" : new_name));
	    v.put("PNAME", "1");
	    v.put("R1", FV_OPDSNAMES);
		
		db.insert(FAVORTABLE, null, v);
	}
	
	private void correctBookmark(SQLiteDatabase db) {
		try {
			// Rewrites R1 from POS; for example, POS 100 gives R1 = -(100 + 32) = -132.
			String sql = "UPDATE " + BMKTABLE + " SET R1 = ((POS + 32) * -1);";
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e("correct bookmark", "error");
			e.printStackTrace();
		}		
	}
    
    @Override
    public void onCreate(SQLiteDatabase db) {
      // A fresh install builds both tables and copies old bookmarks. It then seeds the OPDS name
      // row; correctFavor does not run, since new rows get their R1 tag when inserted.
      db.execSQL("CREATE TABLE " + FAVORTABLE + " ("
              + "_ID " + "\t" + "INTEGER PRIMARY KEY" + ","
              + "FNAME" + " \t" + "TEXT NOT NULL" + ","
              + "PNAME" + " \t" + "TEXT NOT NULL" + ","
              + "CP" + " \t" + "INTEGER" + ","
              + "POS" + " \t" + "INTEGER" + ","
              + "SZ" + " \t" + "INTEGER" + ","
              + "TM" + " \t" + "INTEGER" + ","
              + "TP" + "\t\t" + "INTEGER" + ","
              + "DF" + "\t\t" + "INTEGER" + ","
              + "R1" + "\t\t" + "INTEGER" + ","
              + "R2" + "\t\t" + "TEXT" + ","
              + "R3" + "\t\t" + "TEXT"
              + ");");

        addBookmarkTable(db);
        copyOldBmk(db);
        correctOPDSName(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Each intermediate version's step runs in order; for example, going from 1 to 5 runs steps
      // 2, 3 and 5.
      for (int i = oldVersion + 1; i <= newVersion; i++) {
        switch (i) {
          case 2:
              addBookmarkTable(db);
              copyOldBmk(db);
              break;
          case 3:
              correctFavor(db);
              correctBookmark(db);
              break;
          case 5:
              correctOPDSName(db);
        }
      }
    }

    /**
     * New bookmarks get R1 = 0. The marker list is then reloaded for fname.
     */
    private boolean saveBookmark(SQLiteDatabase db, String pname, String fname, String bname, int cp, int pos, int sz, long current_time) {
    	ContentValues v = new ContentValues();
    	v.put("PNAME", pname);
    	v.put("FNAME", fname);
    	v.put("BNAME", bname);
    	v.put("R1", 0);
    	v.put("POS",  pos);
    	v.put("CP",  cp);
    	v.put("DF", current_time);
    	v.put("SZ", sz);

        db.insert(BMKTABLE, null, v);
        
        getBookmarkMarker(fname);
    	return true;
    }
    
    /**
     * Returns false when nothing matched; in that case the marker list is left untouched.
     */
    public boolean delBookmarkAll(String path) {
    	String[] arg = {path};
    	
    	int deletedRows = getRDB().delete(BMKTABLE, "FNAME =  ? ", arg);
    	if (deletedRows <= 0) {
    		return false;
    	}
    	
    	getBookmarkMarker(path);
    	
    	return true;
    }
    
    /**
     * Stamps DF with the current time in milliseconds.
     */
    public boolean saveBookmark(String pname, String fname, String bname, int cp, int pos, int sz) {
    	bdlocaltime.setToNow();
    	long who_is_on = bdlocaltime.toMillis(true);
    	
    	SQLiteDatabase db = getRDB();
    	
    	return saveBookmark(db, pname, fname, bname, cp, pos, sz, who_is_on);
    }
    
    /**
     * The shared marker list ends up holding only fname's bookmarks, as (POS, _ID) pairs, whatever
     * file it held before.
     */
    public void getBookmarkMarker(String fname) {
    	AlApp.fMark01.clear();

    	String sql = "SELECT POS, _ID FROM " + BMKTABLE + " WHERE FNAME = ? ";
        String[] sel = {
                fname
        };
        Cursor c = getRDB().rawQuery(sql, sel);

		while (c.moveToNext()) {
			AlApp.fMark01.add(new AlMarker(c.getInt(0), c.getInt(1)));
		}
		
		c.close();
    }

    /**
     * Returns 0 when the cursor is null or yields no row.
     */
    public int getBookmarkCursorCount(String fname) {
    	int cnt = 0;
    	
    	String sql = "SELECT COUNT(*) FROM " + BMKTABLE + " WHERE FNAME = ? ";
        String[] sel = {
                fname
        };
        Cursor c = getRDB().rawQuery(sql, sel);

		if (c != null && c.moveToNext()) {
			cnt = c.getInt(0);
		}

		if (c != null)
			c.close();

    	return cnt;
    }
    
    public Cursor getBookmarkCursor(boolean isAll, String fname, int type) {
    	String sql;
        
    	String s_limit = "";
    	if (!isAll) {
    		s_limit = ADD_LIMIT;
    	}
    	
    	String sort = "DF";
    	String so = "DESC";
    	
    	// An unknown type keeps the DF DESC default. Sort column and direction come only from
    	// fixed strings, never from caller text.
    	switch (type) {
			case BMKSORT_DATEASC:
				sort = "DF";
				so = "ASC";
				break;
			case BMKSORT_DATEDESC:
				sort = "DF";
				so = "DESC";
				break;
			case BMKSORT_NAME:
				sort = "BNAME";
				so = "ASC";
				break;
			case BMKSORT_POS:
				sort = "POS";
				so = "ASC";
				break;
		}

        sql = "SELECT _id, BNAME, DF, POS, SZ FROM " + BMKTABLE
        		+ " WHERE FNAME = ? ORDER BY " + sort + " " + so + s_limit;
        
    	String[] sel = {fname};
        return getRDB().rawQuery(sql, sel);

    }
}
