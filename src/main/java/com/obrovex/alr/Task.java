/*
 * Runs one background job per instance, picked by the integer code fixed in the constructor.
 * doInBackground switches on that code. Jobs that reopen or search the book run only after
 * lockBook(true) succeeds and release the lock in finally. The others call PrefManager, the
 * database, the library or OPDSUtility directly. Cases without their own return report true.
 * onPostExecute stores the result and notifies the attached IProgressTracker, which may be
 * attached before or after completion; progress text reaches it only for the full scan and the two
 * download codes.
 */
package com.obrovex.alr;

import android.os.AsyncTask;

import com.obrovex.formats.AlMarker;

import java.io.File;

public final class Task extends AsyncTask<String, String, Boolean> {

	/**
	 * The codes are matched in doInBackground and onProgressUpdate; no code uses the value 47.
	 */
	public static final int TASK_TEST = 0;
	public static final int TASK_LOADBOOK = 1;
	public static final int TASK_LOADLASTBOOK = 2;
	public static final int TASK_FIND = 3;
	public static final int TASK_FINDNEXT = 4;
	public static final int TASK_CREATEDEBUG = 5;
	public static final int TASK_CHANGECP = 6;
	public static final int TASK_BACKUP_SAVE_ALL = 7;
	public static final int TASK_BACKUP_LOAD_ALL = 8;
	public static final int TASK_BACKUP_DEFAULT_ALL = 9;
	public static final int TASK_BACKUP_SAVE_PROFILE = 10;
	public static final int TASK_BACKUP_LOAD_PROFILE = 11;
	public static final int TASK_BACKUP_DEFAULT_PROFILE = 12;
	public static final int TASK_BACKUP_SAVE_STYLE = 13;
	public static final int TASK_BACKUP_LOAD_STYLE = 14;
	public static final int TASK_BACKUP_DEFAULT_STYLE = 15;
	public static final int TASK_SAVETXT = 16;
	public static final int TASK_SAVEHTML = 17;
	public static final int TASK_SAVEEDIT = 18;
	public static final int TASK_UNPACK = 19;
	public static final int TASK_RECENT_DELETEDELETED = 20;
	public static final int TASK_SAVECITE = 21;
	public static final int TASK_SAVEBOOKMARK = 22;
	public static final int TASK_SCANZIP = 23;
	public static final int TASK_BOOKMARK_DELETEALL = 24;
	public static final int TASK_BOOKMARK_EXPORT = 25;
	public static final int TASK_RECENT_DELETEALL = 26;
	public static final int TASK_SCAN_ALL = 27;
	public static final int TASK_SCAN_DIR = 28;
	public static final int TASK_SCAN_FILE = 29;
	public static final int TASK_ADD_FAVOR = 30;
	public static final int TASK_FAVOR_DELETEALL = 31;
	public static final int TASK_FAVOR_DELETEDELETED = 32;
	public static final int TASK_SYNCPOSITION = 33;
	public static final int TASK_LIB00 = 34;
	public static final int TASK_LIB01 = 35;
	public static final int TASK_LIB02 = 36;
	public static final int TASK_LIB03 = 37;
	public static final int TASK_LIB04 = 38;
	public static final int TASK_LIB11 = 39;
	public static final int TASK_LIB12 = 40;
	public static final int TASK_LIB13 = 41;
	public static final int TASK_LIB21 = 42;
	public static final int TASK_LIB22 = 43;
	public static final int TASK_CHANGETUNE = 44;
	public static final int TASK_NETLIBREAD = 45;
	public static final int TASK_NETLIBDOWNLOADANDREAD = 46;
	public static final int TASK_NETLIBDOWNLOAD = 48;
	public static final int TASK_NETLIB_COVER = 49;
    public static final int TASK_HISTORY_DELETEDELETED = 50;


    /**
     * This is the initial progress message, so the first published text is compared against it and
     * an empty first message is dropped.
     */
    private static final String emptyStr = "";
	
	public final int mState;
	/**
	 * Null until onPostExecute runs; a cancelled task keeps it null.
	 */
	private Boolean mResult;
	
	private String mProgressMessage;
	private IProgressTracker mProgressTracker;
	
