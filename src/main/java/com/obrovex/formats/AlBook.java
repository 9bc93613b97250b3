package com.obrovex.formats;

import android.util.Log;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.DBBookInfo;
import com.obrovex.enjine.AlFileList;
import com.obrovex.enjine.AlFiles;
import com.obrovex.enjine.FBypass;
import com.obrovex.enjine.FCHM;
import com.obrovex.enjine.FEPUB;
import com.obrovex.enjine.FFB3;
import com.obrovex.enjine.FGZip;
import com.obrovex.enjine.FMOBI;
import com.obrovex.enjine.FODT;
import com.obrovex.enjine.FPDB;
import com.obrovex.enjine.FPDBUnk;
import com.obrovex.enjine.FTCR;
import com.obrovex.enjine.FZip;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The book the program has open: the file chain from the disk file through the archives and
 * containers the book sits in, the reader of its format, and what the program keeps about it
 * (position, size, its row in the recent list, the name its position is synchronised under).
 * Whoever uses the open book holds the book lock, which a thread may take again.
 */
public class AlBook {

	public int book_position = 0;
	public int book_size = 0;
	public int book_idbase0 = -1;
	/**
	 * The name the reading position is synchronised under (a file name in the sync folder).
	 */
	public String book_files0 = null;
	/**
	 * The name the recent list shows for the book.
	 */
	public String book_public = null;

	private AlFiles bookFile = null;
	private AlFormats bookFormat = null;
	/**
	 * 255 before the first book, 0 when none is open, 1 while one opens, 2 when one is open.
	 */
	private int bookOpened = 255;

	private final ReentrantLock bookLock = new ReentrantLock();

	public AlFormats getActiveFormat() {
		return bookFormat;
	}

	public int isBookOpened() {
		return bookOpened;
	}

	public void setBookOpened(int state) {
		bookOpened = state;
	}

	/**
	 * With wait the lock is waited for, else only taken when it is free.
	 */
	public boolean lockBook(boolean wait) {
		if (wait) {
			bookLock.lock();
			return true;
		}
		return bookLock.tryLock();
	}

	public void unlockBook() {
		bookLock.unlock();
	}

	public void closeBook() {
		if (bookFormat != null)
			bookFormat.closeFile();
		if (bookFile != null)
			bookFile.closeFile();

		bookFormat = null;
		bookFile = null;
		book_position = 0;
		book_size = 0;
		book_idbase0 = -1;
		book_files0 = null;
		book_public = null;
		bookOpened = 0;
	}

	private static String getExt(String name) {
		if (name == null)
			return "";
		int p = name.lastIndexOf('.');
		return p != -1 && p > name.lastIndexOf('/') ? name.substring(p).toLowerCase() : "";
	}

