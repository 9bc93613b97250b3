/*
 * Builds a book catalog in SQLite, either by walking a directory tree or by reading the metadata
 * of one file for display. A call to scanDirectory with first set to true loads author aliases and
 * reads the view-mode flags. It then recreates the catalog file and prepares the insert statement,
 * calls itself with first false to walk the tree, and afterwards commits, builds indexes and
 * closes everything. During the walk each book file is sent by extension to a scanFile* method.
 * That method points ActiveFormat at one of the reused format scanners and, when asked to write,
 * calls writeResult to insert rows. scanFile reads a single file, or one entry inside an archive,
 * without writing anything, and the get* methods then read from ActiveFormat or ActiveFile.
 */
package com.obrovex.formats;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.R;
import com.obrovex.alr.Task;
import com.obrovex.enjine.AlFileList;
import com.obrovex.enjine.AlFiles;
import com.obrovex.enjine.FBypass;
import com.obrovex.enjine.FEPUB;
import com.obrovex.enjine.FFB3;
import com.obrovex.enjine.FMOBI;
import com.obrovex.enjine.FPDB;
import com.obrovex.enjine.FZip;
import com.obrovex.util.APIWrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class AlBookScan {
	
	/**
	 * Format codes compared against AlScan.formatKind; writeResult stores the code in the
	 * file_type column and uses it to decide which wrapper object supplies the file size.
	 */
	public static final int TYPE_FB2 = 1;
	public static final int TYPE_EPUB = 2;
	public static final int TYPE_MOBI = 3;
	public static final int TYPE_TEXT = 4;
	public static final int TYPE_OFFICE = 5;
	public static final int TYPE_WEB = 6;
	public static final int TYPE_TCR = 7;
	public static final int TYPE_FB3 = 8;
	public static final int TYPE_OTHER = 11;
	

	/**
	 * Minimum gap, in milliseconds, between two progress texts sent to the Task during a directory
	 * walk.
	 */
	private static final long TIME_REPORT = 800;
	private static final String PATH_ROOT = "/";
	
	/**
	 * One scanner object per format is created once and reused for every file; each scanFile*
	 * method calls reset on it with the new source before opening it.
	 */
	SFB3 fb3Format = new SFB3();
	SFB2 fb2Format = new SFB2();
	SEPUB epubFormat = new SEPUB();
	SMOBI mobiFormat = new SMOBI();
	
	SOtherBook otherFormat = new SOtherBook();
	
	
	/**
	 * During a scan time_scan holds the start time in milliseconds. The finishing step of
	 * scanDirectory replaces it with the elapsed time, which getResultStr and toString report.
	 * time_report marks the last progress slot already used.
	 */
	long time_scan = 0;
	long time_report = 0;
	
	/**
	 * Returns the scanner's own list object rather than a new one, or null when nothing has been
	 * scanned yet.
	 */
	public ArrayList<String> getAllAuthor() {
		if (ActiveFormat != null)
			return ActiveFormat.book_authors0;
		return null;
	}
	
	/**
	 * Joins all authors with ", ", so ["A", "B"] gives "A, B"; null when there is no scanner or
	 * the list is empty.
	 */
	public String getFileAuthor() {
		if (ActiveFormat != null)
			if (ActiveFormat.book_authors0 != null && ActiveFormat.book_authors0.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < ActiveFormat.book_authors0.size(); i++) {
					sb.append(ActiveFormat.book_authors0.get(i));
					if (i < ActiveFormat.book_authors0.size()-1)
						sb.append(", ");
				}
				return sb.toString();
			}
		return null;
	}
	
	/**
	 * Uses the scanner's name first and falls back to the raw file only when no format scanner was
	 * chosen.
	 */
	public String getFileName() {
		if (ActiveFormat != null)
			return ActiveFormat.getFullName();
		else if (ActiveFile != null) 
				return ActiveFile.getFullName();
		
		return null;
	}
	
	public String getPublicFileName() {
		if (ActiveFormat != null)
			return ActiveFormat.getPublicFullName();
		else if (ActiveFile != null) 
				return ActiveFile.getPublicFullName();
		
		return null;
	}
	
	public String getFileTitle() {
		if (ActiveFormat != null)
			return ActiveFormat.book_title;
		return null;
	}
	
	/**
	 * Builds up to three lines: language and year, then quoted series entries, then genres. For
	 * example lang "ru", year 2010 and series "X" number 2 give "RU, 2010\r\n\"X • 2.0\"". A
	 * series number of 0 is left out, and null is returned when nothing was added.
	 */
	public String getFileLang() {
		if (ActiveFormat != null) {
			StringBuilder sb = new StringBuilder();
			if (ActiveFormat.book_lang != null)
				sb.append(ActiveFormat.book_lang.toUpperCase()); 
			if (ActiveFormat.book_year > 0) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(Integer.toString(ActiveFormat.book_year));
			}
			if (ActiveFormat.book_series != null && ActiveFormat.book_series.size() > 0) {
				if (sb.length() > 0)
					sb.append("\r\n");
				
				for (int i = 0; i < ActiveFormat.book_series.size(); i++) {
					sb.append('"');
					sb.append(ActiveFormat.book_series.get(i).Name);
					
					if (ActiveFormat.book_series.get(i).Num != 0) {
						sb.append(" \u2022 ");
						sb.append(Float.toString(ActiveFormat.book_series.get(i).Num));
					}
					sb.append('"');
					
					if (i < ActiveFormat.book_series.size()-1)
						sb.append(", ");
				}
			}
			
			if (ActiveFormat.book_genres0 != 0) {
				String ganres = AlGenre.getAllGanre(ActiveFormat.book_genres0);
				if (ganres != null && ganres.length() > 0) {
					if (sb.length() > 0)
						sb.append("\r\n");
					sb.append(ganres);
				}
			}
			
			if (sb.length() > 0)
				return sb.toString();
		}
		return null;
	}
	
	public String getFileAnnotation() {
		if (ActiveFormat != null)
			return ActiveFormat.book_annotation;
		return null;
	}
	
	
	public String getFileCover() {
		return null;
	}
	
	/**
	 * Gives the first author, with ", …" added when there are more, then a bullet and the title.
	 * The resource strings stand in for a missing author list or title.
	 */
	public String getShortFileAuthorAndTitle() {
		if (ActiveFormat != null) {
			StringBuilder sb = new StringBuilder();
			if (ActiveFormat.book_authors0 != null && ActiveFormat.book_authors0.size() > 0) {
				sb.append(ActiveFormat.book_authors0.get(0));
				if (ActiveFormat.book_authors0.size() > 1)
					sb.append(", \u2026");
			} else 
				sb.append(AlApp.main_resource.getString(R.string.book_unknown_author));
			
			sb.append(" \u2022 ").append(ActiveFormat.book_title != null ? ActiveFormat.book_title : AlApp.main_resource.getString(R.string.book_unknown_title));
			
			return sb.toString();
		}
		return null;
	}
	
	
	
	/**
	 * Raw bytes of the cover image found by the last scan, or null.
	 */
	public byte[] getCover() {
		if (ActiveFormat != null && ActiveFormat.image_cover != null)
			return ActiveFormat.image_cover.image_data; 
		
		return null;
	}
	
	/**
	 * Returns 0 when no file has been opened.
	 */
	public int getPublicFileSize() {
		if (ActiveFile != null)
		 return ActiveFile.getSize();
		
		return 0;
	}
	
	/**
	 * Number of rows inserted per transaction; writeResult commits and starts a new transaction
	 * once the running row count reaches this value.
	 */
	private static int MAXDBWRITE = 1024;
	
	/**
	 * A single FBypass reader is created on first use and then pointed at each new file with
	 * resetNewFile, so one object serves the whole walk.
	 */
	AlFiles ActiveFile = null;
	private AlScan ActiveFormat = null; 
	
	/**
	 * countFiles counts every readable regular file seen, countBooks every book handed to the
	 * catalog, and countError files that failed a probe or scan.
	 */
	int countFiles = 0;
	int countBooks = 0;
	private int countError = 0;
	
	
	private boolean useNoMedia = false;
	private boolean useCirillicUp = false;
	private boolean usePublishSeries = false;
	private boolean useNoENArticle = false;
	private boolean useUpperCase = false;
	
	/**
	 * Decodes the view-mode bit field: 0x20 honours .nomedia, 0x08 sets the custom first-letter
	 * order, 0x04 is passed to each scanner's reset, 0x10 strips English articles from sort keys,
	 * and 0x40 upper-cases stored names.
	 */
	private void readUseParameters() {
		int map = PrefManager.getInt(R.string.key_view_mode);
		
		useNoMedia 			= (map & 0x20) != 0;
		useCirillicUp 		= (map & 0x08) != 0;
		usePublishSeries 	= (map & 0x04) != 0;
		useNoENArticle 		= (map & 0x10) != 0;
		useUpperCase		= (map & 0x40) != 0;
		
		// Forces getFLetSort to rebuild its table, since the useCirillicUp setting read just above
		// may have changed.
		fletSort_init = false;
	}
	
	/**
	 * Meaningful only after a directory scan has finished, when time_scan holds the elapsed
	 * milliseconds rather than the start time.
	 */
	public String getResultStr() {
		return String.format(AlApp.main_resource.getString(R.string.scan_report_end), countBooks, this.countFiles, (long)(time_scan / 1000f));
	}
	
	String report_fmt = null;
	
	
	/**
	 * With first true this is the entry point: it sets up, recurses once on the same path with
	 * first false, then finishes the catalog and returns the walk's result. With first false it
	 * scans one directory level and recurses through the filter. It returns false on setup failure
	 * or when the directory is skipped.
	 */
	public boolean scanDirectory(final String path, boolean first, final Task task) {
		String str = path;
		boolean scanned = true;
		
		// A null path means the scan path from preferences.
		if (str == null)
			str = PrefManager.getLibraryScanPath();
		
		if (first) {
			
			try {
				loadAliase();
			} catch (Exception e) {
				e.printStackTrace();
				freeAliase();
			}
			// When the scan starts at the file-system root, symlinked directories are skipped
			// further down so the same tree is not walked twice.
			scanRootOnly = str.equalsIgnoreCase(File.separator);
			
			readUseParameters();
						
			// The open library handle is closed and dropped before its file is deleted and rebuilt
			// below.
			if (AlApp.main_library != null) {
				AlApp.main_library.close();
				AlApp.main_library = null;
				System.gc();
			}		

			if (report_fmt == null) 
				report_fmt = AlApp.main_resource.getString(R.string.scan_report_end);
			
			// Opens the per-scan error log next to the catalog. If that fails, fos stays null.
			if (fos == null) {
				String nm = PrefManager.getLibraryDBPath() + "/catalogAR.db.error";
				try {
					fos = new FileOutputStream(nm);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}	
			}
			
			countFiles = 0;
			countError = 0;
			countBooks = 0;
			time_scan = System.currentTimeMillis();
			// Setting the report mark one interval back lets the first file of the scan send
			// progress at once. After that the mark advances in fixed 800 ms steps. After a 2000
			// ms pause, for example, the next two files each send an update until the mark catches
			// up.
			time_report = time_scan - TIME_REPORT;

			// Any existing catalog is removed so that every directory scan rebuilds it from
			// nothing. A catalog path that is not a writable regular file stops the scan.
			try {
				String nm = PrefManager.getLibraryDBPath() + "/catalogAR.db";
				File ff = new File(nm);
				if (ff.exists()) {
					if (ff.canWrite() && ff.isFile())
						ff.delete();
					else {
						Log.e("libwrite","no file or no write permission");
						return false;
					}
				}
				database = SQLiteDatabase.openOrCreateDatabase(nm, null);
				if (database == null) {
					Log.e("libwrite","open error");
					return false;
				}
				
				// On a freshly created database this creates the libstate and listall tables.
				if (!upgradeSchema()) {
					Log.e("libwrite","upgrade error");
					return false;
				}
				
				// The 18 placeholders follow the column order in this statement; writeResult binds
				// them by these positions, not by column name.
				if (writeStmt == null) {
					writeStmt = database.compileStatement("INSERT INTO listall (lang, ganre, flet_author, author, author_sort, flet_series, series_name, series_name_sort, series_num, flet_title, title, title_sort, file_name, rst, file_type, file_size, dt, book_year) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				}
				if (writeStmt == null) {
					Log.e("libwrite","state create error");
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
						
			// Reset before the walk: countDBWrite paces the commits and numberFiles numbers the
			// books.
			countDBWrite = 0;
			numberFiles = 0;
		}

		File dir = new File(str);

		// The first call only performs setup and finishing and hands the walk itself to the
		// recursive call.
		if (first)
			scanned = scanDirectory(str, false, task);
		else if (dir.exists() && dir.isDirectory()) {
			if (!dir.canRead())
				return false;
			
			try {
				// The check runs on both the absolute and the canonical path, lower-cased, so a
				// link that resolves into a system area is rejected as well.
				if (isSystemPath0(dir.getAbsolutePath().toLowerCase()))
					return false;
				
				String c = dir.getCanonicalPath().toLowerCase();
				if (isSystemPath0(c))
					return false;
				
				// A symlinked directory is only logged unless the scan began at the root.
				if (isSymlink(dir)) {
					Log.e("link dir", dir.getAbsolutePath() + "^" + dir.getCanonicalPath());
					
					if (scanRootOnly)
						return false;
				}
			} catch (IOException e2) {
				e2.printStackTrace();
				return false;
			}

			// A directory holding a .nomedia file is skipped with all its subdirectories but still
			// counts as success.
			if (useNoMedia) {
				File ff = new File(str + "/" + ".nomedia");
				if (ff.exists())
					return true;
			}
			// listFiles is used only as an iterator: accept does all the work, recurses into
			// subdirectories itself and returns false, so the returned array is always empty and
			// ignored.
			dir.listFiles(new FilenameFilter() {
				@Override
				@SuppressLint("DefaultLocale") public boolean accept(File dir, String name) {
					boolean result = true;

					// Names starting with a dot, files or directories, are never scanned.
					if (name.startsWith(".")) return false;
					
					File ff = new File(dir + "/" + name);
					if (ff.canRead()) {
						if (ff.isDirectory()) {
							String nm = ff.getAbsolutePath();
							// Directories whose path contains /tmp/_d or /tmp/_net are not
							// entered.
							if (nm != null && 
									!nm.contains("/tmp/_d") &&
									!nm.contains("/tmp/_net")
									)
								scanDirectory(nm, false, task);

						} else {
							result = ff.isFile();

							if (result) {
								String sName = name.toLowerCase();
								// Counted before the extension check, so non-book files also raise
								// countFiles.
								countFiles++;
							
								if (task != null && System.currentTimeMillis() - time_report > TIME_REPORT) {
									time_report = time_report + TIME_REPORT;
									task.updText(String.format(report_fmt,countBooks,countFiles,(System.currentTimeMillis() - time_scan) / 1000));
								}

								// The branches are tested in order. ".pdb" appears both in the
								// MOBI list and in isValidOtherExt, so it always reaches
								// scanFileMOBI.
								if (sName.endsWith(".zip") || sName.endsWith(".fbz")) { 
									Log.e("zip", ff.getAbsolutePath());
									
									if (ActiveFile == null)
										ActiveFile = new FBypass(ff.getAbsolutePath(), null);
									else 
										ActiveFile.resetNewFile(ff.getAbsolutePath(), null, null);
									
									scanFileZIP(ActiveFile, null, false);
								} else if (sName.endsWith(".fb2")) {
									if (ActiveFile == null)
										ActiveFile = new FBypass(ff.getAbsolutePath(), null);
									else 
										ActiveFile.resetNewFile(ff.getAbsolutePath(), null, null);
									Log.e("fb2", ff.getAbsolutePath());
									scanFileFB2(ActiveFile, false, true);
								} else if (sName.endsWith(".fb3")) {
									if (ActiveFile == null)
										ActiveFile = new FBypass(ff.getAbsolutePath(), null);
									else 
										ActiveFile.resetNewFile(ff.getAbsolutePath(), null, null);
									
									Log.e("fb3", ff.getAbsolutePath());
									scanFileFB3(ActiveFile, false, true);
								} else if (sName.endsWith(".epub")) {
									if (ActiveFile == null)
										ActiveFile = new FBypass(ff.getAbsolutePath(), null);
									else 
										ActiveFile.resetNewFile(ff.getAbsolutePath(), null, null);
									
									Log.e("epub", ff.getAbsolutePath());
									scanFileEPUB(ActiveFile, false, true);
								} else if (sName.endsWith(".mobi") || sName.endsWith(".azw") || sName.endsWith(".azw3") || sName.endsWith(".prc")|| sName.endsWith(".pdb")) {
									if (ActiveFile == null)
										ActiveFile = new FBypass(ff.getAbsolutePath(), null);
									else 
										ActiveFile.resetNewFile(ff.getAbsolutePath(), null, null);
									
									Log.e("mobi", ff.getAbsolutePath());
									scanFileMOBI(ActiveFile, false, true);
								} else if (isValidOtherExt(sName)) {
									if (ActiveFile == null)
										ActiveFile = new FBypass(ff.getAbsolutePath(), null);
									else 
										ActiveFile.resetNewFile(ff.getAbsolutePath(), null, null);
									
									Log.e("other", ff.getAbsolutePath());
									scanFileOther(ActiveFile, false, true);
								}
								
							}
						}

					}
					return false;
				}
			});
		} else
			return false;
	
		// Finishing step: close the reader and commit the open batch. Then build indexes in their
		// own transaction, release the statement and database, turn time_scan into elapsed time,
		// close the log and drop the aliases. Each step catches its own exception so that a
		// failing step does not stop the later ones.
		if (first) {
			if (ActiveFile != null) 
				ActiveFile.closeFile();
			
			try {
				if (database != null && database.inTransaction()) {
					database.setTransactionSuccessful();
					database.endTransaction();
				}
			} catch (Exception e) {
				Log.e("libwrite","transact error");
			}

			try {
				database.beginTransaction();
				createIndex();
				database.setTransactionSuccessful();
				database.endTransaction();
			} catch (Exception e) {
				Log.e("libwrite","index error");
			}
			
			
			try {
				writeStmt.close();
				writeStmt = null;
			} catch (Exception e) {
				Log.e("libwrite","state error");
			}
			
			try {
				database.close();
				database = null;
			} catch (Exception e) {
				Log.e("libwrite","close error");
			}
			
			
			// From here on time_scan is a duration, not a timestamp.
			time_scan = System.currentTimeMillis() - time_scan ;
			
			Log.e("end scan", toString());
			
			if (fos != null) { 
				try {
					fos.close();
					fos = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			freeAliase();
			return scanned;
		}

		return true;
	}
	
	/**
	 * Runs each CREATE INDEX in turn and stops at the first one that fails.
	 */
	private boolean createIndex() {
		if (execSQL("CREATE INDEX IF NOT EXISTS lang_index ON listall (lang ASC) ") == false) return false;
		if (execSQL("CREATE INDEX IF NOT EXISTS ganre_index ON listall (ganre ASC) ") == false) return false;
		
		if (execSQL("CREATE INDEX IF NOT EXISTS flet_author_index ON listall (flet_author ASC) ") == false) return false;
		if (execSQL("CREATE INDEX IF NOT EXISTS author_index ON listall (author ASC) ") == false) return false;
		if (execSQL("CREATE INDEX IF NOT EXISTS author_sort_index ON listall (author_sort ASC) ") == false) return false;
		
		if (execSQL("CREATE INDEX IF NOT EXISTS flet_series_index ON listall (flet_series ASC) ") == false) return false;
		if (execSQL("CREATE INDEX IF NOT EXISTS series_name_index ON listall (series_name ASC) ") == false) return false;
		if (execSQL("CREATE INDEX IF NOT EXISTS series_name_sort_index ON listall (series_name_sort ASC) ") == false) return false;
		
		if (execSQL("CREATE INDEX IF NOT EXISTS flet_title_index ON listall (flet_title ASC) ") == false) return false;
		if (execSQL("CREATE INDEX IF NOT EXISTS book_year_index ON listall (book_year ASC) ") == false) return false;
		if (execSQL("CREATE INDEX IF NOT EXISTS title_index ON listall (title ASC) ") == false) return false;
		if (execSQL("CREATE INDEX IF NOT EXISTS title_sort_index ON listall (title_sort ASC) ") == false) return false;
		if (execSQL("CREATE INDEX IF NOT EXISTS dt_index ON listall (dt ASC) ") == false) return false;
		if (execSQL("CREATE INDEX IF NOT EXISTS rst_index ON listall (rst ASC) ") == false) return false;
		return true;
	}
	
	
	/**
	 * Any path that begins with one of these prefixes counts as system, so "/datafoo" matches
	 * "/data" too; a null path is also treated as system.
	 */
	public static boolean isSystemPath0(String path) {
		if (path == null)
			return true;
		
		return  path.startsWith("/cache") || path.startsWith("/data") ||
				path.startsWith("/dev") || path.startsWith("/acct") ||
				path.startsWith("/sbin") || path.startsWith("/sys") ||
				path.startsWith("/system") || path.startsWith("/root") || 
				path.startsWith("/proc") || path.startsWith("/res") ||
				path.startsWith("/selinux") || path.startsWith("/etc");
	}
	
	
	/**
	 * Resolves only the parent directory canonically and then compares the file's canonical and
	 * absolute forms inside it. So a link in this last path component is reported, while links
	 * higher up are not. If the parent cannot be resolved, the result is false.
	 */
	public static boolean isSymlink(File file) throws IOException {
	    File fileInCanonicalDir = null;
		
	    if (file.getParent() == null) {
	    	fileInCanonicalDir = file;
	    } else {
	    	try {
	    		File canonicalDir = file.getParentFile().getCanonicalFile();
	    		fileInCanonicalDir = new File(canonicalDir, file.getName());
	    	} catch (Exception e1) {
	    		fileInCanonicalDir = null;
			}
	    }

	    if (fileInCanonicalDir == null) {
	        return false;
	    } else {
	    	return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
	    }
	}
	
	
	/**
	 * Receives the whole lower-cased file name and tests only its ending.
	 */
	public static final boolean isValidOtherExt(String ext) {
		return  ext.endsWith(".txt") || ext.endsWith(".html") || ext.endsWith(".shtml") || ext.endsWith(".htm") ||
				ext.endsWith(".odt") || ext.endsWith(".doc") || ext.endsWith(".sxw") ||  ext.endsWith(".docx") || ext.endsWith(".docm") ||
				ext.endsWith(".tcr") || ext.endsWith(".pdb") || ext.endsWith(".rtf");
	}

	
	/**
	 * Upper-cases only characters that AlSymbols treats as letters. It shares the static buffer
	 * sdst with getAuthorUpperStr and getDBStr, and each call clears it first.
	 */
	public static String getUpperStr(String src) {
		sdst.setLength(0);

		for (int i = 0; i < src.length(); i++) {
			char chr = src.charAt(i);

			if (AlSymbols.isLetter(chr)) {
				sdst.append(Character.toUpperCase(chr));
			} else
				sdst.append(chr);
		}

		
		return sdst.toString();
	}
	

	/**
	 * Builds the alias lookup key. Letters are upper-cased, and the code points 0x0401 and 0x0451
	 * are both folded to 0x0415. Separators collapse to one space, control characters are dropped
	 * and the trailing space is cut. For example "Tolstoy,  L.N." gives "TOLSTOY L N".
	 */
	public static String getAuthorUpperStr(String src) {
		sdst.setLength(0);

		for (int i = 0; i < src.length(); i++) {
			char chr = src.charAt(i);

			if (AlSymbols.isLetter(chr)) {
				if (chr == 0x0401 || chr == 0x0451) 
					sdst.append((char)(0x0415));
				else
					sdst.append(Character.toUpperCase(chr));
			} else { 
				// A separator adds a space only after some text and only when the last character
				// is not already a space; a space, NBSP, tab, period, comma or '=' counts as a
				// separator.
				if (chr == ' ' || chr == 160 || chr == '\t' || chr == '.'  || chr == ',' || chr == '=') {
					if (sdst.length() > 0 && sdst.charAt(sdst.length() - 1) != ' ')
						sdst.append(' ');
				} else if (chr >= ' ')
					sdst.append(chr);
			}
		}
		
		if (sdst.length() > 0 && sdst.charAt(sdst.length() - 1) == ' ')
			sdst.deleteCharAt(sdst.length() - 1);

		return sdst.toString();
	}
	
	/**
	 * An alias whose value is exactly this string removes the author instead of renaming it.
	 */
	private static final String VALUE_FOR_DELETE = "-";

	/**
	 * Reads aliases.utf8.txt into aliase1, which maps a normalised author key to a replacement
	 * name. Each line holds key=value. The file is copied from the app assets when it is missing
	 * and the version and language check passes. It is read only when it can be read and written
	 * and is longer than 3 bytes.
	 */
	private void loadAliase() {
		freeAliase();
		
		File nm = new File(PrefManager.getString(R.string.DIR_ROOT) + "OReader" + "/" + "aliases.utf8.txt");
		if (!nm.exists()) {
			if (AlApp.IS_API >= 14 && AlApp.ourInstance.useLand("ru")) { 
				try {
					AlApp.ourInstance.copyFromAsert2Card(PrefManager.getString(R.string.DIR_ROOT) + "OReader", "aliases.utf8.txt", null, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (nm.exists()) {
			if (nm.canRead() && nm.canWrite() && nm.length() > 3) {
				FileInputStream fi;
				try {
					fi = new FileInputStream(nm);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					fi = null;
				}

				if (fi != null) {
					// The bytes are decoded by hand. text collects the key and utf8 collects the
					// value; ti is 0 while reading the key, 1 while reading the value, and 2 once
					// the line is to be ignored.
					aliase1 = new  HashMap<String, String>();

					StringBuffer text = new StringBuffer();
			        StringBuffer utf8 = new StringBuffer();
			        int read;
			    
			    	text.setLength(0);
			    	utf8.setLength(0);

			        byte[] buf = new byte[4096];
			        int start = 0;
			        char ucode = 0;
			        int ti = 0;
			    
					while (true) {
						try {
							read = fi.read(buf);
						} catch (IOException e) {
							e.printStackTrace();
							read = 0;
						}
						
						if (read <= 0) break;
						
						// A short read is taken as the end of the file, so a newline is added to
						// close the last line even if the file does not end with one.
						if (read < buf.length)
							buf[read++] = '\n';
						
						// minimal UTF-8 decoder; start == 16 means a full character is ready
						for (int i = 0; i < read; i++) {
							char cc = (char)buf[i];
							cc &= 0xFF;
					        // Handles one-, two- and three-byte sequences. For example the bytes
					        // D0 81: D0 has bit 0x20 clear, so the two-byte path gives (0x10 << 6)
					        // + 0x01 = 0x401.
					        switch (start) {
					        case 0:
					        	if ((cc & 0x80) == 0) {
					        		ucode = cc;
					        		start = 16;
					        	} else {
					        		if ((cc & 0x20) == 0) {
					        			ucode = (char)((cc & 0x01F) << 6);
					        			start = 1;
					        		} else {
					        			ucode = (char)((cc & 0x01F) << 6);
					        			start = 2;
					        		}
					        	}
					        	break;
					        case 1:
					        case 3:
					        	ucode = (char)(ucode + (char) (cc & 0x03F));
					        	start = 16;
					        	break;
					        case 2:
					        	ucode = (char)(ucode + (char) (cc & 0x03F));
					        	ucode = (char) (ucode << 6);
					        	start = 3;
					        	break;
					        }
							
					    	if (start == 16) {
					    		if (ucode == 0x3D) {
					    			// The first '=' after a non-empty key switches to the value. A
					    			// second '=', or an '=' before any key text, sets ti to 2 and
					    			// the line is dropped.
					    			ti = text.length() > 0 && ti == 0 ? 1 : 2;
					    		} else if (ucode == 0x0A) {
					    			// At end of line a pair is stored only when both sides are
					    			// non-empty. The key goes through getUpperStr so it matches
					    			// getAuthorUpperStr at lookup time. A repeated key keeps the
					    			// later value and logs the earlier one.
					    			if (ti == 1 && text.length() > 0 && utf8.length() > 0) {
					    				String str0 = getUpperStr(text.toString().trim());
					    				String str1 = utf8.toString().trim();
					    				String prev = aliase1.put(str0, str1);
					    				if (prev != null)
					    					Log.d("ALIACE DUBLE \"" + str0 + "\"", prev + " > " + str1);
					    			}
					    			text.setLength(0);
					    			utf8.setLength(0);
					    			ti = 0;
					    		} else if (ucode == 0x20 || ucode == 0xA0 || ucode == '\t') {   // ' ' 160 '\t'
					    			if (ti == 0) {
					    				if (text.length() > 0 && text.charAt(text.length()-1) != ' ')
					    					text.append(' ');
					    			} else if (ti == 1) {
					    				if (utf8.length() > 0 && utf8.charAt(utf8.length()-1) != ' ')
					    					utf8.append(' ');
					    			}
					    		} else if ((ucode >= 0x20) && (ucode != 0xFEFF)) {
					    			// Periods and commas become a space in the key, matching
					    			// getAuthorUpperStr, but become '.' in the value. Characters
					    			// below 0x20, such as '\r', and the BOM 0xFEFF are dropped.
					    			if (ucode == '.' || ucode == ',') {
									    if (ti == 0 && text.length() > 0) {
									    	if ( text.charAt(text.length()-1) != ' ')
				    							text.append(' ');
									    } else if (ti == 1)
									    	utf8.append('.');
					    			} else {
						    			if (ti == 0) {
						    				// Folds the same two code points as getAuthorUpperStr,
						    				// so keys from the file and keys built at lookup
						    				// agree.
						    				if (ucode == 0x0401 || ucode == 0x0451)
						    					text.append((char)0x0415);
						    				else
						    					text.append(ucode);
						    			} else if (ti == 1)
						    				utf8.append(ucode);
					    			}
					    		}
					    		start = 0;
					    	}
						}
					}
					
					try {
						fi.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	private HashMap<String, String> aliase1 = null;
	
	/**
	 * After this, writeResult skips the alias step and keeps author names as scanned.
	 */
	private void freeAliase() {
		if (aliase1 != null) {
			aliase1.clear();
			aliase1 = null;
		}
	}
	
	
	/**
	 * Builds a sort key. Letters are upper-cased and digits kept. Any run of other characters
	 * becomes one '!', except at the very start, and a trailing '!' is kept. For example "The
	 * Hobbit!" gives "THE!HOBBIT!".
	 */
	public static String getDBStr(String src, boolean no_article) {
		sdst.setLength(0);

		for (int i = 0; i < src.length(); i++) {
			char chr = src.charAt(i);

			if (AlSymbols.isLetter(chr)) {
				sdst.append(Character.toUpperCase(chr));
			} else if (AlSymbols.isDigit(chr)) {
				sdst.append(chr);
			} else {
				if (sdst.length() != 0 && sdst.charAt(sdst.length() - 1) != '!')
					sdst.append('!');
			}
		}

		// Strips a leading "A!", "AN!" or "THE!" only when at least one character follows it. The
		// switch on length keeps the charAt checks inside the buffer, so "A!" alone stays and
		// "THE!" needs five or more characters. For example "THE!HOBBIT" becomes "HOBBIT".
		if (no_article) {
			switch (sdst.length()) {
			case 0:
			case 1:
			case 2:
				break;
			case 3:
				if (sdst.charAt(0) == 'A' && sdst.charAt(1) == '!')
					sdst.delete(0, 2);
				break;
			case 4:
				if (sdst.charAt(0) == 'A') {
					if (sdst.charAt(1) == '!')
						sdst.delete(0, 2);
					else if (sdst.charAt(1) == 'N' && sdst.charAt(2) == '!')
						sdst.delete(0, 3);
				}
				break;
			default:
				if (sdst.charAt(0) == 'A') {
					if (sdst.charAt(1) == '!')
						sdst.delete(0, 2);
					else if (sdst.charAt(1) == 'N' && sdst.charAt(2) == '!')
						sdst.delete(0, 3);
				} else if (sdst.charAt(0) == 'T'
						&& sdst.charAt(1) == 'H'
						&& sdst.charAt(2) == 'E' && sdst.charAt(3) == '!')
					sdst.delete(0, 4);
				break;
			}
		}

		// The key is never empty: a title with no letters or digits gets U+FFFD.
		if (sdst.length() == 0)
			sdst.append('\ufffd');
		
		return sdst.toString();
	}
	
	/**
	 * Packs the first letter or digit of src, or '*' if there is none, into the low 16 bits and
	 * its sort weight into the bits above. For example 'H' (72) has no table entry, so its weight
	 * is 72 and the result is 72 | (72 << 16).
	 */
	private long getFLet(String src) {
		long fl = '*';
		for (int i = 0; i < src.length(); i++) 
			if (AlSymbols.isLetterOrDigit(src.charAt(i))) {
				fl = src.charAt(i);
				break;
			}
		return fl | (getFLetSort(fl) << 16);
	}
	
	private boolean fletSort_init = false;
	private HashMap<Integer, Integer> fletSort = null;
	
	/**
	 * Builds the weight table lazily on the first call after readUseParameters. '*' weighs 1<<17
	 * and every digit 1<<16 plus its code. Both are above any plain character code, so when
	 * sorting by the first-letter columns letters come first, then digits, then '*'. Codes missing
	 * from the table weigh their own value.
	 */
	private long getFLetSort(long f) {
		if (!fletSort_init) {
			fletSort = new HashMap<Integer, Integer>();
			
			fletSort.put((int) '*', 1<<17);
			
			for (int i = 32; i < 65535; i++)
				if (AlSymbols.isDigit((char)i)) {
					fletSort.put(i, 1<<16 | i);
				}
			
			// The listed character codes get negative weights in a fixed order, so their packed
			// values are negative and sort ahead of every other first letter.
			if (useCirillicUp) {
				fletSort.put(1040, -590);
				fletSort.put(1041, -580);
				fletSort.put(1042, -570);
				fletSort.put(1043, -560);
				
				fletSort.put(1168, -555);
				fletSort.put(1027, -553);
				fletSort.put(1044, -550);
				
				fletSort.put(1026, -545);
				fletSort.put(1045, -540);
				
				fletSort.put(1028, -535);
				fletSort.put(1025, -530);
				fletSort.put(1046, -520);
				
				fletSort.put(1047, -510);
				
				fletSort.put(1048, -500);
				fletSort.put(1030, -496);
				fletSort.put(1031, -493);
				fletSort.put(1049, -490);
				
				
				fletSort.put(1050, -480);
				fletSort.put(1051, -470);
				fletSort.put(1033, -465);
				fletSort.put(1052, -460);
				
				fletSort.put(1053, -450);
				fletSort.put(1034, -445);
				fletSort.put(1054, -440);
				
				fletSort.put(1055, -430);
				

				fletSort.put(1056, -420);
				fletSort.put(1057, -410);
				fletSort.put(1058, -400);
				fletSort.put(1035, -395);
				fletSort.put(1059, -390);
				fletSort.put(1038, -385);
				fletSort.put(1060, -380);
				
				fletSort.put(1061, -370);
				fletSort.put(1062, -360);
				fletSort.put(1063, -350);
				fletSort.put(1039, -345);
				fletSort.put(1064, -340);
				fletSort.put(1065, -330);
				fletSort.put(1066, -320);
				fletSort.put(1067, -310);
				fletSort.put(1068, -300);
				fletSort.put(1069, -290);
				fletSort.put(1070, -280);
				fletSort.put(1071, -270);
			}
		}
		
		fletSort_init = true;
		
		Integer v = fletSort.get((int)f);
		
		if (v == null)
			return f;
		else
			return v;
	}
	
	/**
	 * Set by scanDirectory's setup when the scan path is the root; read when deciding about
	 * symlinked directories.
	 */
	private boolean scanRootOnly = false;
	
	
	/**
	 * Reads one file for display without writing the catalog. The text before the first ':' is the
	 * file path; the whole string is handed to scanFileZIP to pick an entry inside the archive.
	 * Because ActiveFile is nulled just above, a new FBypass is always created. Extensions outside
	 * these branches leave ActiveFormat null but still return true.
	 */
	public  boolean scanFile(final String filepath, boolean async) {

		readUseParameters();
		
		ActiveFile = null;
		ActiveFormat = null;
		
		final String path;

		int t = filepath.indexOf(':');
		if (t != -1)
			path = filepath.substring(0, t);
		else
			path = filepath;
		
		File ff = new File(path);
		
		if (ff.exists() && ff.isFile() && ff.canRead()) {
			String sName = path.toLowerCase();
			
			if (sName.endsWith(".zip") || sName.endsWith(".fbz")) {
				if (ActiveFile == null)
					ActiveFile = new FBypass(ff.getAbsolutePath(), null);
				else 
					ActiveFile.resetNewFile(ff.getAbsolutePath(), null, null);
				
				scanFileZIP(ActiveFile, filepath, async);
			} else if (sName.endsWith(".fb2")) {
				if (ActiveFile == null)
					ActiveFile = new FBypass(ff.getAbsolutePath(), null);
				else 
					ActiveFile.resetNewFile(ff.getAbsolutePath(), null, null);
				
				scanFileFB2(ActiveFile, async, false);
			} else if (sName.endsWith(".fb3")) {
				if (ActiveFile == null)
					ActiveFile = new FBypass(ff.getAbsolutePath(), null);
				else 
					ActiveFile.resetNewFile(ff.getAbsolutePath(), null, null);
				
				scanFileFB3(ActiveFile, async, false);
			} else if (sName.endsWith(".epub")) {
				if (ActiveFile == null)
					ActiveFile = new FBypass(ff.getAbsolutePath(), null);
				else 
					ActiveFile.resetNewFile(ff.getAbsolutePath(), null, null);
				
				scanFileEPUB(ActiveFile, async, false);
			} else if (sName.endsWith(".mobi") || sName.endsWith(".azw")|| sName.endsWith(".azw3") || sName.endsWith(".prc")|| sName.endsWith(".pdb")) {
				if (ActiveFile == null)
					ActiveFile = new FBypass(ff.getAbsolutePath(), null);
				else 
					ActiveFile.resetNewFile(ff.getAbsolutePath(), null, null);

				// Only the MOBI branch can return false after the file check, when the PDB probe
				// rejects the file.
				if (!scanFileMOBI(ActiveFile, async, false))
					return false;
				
			}
		} else 
			return false;

		return true;
	}


	
	
	
	/**
	 * When reset is false the metadata stays in ActiveFormat for the getters and nothing is
	 * written; when true it goes to writeResult. An empty file or one that fails the FB2 check
	 * counts an error and is not opened, but with reset true it still reaches writeResult.
	 */
	public boolean scanFileFB2(AlFiles file, boolean lastfile, boolean reset) {
		ActiveFormat = fb2Format;
		ActiveFormat.reset(file, usePublishSeries);
		if (file.getSize() > 0 && UFB2.isFB2(file)) {
			ActiveFormat.openFormat(lastfile);

			if (!reset)
				return true;
		} else {
			countError++;
			if (!reset) {
				return true;
			}
		}
		
		writeResult();
	
		return true;
	}
	
	
	public boolean scanFileFB3(AlFiles file, boolean lastfile, boolean reset) {
		ArrayList<AlFileList> list = new ArrayList<AlFileList>();


		// Goes ahead only when the archive probe returns 17 for this ".fb3" request. Any other
		// result counts one error and writes nothing.
		if (FZip.isZIPFile(null, file, list, ".fb3") == 17) {

			FZip fz = new FZip("/fb3/body.xml", file, list);

			// The scanner reads through FFB3 wrapped around FZip wrapped around the file.
			// writeResult relies on this two-level nesting to reach the archive for its size.
			FFB3 ff = new FFB3("/fb3/body.xml", fz, list, true);

			ActiveFormat = fb3Format;
			ActiveFormat.reset(ff, usePublishSeries);

			if (file.getSize() > 0) {
				ActiveFormat.openFormat(lastfile);
				if (!reset)
					return true;
			} else {
				countError++;
				if (!reset)
					return true;
			}

			writeResult();

			return true;
		}
		
		countError++;
		return true;
	}

	public boolean scanFileEPUB(AlFiles file, boolean lastfile, boolean reset) {
		ArrayList<AlFileList> list = new ArrayList<AlFileList>();

		// Goes ahead only when the probe returns 6. Reading starts at /META-INF/container.xml, and
		// the FEPUB result is then passed to setRealFileName before the scanner is reset.
		if (FZip.isZIPFile(null, file, list, ".epub") == 6) {
			FZip fz = new FZip("/META-INF/container.xml", file, list);
			
			FEPUB fe = new FEPUB("/META-INF/container.xml", fz, list, true);
			
			fz.setRealFileName(fe.getFileContent());
					
			ActiveFormat = epubFormat;
			ActiveFormat.reset(fe, usePublishSeries);
			
			if (file.getSize() > 0) {
				ActiveFormat.openFormat(lastfile);
				if (!reset)
					return true;
			} else {
				countError++;
				if (!reset)
					return true;
			}	
			
			writeResult();
			
			return true;
		}
		
		countError++;
		return true;
	}

	
	/**
	 * Unlike the other scanFile* methods, a failed PDB probe (any result but 10) returns false
	 * without counting an error.
	 */
	public boolean scanFileMOBI(AlFiles filo, boolean lastfile, boolean reset) {
		ArrayList<AlFileList> list = new ArrayList<AlFileList>();

		if (FPDB.isPDBFile(null, filo, list, ".azw") != 10) return false;

			FMOBI fmobi = new FMOBI(filo.getFullName(), filo, list);

			ActiveFormat = mobiFormat;
			ActiveFormat.reset(fmobi, usePublishSeries);

			if (filo.getSize() > 0) {
				ActiveFormat.openFormat(lastfile);
				if (!reset)
					return true;
			} else {
				countError++;
				if (!reset)
					return true;
			}

			writeResult();

			return true;

	}
	
	
	/**
	 * Accepts any non-empty file without checking its content; the caller picked it by extension
	 * alone.
	 */
	public boolean scanFileOther(AlFiles file, boolean lastfile, boolean reset) {
		ActiveFormat = otherFormat;
		ActiveFormat.reset(file, usePublishSeries);
		if (file.getSize() > 0) {
			ActiveFormat.openFormat(lastfile);
			if (!reset)
				return true;
		} else {
			countError++;
			if (!reset) {
				return true;
			}
		}
		
		writeResult();
	
		return true;
	}
	
	
	/**
	 * With path null, every entry whose name has a known extension is scanned and written, and
	 * nested archives are walked recursively. With a path, each entry is named "archive:entry" and
	 * compared against it. The first entry that matches is opened without writing, and the method
	 * returns at once.
	 */
	public boolean scanFileZIP(AlFiles file, String path, boolean async) {
		ArrayList<AlFileList> list = new ArrayList<AlFileList>();

		FZip fz;
		String sName;
		
		if (FZip.isZIPFile(null, file, list, ".zip") == 3) {
			for (int i = 0; i < list.size(); i++) {
				sName = list.get(i).fName.toLowerCase();
				
				if (sName.endsWith(".zip") || sName.endsWith(".fbz")) {
					fz = new FZip(list.get(i).fName, file, list);
					
					Log.e("zip", file.getFullName() +  ":"+list.get(i).fName);
						
					// Nested archive: with a path such as "/b.zip:in.zip:x.fb2", the name
					// "/b.zip:in.zip" is a prefix of the path, so the search continues inside
					// in.zip.
					if (path == null)
						scanFileZIP(fz, path, false);
					else {
						String pp = file.getFullName() + ":" + list.get(i).fName;
						if (path.startsWith(pp) || pp.startsWith(path)) {
							scanFileZIP(fz,  path, async);
							return true;
						} else
							Log.e("zip skip", file.getFullName() +  ":"+list.get(i).fName);
					}
					
				} else if (sName.endsWith(".fb2")) {
					fz = new FZip(list.get(i).fName, file, list);
					
					if (path == null) {
						Log.e("fb2", file.getFullName() +  ":"+ list.get(i).fName);
						scanFileFB2(fz, false, true);
					} else {
						String pp = file.getFullName() + ":" + list.get(i).fName;
						if (path.contentEquals(pp) || pp.startsWith(path)) {
							scanFileFB2(fz, async, false);
							return true;
						} else 
							Log.e("fb2 skip", file.getFullName() +  ":"+list.get(i).fName);
					}
				} else if (sName.endsWith(".fb3")) {
					fz = new FZip(list.get(i).fName, file, list);

					if (path == null) {
						Log.e("fb3", file.getFullName() +  ":"+ list.get(i).fName);
						scanFileFB3(fz, false, true);
					} else {
						String pp = file.getFullName() + ":" + list.get(i).fName;
						if (path.contentEquals(pp) || pp.startsWith(path)) {
							scanFileFB3(fz, async, false);
							return true;
						} else
							Log.e("fb3 skip", file.getFullName() +  ":"+list.get(i).fName);
					}
				}else if (sName.endsWith(".epub")) {
					fz = new FZip(list.get(i).fName, file, list);
					
					if (path == null) {
						Log.e("fb2", file.getFullName() +  ":"+ list.get(i).fName);
						scanFileEPUB(fz, false, true);
					} else {
						String pp = file.getFullName() + ":" + list.get(i).fName;
						if (path.startsWith(pp) || pp.startsWith(path)) {
							scanFileEPUB(fz, async, false);
							return true;
						} else 
							Log.e("epub skip", file.getFullName() +  ":"+list.get(i).fName);
					}
				} else if (sName.endsWith(".mobi") || sName.endsWith(".azw") || sName.endsWith(".azw3") || sName.endsWith(".prc")|| sName.endsWith(".pdb")) {
					fz = new FZip(list.get(i).fName, file, list);
					
					// MOBI-like entries failing the PDB probe are skipped silently, in both modes.
					if (FPDB.isPDBFile(null, fz, list, ".azw") != 10) continue;

					if (path == null) {
						Log.e("mobi", file.getFullName() +  ":"+ list.get(i).fName);
						scanFileMOBI(fz, false, true);
					} else {
						String pp = file.getFullName() + ":" + list.get(i).fName;
						if (path.startsWith(pp) || pp.startsWith(path))  {
							scanFileMOBI(fz, async, false);
							return true;
						} else 
							Log.e("mobi skip", file.getFullName() +  ":"+list.get(i).fName);
					}
				} else if (isValidOtherExt(sName)) {
					fz = new FZip(list.get(i).fName, file, list);
					if (path == null) {
						Log.e("other", file.getFullName() +  ":"+ list.get(i).fName);
						scanFileOther(fz, false, true);
					} else {
						String pp = file.getFullName() + ":" + list.get(i).fName;
						if (path.contentEquals(pp) || pp.startsWith(path)) {
							scanFileOther(fz, async, false);
							return true;
						} else
							Log.e("other skip", file.getFullName() +  ":"+list.get(i).fName);
					}
				}
			}
		}
		
		return true;
	}
	
	
	
    /********* SQL **********/
    
	private int DB_VERSION = 1;

	/**
	 * Open only between scanDirectory's setup and finishing steps; null at other times.
	 */
	SQLiteDatabase database = null;
	
	/**
	 * Rows inserted since the last commit. Authors dropped by a "-" alias add to it too, without a
	 * row.
	 */
	private int countDBWrite = 0;
		
	/**
	 * Any exception is swallowed; the caller only sees false.
	 */
	public boolean execSQL (String sql) {
    	try {
    		database.execSQL(sql);
    		return true;
    	} catch (Exception e) {
    	}
    	
    	return false;
    }
	
	/**
	 * Runs only when the database version is below DB_VERSION, which is the case for a newly
	 * created file. It sets the page size, creates libstate with one starting row whose rst is the
	 * current time in milliseconds, and creates listall. The version is stamped only when every
	 * step succeeded.
	 */
	private boolean upgradeSchema() {
		boolean result = true;

		if (database.needUpgrade(DB_VERSION)) {
			database.setPageSize(8192); 
			database.setLockingEnabled(false);
			
			result = execSQL("CREATE TABLE IF NOT EXISTS libstate (id INTEGER PRIMARY KEY AUTOINCREMENT,state INTEGER NOT_NULL,flet_first INTEGER NOT_NULL,name_one VARCHAR NOT_NULL,name_two VARCHAR NOT_NULL,benew INTEGER NOT_NULL,async INTEGER NOT_NULL,ganre INTEGER NOT_NULL,lang VARCHAR NOT_NULL,filter VARCHAR NOT_NULL,yr INTEGER NOT NULL,ver INTEGER NOT NULL,rst INTEGER NOT NULL)");

			if (result) {
				result = execSQL("INSERT INTO libstate (state, flet_first, name_one, name_two, benew, async, ganre, lang, filter, yr, ver, rst) VALUES (0,0,\"\",\"\",0,0,0,\"\",\"\",-1,0," + Long.toString(System.currentTimeMillis()) + ")");
			}

			if (result)
				result = execSQL("CREATE TABLE IF NOT EXISTS listall (id INTEGER PRIMARY KEY AUTOINCREMENT,lang VARCHAR NOT_NULL,ganre VARCHAR NOT_NULL,flet_author INTEGER NOT NULL,author VARCHAR NOT NULL,author_sort VARCHAR NOT NULL,flet_series INTEGER NOT NULL,series_name VARCHAR NOT NULL,series_name_sort VARCHAR NOT NULL,series_num INTEGER NOT NULL,flet_title INTEGER NOT NULL,title VARCHAR NOT NULL,title_sort VARCHAR NOT NULL,file_name VARCHAR NOT NULL,file_size INTEGER NOT NULL,file_type INTEGER NOT NULL,book_year INTEGER NOT NULL,dt LONG NOT NULL,rst INTEGER NOT NULL)");

			if (result && database.getVersion() < DB_VERSION) database.setVersion(DB_VERSION);
		}
		
		return result;
	}
	
	

	private SQLiteStatement writeStmt = null;
	
	/**
	 * Sequence number given to each written book; stored, possibly negated, in the rst column.
	 */
	private int numberFiles = 0;
	
	private FileOutputStream fos = null;
	private int writeLen = 32768;
	byte[] writeBuffer = new byte[writeLen];
	
	
	/**
	 * Encodes st as UTF-8 into writeBuffer and appends it to the error log. The buffer is replaced
	 * with one of exactly the needed size when the measured length reaches the current capacity.
	 */
	private void writeLog(String st) {
		int l = AlCodeConvert.char2utf8_test(st.toCharArray(), st.length());
		
		if (l >= writeLen) {
			writeLen = l;
			writeBuffer = new byte[writeLen];
		}

		l = AlCodeConvert.char2utf8(st.toCharArray(), st.length(), writeBuffer);
		
		if (l > 0) {
			try {
				fos.write(writeBuffer, 0, l);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Shared work buffer for getUpperStr, getAuthorUpperStr and getDBStr; each call overwrites
	 * what the previous one built.
	 */
	private static StringBuilder sdst = new StringBuilder();

	
	/**
	 * Inserts the current book as one row for each pair of author and series, so two authors and
	 * one series give two rows, and an empty series list gives none. Every formatKind constant of
	 * this class is accepted. A scanner that is not ready only counts an error and logs the file
	 * name.
	 */
	private void writeResult() {
		if (ActiveFormat.isReady) {
			switch (ActiveFormat.formatKind) {
				case AlBookScan.TYPE_OTHER:
				case AlBookScan.TYPE_FB2:
				case AlBookScan.TYPE_FB3:
				case AlBookScan.TYPE_EPUB:
				case AlBookScan.TYPE_MOBI:
				case AlBookScan.TYPE_TEXT:
				case AlBookScan.TYPE_OFFICE:
				case AlBookScan.TYPE_WEB:
				case AlBookScan.TYPE_TCR:

					int err;
					countBooks++;
					
					String author;
					String series;
					String series_sort;
					long fl_author;
					long fl_series;
					double sr_num;
					
					// The check runs before this book's rows, so a batch can go past MAXDBWRITE by
					// the rows of one book. For example at 1023 rows, a book with three rows
					// brings it to 1026, and the commit happens at the next book.
					if (countDBWrite >= MAXDBWRITE) {
				        database.setTransactionSuccessful();
				        database.endTransaction();
						countDBWrite = 0;
					}
					if (!database.inTransaction())
				        database.beginTransaction();
					
					err = ActiveFormat.applyScan();
					
					// error bits: author, title, cover, genres
					if (err != 0) {
						writeLog(String.format("\r\nError: \"%s\"\r\n", ActiveFormat.getFullName()));
						if ((err & 0x01) != 0)
							writeLog(" Author");
						if ((err & 0x02) != 0)
							writeLog(" Title");
						if ((err & 0x04) != 0)
							writeLog(" Cover");
						if ((err & 0x40000) != 0)
							writeLog(" Genre");
					}
					
					try {
						String lang = ActiveFormat.book_lang.toUpperCase();
						int ganres = ActiveFormat.book_genres0;
						String title_one = useUpperCase ? getUpperStr(ActiveFormat.book_title) : ActiveFormat.book_title;
						String title_two = getDBStr(title_one, useNoENArticle);
						long t_flet = getFLet(title_two);
						String file_name = ActiveFormat.getFullName();
						numberFiles++;
						
						// A book with a cover gets a negative number, so the sign in the rst
						// column marks whether a cover exists.
						int benew = numberFiles;

						if (ActiveFormat.book_cover != null)
							benew = -benew;

						// The modification time is bound to column dt, while benew is what goes
						// into column rst.
						long rst = ActiveFormat.getLastModifed();
						AlFiles filo = null;

						// The size is taken from the outer archive for wrapped formats. MOBI is
						// one getParent step up, and EPUB and FB3 two, matching the wrappers built
						// by their scanFile* methods.
						switch (ActiveFormat.formatKind) {
							case AlBookScan.TYPE_MOBI:
								filo = ActiveFormat.file.getParent();
								break;
							case AlBookScan.TYPE_EPUB:
								filo = ActiveFormat.file.getParent().getParent();
								break;
							case AlBookScan.TYPE_FB3:
								filo = ActiveFormat.file.getParent().getParent();
								break;
							default:
								filo = ActiveFormat.file;
						}

						int size = filo.getSize();


						boolean do_wr = true;
						// Each author is normalised, then looked up in aliase1 by its
						// getAuthorUpperStr key. A match replaces the name; otherwise the name is
						// kept, upper-cased if that flag is set.
						for (int i = 0; i < ActiveFormat.book_authors0.size(); i++) {
							String new_author = APIWrap.getNormalizeUnicode(ActiveFormat.book_authors0.get(i));

							if (aliase1 != null) {
								String ttt = aliase1.get(getAuthorUpperStr(new_author));
								if (ttt != null) {
									// The first author removed by a "-" alias is written as
									// AlScan.NOT_VALUE, so the book still gets rows. Any later
									// removed author of the same book is skipped.
									if (ttt.contentEquals(VALUE_FOR_DELETE)) {
										if (do_wr) {
											new_author = AlScan.NOT_VALUE;
											do_wr = false;
										} else {
											countDBWrite++;
											continue;
										}
									} else {
										new_author = ttt;
										if (useUpperCase)
											new_author = getUpperStr(new_author);
									}
								} else {
									if (useUpperCase)
										new_author = getUpperStr(new_author);
								}
							} else {
								if (useUpperCase)
									new_author = getUpperStr(new_author);
							}


							author = getDBStr(new_author, false);
							fl_author = getFLet(author);

							// All bindings are cleared and set again for every row, because an
							// exception part-way through would otherwise leave values from the
							// last row.
							for (int j = 0; j < ActiveFormat.book_series.size(); j++) {
								writeStmt.clearBindings();
								
								writeStmt.bindString(1, lang); // lang
								writeStmt.bindLong(2, ganres); // ganre
								writeStmt.bindLong(10, t_flet); // flet_title
								writeStmt.bindString(11, title_one); // title
								writeStmt.bindString(12, title_two); // title_sort
								writeStmt.bindString(13, file_name); // file_name
								writeStmt.bindLong(14, benew); // rst
								writeStmt.bindLong(15, ActiveFormat.formatKind);
								writeStmt.bindLong(17, rst); // dt
								writeStmt.bindLong(18, ActiveFormat.book_year); // book_year

								writeStmt.bindLong(16, size); // filesize

								writeStmt.bindLong(3, fl_author); // flet
								writeStmt.bindString(4, new_author); // author
								writeStmt.bindString(5, author); // author_sort

								series = useUpperCase ? getUpperStr(ActiveFormat.book_series.get(j).Name) : ActiveFormat.book_series.get(j).Name; 
								sr_num = ActiveFormat.book_series.get(j).Num;

								series_sort = getDBStr(series, useNoENArticle);
								fl_series = getFLet(series_sort);

								writeStmt.bindLong(6, fl_series); // flet_series
								writeStmt.bindString(7, series); // series_name
								writeStmt.bindString(8, series_sort); // series_name_sort
								writeStmt.bindDouble(9, sr_num); // series_num
								writeStmt.executeInsert();

								countDBWrite++;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		} else {
			countError++;
			writeLog(String.format("\r\nError scan: %s",ActiveFormat.getFullName()));
		}
	}
	
	/**
	 * Gives books/files/errors/seconds/books per second. Adding 1 to the duration avoids division
	 * by zero. For example 500 books in 10000 ms gives a rate of about 49.995.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(Integer.toString(countBooks)).append('/');
		sb.append(Integer.toString(this.countFiles)).append('/');
		sb.append(Integer.toString(this.countError)).append('/');
		sb.append(Long.toString((long)(time_scan / 1000f))).append('/');
		sb.append(Float.toString(1000f * (countBooks) / (time_scan + 1)));
		
		return sb.toString();
	}
}
