/*
 * Tests of the recent list and the favourites screens, followed by direct checks of WorkDB and
 * FavorDB. openThroughBrowser opens a book through the file browser so that each open is recorded.
 * path gives the full path that names the rows. Two tests hold the background tasks of a refresh
 * and let a recreated activity receive the result. The last two tests call the databases with no
 * screen, after start(null) sets up the app state.
 */
package com.obrovex.alr;

import android.database.Cursor;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.obrovex.alr.ReaderStart.returnTo;
import static com.obrovex.alr.ReaderStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recent list (command 59) and the favourites (commands 74 and 68), with the rules of WorkDB and FavorDB under them. */
public class LibraryRecentFavorTest extends LibraryBaseTest {

	/** Opens the named book of the start folder through the file browser. */
	static void openThroughBrowser(AlReader3Activity a, String name) {
		AlReader3GridOpenFile o = command(a, 67, AlReader3GridOpenFile.class, 0);
		click(o, indexOf(o, name));
		returnTo(a);
	}

	static String path(String name) {
		return new File(books(), name).getPath();
	}

	@Test
	public void recentListShowsTheBooksReadNewestFirstAndOpensOne() throws Exception {
		File first = book("a.fb2", "Zed", "Alpha");
		book("b.fb2", "Young", "Beta");
		book("c.fb2", "Xu", "Gamma");
		AlReader3Activity a = start(first);
		openThroughBrowser(a, "b.fb2");
		openThroughBrowser(a, "c.fb2");
		AlReader3GridRecent r = command(a, 59, AlReader3GridRecent.class, 7);
		// The newest open comes first: c, then b, then the start book a.
		assertEquals(Arrays.asList(path("c.fb2"), path("b.fb2"), path("a.fb2")), names(r));
		// A row's pname is author • title.
		assertEquals("Young Anna \u2022 Beta", ((AlReader3GridRecent$OneFileItem) r.mGrid.getAdapter().getItem(1)).pname);
		click(r, 2);
		assertEquals(path("a.fb2"), resultFile(r));
		returnTo(a);
		assertTrue(ReaderStart.shows(a).contains("Text of Alpha."));
		r = command(a, 59, AlReader3GridRecent.class, 7);
		// Opening a from the list moves it back to the top.
		assertEquals(path("a.fb2"), names(r).get(0));
	}

	@Test
	public void recentEntriesAreRemovedOneByOneMissingOrAllButTheOpenBook() throws Exception {
		File first = book("a.fb2", "Zed", "Alpha");
		File b = book("b.fb2", "Young", "Beta");
		book("c.fb2", "Xu", "Gamma");
		book("d.fb2", "Wu", "Delta");
		AlReader3Activity a = start(first);
		// a is opened last, so it is both the open book and row 0.
		for (String n : new String[]{"b.fb2", "c.fb2", "d.fb2", "a.fb2"})
			openThroughBrowser(a, n);
		AlReader3GridRecent r = command(a, 59, AlReader3GridRecent.class, 7);
		String delete = AlApp.main_resource.getString(R.string.contextmenu_delete);
		// Passing null picks no entry, and the entries offered for the open book include no
		// delete.
		assertFalse(contextMenu(r, 0, null).contains(delete));
		contextMenu(r, indexOf(r, path("c.fb2")), delete);
		assertEquals(Arrays.asList(path("a.fb2"), path("d.fb2"), path("b.fb2")), names(r));
		// b is removed from disk before the refresh, so the refresh has a missing file to drop.
		assertTrue(b.delete());
		List<Runnable> held = ReaderStart.holdTasks();
		shadowOf(r).clickMenuItem(R.id.menu_recents_refresh);
		// the screen turns while the task runs: the new screen takes it and lists its result
		AlReader3GridRecent t = ReaderStart.turned();
		ReaderStart.runHeld(held);
		until(() -> names(t).size() == 2);
		assertEquals(Arrays.asList(path("a.fb2"), path("d.fb2")), names(t));
		// Reload then leaves only the open book.
		shadowOf(t).clickMenuItem(R.id.action_recents_reload);
		until(() -> names(t).size() == 1);
		assertEquals(Arrays.asList(path("a.fb2")), names(t));
	}

	@Test
	public void favouritesAreAddedListedOpenedAndRemoved() throws Exception {
		File first = book("a.fb2", "Zed", "Alpha");
		book("b.fb2", "Young", "Beta");
		AlReader3Activity a = start(first);
		// The first command 74 adds the open book. The second, on the same book, shows string
		// 2131624830 instead and adds no second row.
		a.onCustomCommand(74, 0);
		ReaderStart.settle(a);
		assertEquals(AlApp.main_resource.getString(2131624834), ShadowToast.getTextOfLatestToast());
		a.onCustomCommand(74, 0);
		ReaderStart.settle(a);
		assertEquals(AlApp.main_resource.getString(2131624830), ShadowToast.getTextOfLatestToast());
		openThroughBrowser(a, "b.fb2");
		a.onCustomCommand(74, 0);
		ReaderStart.settle(a);
		AlReader3GridFavor f = command(a, 68, AlReader3GridFavor.class, 11);
		List<String> shown = names(f);
		assertEquals(2, shown.size());
		// The newest favourite comes first: Beta, then Alpha.
		assertTrue(shown.toString(), shown.get(0).contains("Beta") && shown.get(1).contains("Alpha"));
		click(f, 1);
		assertEquals(path("a.fb2"), resultFile(f));
		returnTo(a);
		assertTrue(ReaderStart.shows(a).contains("Text of Alpha."));
		f = command(a, 68, AlReader3GridFavor.class, 11);
		// book_option1 removes the favourite, and removing the last one finishes the screen.
		contextMenu(f, 0, AlApp.main_resource.getString(R.string.book_option1));
		assertEquals(1, names(f).size());
		assertTrue(names(f).get(0).contains("Alpha"));
		contextMenu(f, 0, AlApp.main_resource.getString(R.string.book_option1));
		assertTrue(f.isFinishing());
	}