	public Task(int state) {
		mState = state;
		mProgressMessage = emptyStr;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		boolean b;
		
		switch(mState) {
		case TASK_TEST:
			break;
		case TASK_SCANZIP:
			// Any non-zero scanZIP result counts as success.
			return AlApp.main_book.scanZIP(params[0]) != 0;
		case TASK_LOADBOOK:
			// If the lock is not obtained the open is skipped and the task still reports true.
			if (AlApp.ourInstance.lockBook(true)) {
				try {
					AlApp.ourInstance.openBook01(params[0], -2, 0);

					// Temporary files are cleared only after the open, while the lock is still
					// held.
					AlApp.ourInstance.clearTmpFiles();
				} finally {
					AlApp.ourInstance.unlockBook();
				}
			}
			break;
		case TASK_LOADLASTBOOK:
			if (AlApp.ourInstance.lockBook(true)) {
				try {
				    
					// -1 means no last book is recorded; in that case the bundled readme is opened
					// instead.
					int b_id = AlApp.main_DB.getLastBookID();

					if (b_id != -1) {
						DBBookInfo bi = AlApp.main_DB.getBookInfo1(b_id);
						
						AlApp.ourInstance.openBook01(bi.fullName, -2, 0);
					} else {
						if (mState == TASK_LOADLASTBOOK) {
							String s;
							
							// The asset copied depends on the language check, but it is always
							// saved as alreader_readme.zip, the name tested below.
							s = PrefManager.getString(R.string.DIR_ROOT) 
									+ "Books/alreader_readme.zip";
							File f = new File(s);
							if (!f.exists()) {
								try {
									File a = new File(PrefManager.getString(R.string.DIR_ROOT) + "Books");
									a.mkdir();
								} catch (Exception e) {
								}
								AlApp.ourInstance.
									copyFromAsert2Card(PrefManager.getString(
										R.string.DIR_ROOT) + "Books",
										(AlApp.ourInstance.useLand("ru") ?
												"alreader_readme_ru.zip" : "alreader_readme.zip"),
												"alreader_readme.zip", false);
							}

							// Checked again because the copy may not have produced the file; if it
							// did not, nothing is opened.
							if (f.exists()) {
								AlApp.ourInstance.openBook01(s, 
										-1, 0);
							}
						}
					}

				} finally {
					AlApp.ourInstance.unlockBook();
				}
			}

			// Ends the case here, before the search statements that follow.
			if (mState == TASK_LOADLASTBOOK)
				break;
			
		case TASK_FIND:
			// The marker is cleared before the lock attempt, so it is cleared even when the search
			// is skipped.
			AlMarker.clear(AlApp.fMark0);
			if (AlApp.ourInstance.lockBook(true)) {
				 try {
					AlApp.ourInstance.findStringFromStart();
				 } finally {
				    AlApp.ourInstance.unlockBook();
				 }
			}
			break;
		case TASK_FINDNEXT:
			AlMarker.clear(AlApp.fMark0);
			if (AlApp.ourInstance.lockBook(true)) {
				 try {
					AlApp.ourInstance.findStringFromCurrent();
				 } finally {
					AlApp.ourInstance.unlockBook();
				 }
			}
			break;
		case TASK_CREATEDEBUG:
			if (AlApp.ourInstance.lockBook(true)) {
				 try {
					AlApp.ourInstance.createDebugFile();
				 } finally {
					AlApp.ourInstance.unlockBook();
				 }
			}
			break;
		case TASK_CHANGECP:
			if (AlApp.ourInstance.lockBook(true)) {
				 try {
					int b_id = AlApp.main_DB.getLastBookID();

					if (b_id != -1) {
						DBBookInfo bi = AlApp.main_DB.getBookInfo1(b_id);
						
						// params[0] carries the code page; a non-numeric value throws
						// NumberFormatException, and the finally still releases the lock.
						AlApp.ourInstance.openBook01(bi.fullName,Integer.valueOf(params[0]), 0);
					}
				 } finally {
					AlApp.ourInstance.unlockBook();
				 }
			}
			break;
		case Task.TASK_BACKUP_SAVE_ALL:
			// Backup and restore codes return PrefManager's result, while the default codes fall
			// through to true.
			return PrefManager.makeBackup(false, params[0]);
		case Task.TASK_BACKUP_LOAD_ALL:
			return PrefManager.makeRestore(params[0]);
		case Task.TASK_BACKUP_DEFAULT_ALL:
			PrefManager.setDefaultAll();
			break;
		case Task.TASK_BACKUP_SAVE_PROFILE:
			return PrefManager.makeBackupProfile(params[0]);
		case Task.TASK_BACKUP_LOAD_PROFILE:
			return PrefManager.makeRestoreProfile(params[0]);
		case Task.TASK_BACKUP_DEFAULT_PROFILE:
			PrefManager.setDefaultProfile();
			break;
		case Task.TASK_BACKUP_SAVE_STYLE:
			return PrefManager.makeBackupStyle(params[0]);
		case Task.TASK_BACKUP_LOAD_STYLE:
			return PrefManager.makeRestoreStyle(params[0]);
		case Task.TASK_BACKUP_DEFAULT_STYLE:
			PrefManager.setDefaultStyle();
			break;
			
		case Task.TASK_SAVETXT:
			b = AlApp.ourInstance.saveTxtFile();
			return b;
			
		case Task.TASK_SAVEHTML:
			b = AlApp.ourInstance.saveHTMLFile();
			return b;
			
		case Task.TASK_UNPACK:
		case Task.TASK_SAVEEDIT:
			// Both codes reopen the last book whatever b is; only TASK_SAVEEDIT returns b, and
			// TASK_UNPACK reports true.
			b = mState == Task.TASK_UNPACK ? AlApp.ourInstance.unpackFile() : AlApp.ourInstance.saveEditFile();
			if (AlApp.ourInstance.lockBook(true)) {
				 try {
					int b_id = AlApp.main_DB.getLastBookID();

					if (b_id != -1) {
						DBBookInfo bi = AlApp.main_DB.getBookInfo1(b_id);
						
						AlApp.ourInstance.openBook01(bi.fullName,
								-2,
								0);
					}
				 } finally {
					AlApp.ourInstance.unlockBook();
				 }
			}
			
			if (mState == Task.TASK_SAVEEDIT)
				return b;
			break;
		case TASK_RECENT_DELETEDELETED:
			AlApp.main_DB.delDeleted();
			break;
		case TASK_SAVECITE:
			b = AlApp.ourInstance.saveCite(params[0]);
			return b;
		case Task.TASK_SAVEBOOKMARK:
		case Task.TASK_ADD_FAVOR:
            // Bookmark and favourite saves need the library database path to be an existing,
            // writable directory; otherwise false is returned without trying. tmp1 is scoped to
            // the whole switch and is reused by TASK_NETLIB_COVER.
            File tmp1 = new File(PrefManager.getLibraryDBPath());

            if(!tmp1.exists() || !tmp1.canWrite() || !tmp1.isDirectory()) {
                return false;
            }

            // TASK_ADD_FAVOR uses two parameters, TASK_SAVEBOOKMARK only the first.
            b = (mState == TASK_ADD_FAVOR ?
                    AlApp.getMainFavor().addFavor(params[0], params[1]) : AlApp.ourInstance.saveBookmark(params[0]));
			return b;
		case TASK_BOOKMARK_DELETEALL:
			b = AlApp.ourInstance.deleteBookmark();
			return b;
		case TASK_BOOKMARK_EXPORT:
			b = AlApp.ourInstance.exportBookmark();
			return b;
		case TASK_RECENT_DELETEALL:
			AlApp.main_DB.recentAllDeleted(AlApp.main_book.book_idbase0);
			break;
		case TASK_SCAN_ALL:
			// Only the full scan passes this task to scanDIR, and onProgressUpdate forwards real
			// text only for this scan and the downloads.
			b = AlApp.ourInstance.scanDIR(null, this);
			return b;
		case TASK_SCAN_DIR:
			b = AlApp.ourInstance.scanDIR(params[0], null);
			return b;
		case TASK_SCAN_FILE:
			b = AlApp.ourInstance.scanFile(params[0]);
			return b;
		case TASK_FAVOR_DELETEALL:
			AlApp.getMainFavor().favorAllDeleted();
			break;
		case TASK_FAVOR_DELETEDELETED:
			AlApp.getMainFavor().favordelDeleted();
			break;

	    case TASK_SYNCPOSITION:
		    AlApp.ourInstance.readSyncNet();
		    break;

        // Nothing is returned from these library calls here, so these codes always report true.
        case TASK_LIB00:
            AlApp.main_library.getCursor00();
            break;
        case TASK_LIB01:
            AlApp.main_library.getCursor01();
            break;
        case TASK_LIB02:
            AlApp.main_library.getCursor02();
            break;
        case TASK_LIB03:
            AlApp.main_library.getCursor03();
            break;
        case TASK_LIB04:
            AlApp.main_library.getCursor04();
            break;

        case TASK_LIB11:
            AlApp.main_library.getCursor11();
            break;
        case TASK_LIB12:
            AlApp.main_library.getCursor12();
            break;
        case TASK_LIB13:
            AlApp.main_library.getCursor13();
            break;
        case TASK_LIB21:
            AlApp.main_library.getCursor21();
            break;
        case TASK_LIB22:
            AlApp.main_library.getCursor22();
            break;

	    case TASK_CHANGETUNE:
		    if (AlApp.ourInstance.lockBook(true)) {
			    try {
				    int b_id = AlApp.main_DB.getLastBookID();

				    if (b_id != -1) {
					    DBBookInfo bi = AlApp.main_DB.getBookInfo1(b_id);

					    // Reopens with the stored code page, and params[0] as the third argument.
					    AlApp.ourInstance.openBook01(bi.fullName, bi.code_page, Integer.valueOf(params[0]));
				    }
			    } finally {
				    AlApp.ourInstance.unlockBook();
			    }
		    }
		    break;

	    case TASK_NETLIBREAD:
		    b = OPDSUtility.readLib();
		    return b;

	    case TASK_NETLIBDOWNLOADANDREAD:
	    case TASK_NETLIBDOWNLOAD:
		    b = OPDSUtility.downloadBook0(params[0], params[1], this);
		    return b;
	    case TASK_NETLIB_COVER:
		    String s;
		    // A null address fails at once; an existing cover file must be deleted first, or the
		    // task fails without downloading.
		    if (params[0] == null)
			    return false;
		    s = PrefManager.getNetLibCoverName();
		    tmp1 = new File(s);

		    if (tmp1.exists()) {
			    if (!tmp1.delete()) {
				    return false;
			    }
		    }
		    b = OPDSUtility.downloadBook0(params[0], PrefManager.getNetLibCoverName(), this);
            return b;
		case TASK_HISTORY_DELETEDELETED:
			AlApp.getMainFavor().opdsDownLoaddelDeleted();
			break;
		}
		
		// Reached by every code without its own return, and by unknown codes.
		return true;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		// Repeats are dropped, so publishing a, a, b notifies the tracker twice. For other codes
		// each change sends an empty string instead of the text.
		if (!mProgressMessage.equals(values[0])) {
			mProgressMessage = values[0];
			if (mProgressTracker != null) {
	    			switch(mState) {
	    			case Task.TASK_SCAN_ALL:
                    case Task.TASK_NETLIBDOWNLOADANDREAD:
                    case Task.TASK_NETLIBDOWNLOAD:
	    				mProgressTracker.onProgress(values[0]);
	    				break;
	        		default:
	        			mProgressTracker.onProgress(emptyStr);
	        			break;
	    			}

			}
		}
	}
	
	@Override
	protected void onCancelled() {
		// Dropping the tracker means no onComplete call, and getResult stays false.
		mProgressTracker = null;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Stored before onComplete so the tracker can read getResult from it.
		mResult = result;
		if (mProgressTracker != null)
			mProgressTracker.onComplete();
		mProgressTracker = null;
	}
	
	
	public final boolean getResult() {
		// A missing result, before completion or after a cancel, reads as false.
		return mResult != null ? mResult : false;
		
	}
	public final int getState() {
		return mState;
	}
	public final void setProgressTracker(IProgressTracker tracker) {
		// An empty message is sent at once, and a tracker attached after completion gets
		// onComplete immediately; passing null detaches.
		mProgressTracker = tracker;
		if (mProgressTracker != null) {
			mProgressTracker.onProgress(emptyStr);
			if (mResult != null) {
				mProgressTracker.onComplete();
			}
		}
	}
	
	public final void updText(String value) {
		// publishProgress hands the text to onProgressUpdate on the main thread.
		publishProgress(value);
	}
}