	/**
	 * Opens fName ("path", or "path:/entry" for a book in an archive, one ":/entry" per archive
	 * level) with code page cp (-1 found out, -2 as the recent list has it, with its tune) and
	 * tune. The state is 2 when the book is open, else 0.
	 */
	public int openBook01(String fName, int cp, int tune) {
		closeBook();
		AlApp.clearMarkerList();
		AlApp.need_save_marker = false;

		if (fName == null)
			return bookOpened;

		AlFiles f = null;
		try {
			bookOpened = 1;

			String[] parts = fName.split(":");
			String name = parts[0];
			int part = 1;

			f = new FBypass(name, null);
			AlFormats fmt = null;

			while (fmt == null && f.getSize() > 0) {
				String ext = getExt(name);
				ArrayList<AlFileList> list = new ArrayList<>();

				int type = FZip.isZIPFile(null, f, list, ext);
				if (type == 3) {
					String entry = part < parts.length ? parts[part++] : null;
					if (entry != null && !entry.startsWith("/"))
						entry = "/" + entry;
					f = new FZip(entry, f, list);
					name = f.getLastName02(false);
					continue;
				} else if (type == 6) {
					FZip fz = new FZip("/META-INF/container.xml", f, list);
					FEPUB fe = new FEPUB("/META-INF/container.xml", fz, list);
					fz.setRealFileName(fe.getFileContent());
					f = fe;
					fmt = new UEPUB(f);
					break;
				} else if (type == 17) {
					// the parts hold the whole book: the entry below them is one that adds nothing
					FZip fz = new FZip("/fb3/", f, list);
					f = new FFB3("/fb3/body.xml", fz, list, false);
					fmt = new UFB3(f);
					break;
				} else if (type == 5) {
					FZip fz = new FZip("/content.xml", f, list);
					f = new FODT("/content.xml", fz, list);
					fmt = new UODT(f);
					break;
				} else if (type != 0) {
					// a DOCX book: there is no reader for it
					break;
				}

				if (FGZip.isGZIPFile(null, f, list, ext) == 2) {
					f = new FGZip(null, f, list);
					String inner = f.getLastName02(false);
					if (inner == null || inner.equals("gzfile"))
						inner = ext.length() > 0 ? name.substring(0, name.length() - ext.length()) : name;
					name = inner;
					continue;
				}

				if (FTCR.isTCRFile(null, f, list, ext) == 8) {
					f = new FTCR(null, f, list);
					fmt = UTCR.isTCR(f) ? new UTCR(f) : new UTest(f);
					break;
				}

				type = FPDB.isPDBFile(null, f, list, ext);
				if (type == FPDB.PDB_MOBI) {
					FMOBI mobi = new FMOBI(f.getFullName(), f, list);
					f = mobi;
					fmt = new UHTML(f);
					// the book's header gives what its text doesn't
					fmt.book_title = mobi.getTitle();
					if (mobi.getAuthors() != null)
						fmt.book_authors = new ArrayList<>(mobi.getAuthors());
					if (mobi.getCover() != -1)
						fmt.defaultImageName = Integer.toString(mobi.getCover());
					break;
				} else if (type == FPDB.PDB_PALMDOC) {
					f = new FPDB(null, f, list);
					fmt = new UTest(f);
					break;
				} else if (type == FPDB.PDB_UNKNOWN) {
					f = new FPDBUnk(null, f, list);
					fmt = new UTest(f);
					break;
				}

				if (FCHM.isCHMFile(null, f, list, ext) == FCHM.CHM_FILE) {
					f = new FCHM(null, f, list);
					fmt = new UCHM(f);
					break;
				}

				if (ext.equals(".doc") || ext.equals(".docx") || ext.equals(".docm") || ext.equals(".rtf"))
					break;

				if (UFB2.isFB2(f))
					fmt = new UFB2(f);
				else if (ext.equals(".html") || ext.equals(".htm") || ext.equals(".shtml") || ext.equals(".xhtml") || UHTML.isHTML(f))
					fmt = new UHTML(f);
				else
					fmt = new UTest(f);
			}

			bookFile = f;
			if (fmt == null || f.getSize() <= 0) {
				closeBook();
				return bookOpened;
			}

			String fullName = f.getFullName();
			book_idbase0 = AlApp.main_DB.getIDByName(fullName);
			DBBookInfo bi = book_idbase0 != -1 ? AlApp.main_DB.getBookInfo1(book_idbase0) : null;

			if (cp == -2) {
				cp = bi != null ? bi.code_page : -1;
				if (bi != null)
					tune = bi.tm;
			}
			if (cp < -1 || cp == 0)
				cp = -1;
			if (cp == -1 && f instanceof FMOBI)
				cp = ((FMOBI) f).getCodePage();

			bookFormat = fmt;
			fmt.setTune(tune);
			fmt.openFormat(cp, tune);
			fmt.prepareAll();

			book_size = fmt.getSize();
			if (book_size <= 0) {
				closeBook();
				return bookOpened;
			}

			book_position = bi != null ? bi.position : 0;
			if (book_position < 0 || book_position >= book_size)
				book_position = 0;

			book_public = AlFormats.createNetName0(fmt.book_authors, fmt.book_title, fullName, true);
			book_files0 = getSyncName(fmt);
			loadMarkers(fmt);

			bookOpened = 2;

			// the book becomes the last one of the recent list
			AlApp.main_DB.saveFileInfoNoLock(book_idbase0, book_public, book_position, fmt.getTune(), fmt.getCP0(), book_size);
			book_idbase0 = AlApp.main_DB.getIDByName(fullName);
		} catch (Exception e) {
			Log.e("open book", fName, e);
			if (bookFile == null && f != null)
				f.closeFile();
			closeBook();
		}

		return bookOpened;
	}

	/**
	 * The author and title of the book, else its file name, as a file name.
	 */
	private static String getSyncName(AlFormats fmt) {
		String s = fmt.netName != null ? fmt.netName : fmt.getPublicFileName();
		if (s == null)
			return null;

		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			sb.append(ch < ' ' || "\\/:*?\"<>|".indexOf(ch) != -1 ? '_' : ch);
		}
		return sb.toString().trim();
	}

	/**
	 * Reads the marks of the book kept beside it (as AlApp writes them) into AlApp.fMark02.
	 */
	private static void loadMarkers(AlFormats fmt) {
		String full = fmt.getRealFilePath();
		if (full == null)
			return;
		File markFile = new File(full.substring(0, full.lastIndexOf('/') + 1) + fmt.getLastName01(true) + ".mrk");
		if (!markFile.isFile())
			return;

		final byte[] head = {0x12, 0x0c, 0x13, 0x4a, 'A', 'l', 'a', 'n'};
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(markFile)));
			for (byte b : head)
				if (in.readByte() != b)
					return;
			while (true) {
				int start = in.readInt();
				int stop = in.readInt();
				AlApp.fMark02.add(new AlMarker(start, stop));
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the directory of the zip archive path into AlApp.zipList for the file browser; 0 when
	 * it is no zip archive.
	 */
	public int scanZIP(String path) {
		FBypass f = new FBypass(path, null);
		int res = f.getSize() > 0 ? FZip.isZIPFile(null, f, AlApp.zipList, ".zip") : 0;
		f.closeFile();
		return res;
	}

	/**
	 * The page stamp a TeXet device keeps for its library. There is no such device here: nothing
	 * is written.
	 */
	public void ShtampTexetFile(String title, String author, String path, String cpage, String lpage) {
	}

	/**
	 * The user name of the sync server as it goes into its address; "" without one.
	 */
	public static String getValidNetNameUser(String name) {
		if (name == null)
			return "";
		try {
			return URLEncoder.encode(name.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * The same name for writing a position: null without one, so that nothing is sent.
	 */
	public static String getValidNetNameSync(String name) {
		String res = getValidNetNameUser(name);
		return res.length() > 0 ? res : null;
	}
}