	@Test
	public void favouriteMenuDropsMissingFilesOrClearsAll() throws Exception {
		File first = book("a.fb2", "Zed", "Alpha");
		File b = book("b.fb2", "Young", "Beta");
		AlReader3Activity a = start(first);
		a.onCustomCommand(74, 0);
		ReaderStart.settle(a);
		openThroughBrowser(a, "b.fb2");
		a.onCustomCommand(74, 0);
		ReaderStart.settle(a);
		// A download row for a.fb2 is added, yet the screen lists only the two favourites.
		AlApp.getMainFavor().addDownLoads("lib", path("a.fb2"));
		assertTrue(b.delete());
		AlReader3GridFavor f = command(a, 68, AlReader3GridFavor.class, 11);
		assertEquals(2, names(f).size());
		List<Runnable> held = ReaderStart.holdTasks();
		// item25 drops the favourite whose file is gone, and item24 clears the rest and finishes
		// the screen. The download row survives both.
		shadowOf(f).clickMenuItem(R.id.item25);
		// the screen turns while the task runs: the new screen takes it and lists its result
		AlReader3GridFavor g = ReaderStart.turned();
		ReaderStart.runHeld(held);
		until(() -> names(g).size() == 1);
		assertTrue(names(g).get(0).contains("Alpha"));
		shadowOf(g).clickMenuItem(R.id.item24);
		until(g::isFinishing);
		assertTrue(g.isFinishing());
		Cursor c = AlApp.getMainFavor().getDownloadsCursor(true);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void workDbKeepsOneRowPerFileAndItsProgress() {
		start(null);
		WorkDB db = AlApp.main_DB;
		// recentAllDeleted(-1) empties the list, so there is no last book and no progress text.
		db.recentAllDeleted(-1);
		assertEquals(-1, db.getLastBookID());
		assertNull(db.getLastTimeFile("/x/a.fb2"));
		// Saving a new path with id -1 returns -1 yet stores a row. A second save of that path
		// returns the row's id and updates it, keeping one row per file.
		assertEquals(-1, db.saveNeedFileInfo1(-1, "/x/a.fb2", "A", 250, 3, 1251, 1000));
		int id = db.getIDByName("/x/a.fb2");
		assertEquals(id, db.saveNeedFileInfo1(-1, "/x/a.fb2", "A2", 500, 4, 866, 9999));
		DBBookInfo bi = db.getBookInfo1(id);
		assertEquals("/x/a.fb2", bi.fullName);
		assertEquals(500, bi.position);
		assertEquals(866, bi.code_page);
		assertEquals(4, bi.tm);
		// After the update the progress text starts with 50.00%, and getLastTimeDir finds the
		// folder of a saved file.
		assertTrue(db.getLastTimeFile("/x/a.fb2"), db.getLastTimeFile("/x/a.fb2").startsWith(String.format("%.2f%%, ", 50f)));
		assertTrue(db.getLastTimeDir("/x/") != null && db.getLastTimeFile("/x/") != null);
		// A second's pause gives the next save a later time, so it becomes the last book and the
		// first row of the recent cursor.
		SystemClock.sleep(1000);
		db.saveNeedFileInfo1(-1, "/x/b.zip:/in/b.fb2", null, 0, 0, 0, 0);
		assertEquals(db.getIDByName("/x/b.zip:/in/b.fb2"), db.getLastBookID());
		Cursor c = db.getRecentCursor(false);
		c.moveToFirst();
		assertEquals("/x/b.zip:/in/b.fb2", c.getString(1));
		c.close();
		File real = new File(books(), "b.zip");
		db.saveNeedFileInfo1(-1, real.getPath() + ":/in/b.fb2", null, 0, 0, 0, 0);
		real.mkdirs();
		// delDeleted drops /x/a.fb2, whose file does not exist, and keeps the archive entry whose
		// archive part exists on disk.
		db.delDeleted();
		assertEquals(-1, db.getIDByName("/x/a.fb2"));
		assertTrue(db.getIDByName(real.getPath() + ":/in/b.fb2") != -1);
		// The id of the removed row no longer counts for RecentdelDeletedNum.
		assertFalse(db.RecentdelDeletedNum(id));
	}

	@Test
	public void favorDbKeepsKindsApartAndChecksTheArchiveOnDisk() {
		start(null);
		FavorDB db = AlApp.getMainFavor();
		File zip = new File(books(), "z.zip");
		zip.mkdirs();
		// addFavor refuses a second row for the same path by returning false. A download row for
		// that path is another kind and is not counted among the favourites.
		assertTrue(db.addFavor("Gone", "/nowhere/g.fb2"));
		assertTrue(db.addFavor("In zip", zip.getPath() + ":/a.fb2"));
		assertFalse(db.addFavor("Again", "/nowhere/g.fb2"));
		assertTrue(db.addDownLoads("lib", "/nowhere/g.fb2"));
		assertEquals(2, db.getFavorCursorCount());
		// favordelDeleted drops the favourite with no file but keeps the one inside z.zip, which
		// exists on disk as a folder.
		db.favordelDeleted();
		Cursor c = db.getFavorCursor(true);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Column 2 of the favourites cursor holds the title given to addFavor.
		assertEquals("In zip", c.getString(2));
		c.close();
		// favorAllDeleted clears the favourites but leaves the download row.
		db.favorAllDeleted();
		assertEquals(0, db.getFavorCursorCount());
		c = db.getDownloadsCursor(false);
		assertEquals(1, c.getCount());
		c.close();
	}
}
