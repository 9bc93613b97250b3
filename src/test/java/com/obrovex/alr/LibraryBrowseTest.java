/*
 * Robolectric tests of the file browser reached from the reader. Each test writes books into the
 * books folder with inherited helpers, starts AlReader3Activity, sends it a numbered custom
 * command and drives the started grid activity by clicks, menu items and key events. returnTo
 * hands the browser's result back to the reader, and ReaderStart.shows then checks the text the
 * reader renders. Preferences and AlApp statics persist within a test, so later steps see what
 * earlier ones stored, such as a chosen sort order.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.obrovex.alr.ReaderStart.returnTo;
import static com.obrovex.alr.ReaderStart.started;
import static com.obrovex.alr.ReaderStart.startedFor;
import static com.obrovex.alr.ReaderStart.until;
import static com.obrovex.formats.EngineFormatsTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file browser (command 67, or command 1 and its dialog) and the switch between browsers. */
public class LibraryBrowseTest extends LibraryBaseTest {

	@Test
	public void browsesIntoAFolderAndOpensABook() throws Exception {
		// The reader starts on vol2.fb2, so the browser opens in the books folder with that book
		// as the active row.
		File start = book("vol2.fb2", "Zed", "Two");
		book("sub/inner.fb2", "Young", "Inner");
		book("sub/CAPS.FB2", "Young", "Caps");
		// The dot-prefixed book and the .xyz file are written so the listing can show that both
		// are left out, while the upper-case .FB2 extension is kept.
		book("sub/.hidden.fb2", "Young", "Hidden");
		write("sub/notes.xyz", "x");
		AlReader3Activity a = start(start);
		AlReader3GridOpenFile o = command(a, 67, AlReader3GridOpenFile.class, 0);
		assertEquals(books().getPath(), o.getTitle().toString());
		assertEquals(o.active, indexOf(o, "vol2.fb2"));
		// A book that has been opened carries its progress in info0. Nothing has been read yet, so
		// the text starts with 0.00%.
		assertTrue(o.arr_list.get(o.active).info0.startsWith(String.format("%.2f%%, ", 0f)));
		click(o, indexOf(o, "sub"));
		assertEquals(Arrays.asList("..", "CAPS.FB2", "inner.fb2"), names(o));
		// inner.fb2 was never opened, so it has no progress text.
		assertNull(o.arr_list.get(2).info0);
		click(o, 2);
		assertEquals(new File(books(), "sub/inner.fb2").getPath(), resultFile(o));
		// Delivers the browser's result to the reader, which then loads and renders the chosen
		// book.
		returnTo(a);
		assertTrue(ReaderStart.shows(a).contains("Text of Inner."));
	}

	@Test
	public void aBookChosenWhileAnotherLoadsReplacesItAndEndsTheBusyState() throws Exception {
		File first = book("a.fb2", "Zed", "Alpha");
		File second = book("b.fb2", "Young", "Beta");
		AlReader3Activity a = start(null);
		int busy = AlApp.getUseRegal();
		// Background tasks are held, so both open requests below are pending before either load
		// runs. runHeld then releases them in order.
		List<Runnable> held = ReaderStart.holdTasks();
		a.onActivityResult(AlReader3Activity.REQUEST_OPENFILE, Activity.RESULT_OK, new Intent().putExtra("FILE", first.getPath()));
		a.onActivityResult(AlReader3Activity.REQUEST_OPENFILE, Activity.RESULT_OK, new Intent().putExtra("FILE", second.getPath()));
		ReaderStart.runHeld(held);
		ReaderStart.settle(a);
		assertTrue(ReaderStart.shows(a).contains("Text of Beta."));
		// The reader must end on the second book, and AlApp.getUseRegal() must return to the value
		// taken before the loads, so the replaced load leaves nothing behind.
		assertEquals(busy, AlApp.getUseRegal());
	}

	@Test
	public void theOpenDialogStartsEachBrowser() throws Exception {
		AlReader3Activity a = start(book("a.fb2", "Zed", "A"));
		// With no favourites, command 68 shows s_notfavors and starts no activity.
		a.onCustomCommand(68, 0);
		assertEquals(AlApp.main_resource.getString(R.string.s_notfavors), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		// Command 74 adds the open book to the favourites, so the favourites choice of the dialog
		// has something to open.
		a.onCustomCommand(74, 0);
		ReaderStart.settle(a);
		Class<?>[] cls = {AlReader3GridOpenFile.class, AlReader3GridFavor.class, AlReader3GridCatalog.class, AlReader3GridNet.class, AlReader3GridRecent.class};
		int[] request = {0, 11, 12, 14, 7};
		// Item i of the dialog from command 1 must start cls[i] with request code request[i] and
		// LAST set to true. For example, item 1 starts AlReader3GridFavor with code 11.
		for (int i = 0; i < cls.length; i++) {
			a.onCustomCommand(1, 0);
			idle();
			choose(i);
			assertTrue(startedFor(a, cls[i], request[i]).intent.getBooleanExtra("LAST", false));
		}
	}

	@Test
	public void eachBrowserSwitchesToAnother() throws Exception {
		AlReader3Activity a = start(book("a.fb2", "Zed", "A"));
		a.onCustomCommand(74, 0);
		ReaderStart.settle(a);
		AlReader3GridOpenFile o = command(a, 67, AlReader3GridOpenFile.class, 0);
		// Each menu item ends one browser, and once its result reaches the reader, the reader
		// starts the next one: file browser, then recent (7), catalogue (12), favourites (11),
		// file browser (0), and network (14).
		shadowOf(o).clickMenuItem(R.id.reader_gridopenfile_sort_zipfree);
		returnTo(a);
		AlReader3GridRecent r = started(a, AlReader3GridRecent.class, 7);
		shadowOf(r).clickMenuItem(R.id.menu_recents_crossref);
		returnTo(a);
		AlReader3GridCatalog c = started(a, AlReader3GridCatalog.class, 12);
		// In the catalogue the switching item is reached by the plain id 102.
		shadowOf(c).clickMenuItem(102);
		returnTo(a);
		AlReader3GridFavor f = started(a, AlReader3GridFavor.class, 11);
		shadowOf(f).clickMenuItem(R.id.item12);
		returnTo(a);
		o = started(a, AlReader3GridOpenFile.class, 0);
		shadowOf(o).clickMenuItem(R.id.reader_gridopenfile_sort_zipx);
		returnTo(a);
		startedFor(a, AlReader3GridNet.class, 14);
		o = command(a, 67, AlReader3GridOpenFile.class, 0);
		// The select item ends the chain, so afterwards the reader starts nothing.
		shadowOf(o).clickMenuItem(R.id.reader_gridopenfile_select);
		returnTo(a);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void opensABookInsideAZip() throws Exception {
		String one = fb2("C", "Xu", "One Zip", null, 0, "en", "sf"), two = fb2("D", "Wu", "Two Zip", null, 0, "en", "sf");
		// pack.zip holds two books in a folder, single.zip holds one and nobook.zip holds none.
		// The non-book entries show which kinds of entries are listed inside an archive.
		zip(books(), "pack.zip", "inner/one.fb2", one, "inner/two.fb2", two, "readme.txt", "hello", "photo.jpg", "x");
		zip(books(), "single.zip", "only.fb2", one, "photo.jpg", "x");
		zip(books(), "nobook.zip", "photo.jpg", "x");
		AlReader3Activity a = start(book("a.fb2", "Zed", "A"));
		AlReader3GridOpenFile o = command(a, 67, AlReader3GridOpenFile.class, 0);
		click(o, indexOf(o, "nobook.zip"));
		assertEquals(AlApp.main_resource.getString(R.string.error_no_book_in_zip), ShadowToast.getTextOfLatestToast());
		// A zip with no book only raises the error toast: the browser neither enters the archive
		// nor finishes.
		assertFalse(o.isArchive || o.isFinishing());
		click(o, indexOf(o, "pack.zip"));
		assertEquals("zip:/", o.getTitle().toString());
		// Inside an archive the title is zip:/ and readme.txt is listed, but photo.jpg is not.
		assertEquals(Arrays.asList("..", "inner", "readme.txt"), names(o));
		click(o, 1);
		assertEquals(Arrays.asList("..", "one.fb2", "two.fb2"), names(o));
		// Row 0 is ".." each time: the first click leaves inner and the second leaves the archive,
		// back to the books folder.
		click(o, 0);
		click(o, 0);
		assertFalse(o.isArchive);
		assertEquals(books().getPath(), o.getTitle().toString());
		click(o, indexOf(o, "pack.zip"));
		click(o, 1);
		click(o, 2);
		// A book inside an archive is returned as the archive path, a colon and the inner path,
		// for example .../pack.zip:/inner/two.fb2.
		assertEquals(new File(books(), "pack.zip").getPath() + ":/inner/two.fb2", resultFile(o));
		returnTo(a);
		assertTrue(ReaderStart.shows(a).contains("Text of Two Zip."));
		o = command(a, 67, AlReader3GridOpenFile.class, 0);
		click(o, indexOf(o, "single.zip"));
		// A zip holding a single book returns the archive's own path at once, without listing its
		// contents.
		assertEquals(new File(books(), "single.zip").getPath(), resultFile(o));
	}

	@Test
	public void sortOrdersAndViewModesAreKept() throws Exception {
		// 3000 spaces of padding make big.fb2 the largest file. It is also the newest, since the
		// two other books are back-dated below.
		File big = write("big.fb2", fb2("A", "Zed", "Big", null, 0, "en", "sf") + new String(new char[3000]).replace('\0', ' '));
		File old = book("old10.fb2", "Zed", "Old");
		File small = book("Old2.fb2", "Zed", "O");
		old.setLastModified(1000000000000L);
		small.setLastModified(1100000000000L);
		new File(books(), "dir").mkdirs();
		AlReader3Activity a = start(big);
		AlReader3GridOpenFile o = command(a, 67, AlReader3GridOpenFile.class, 0);
		// ".." and folders come first, then files by name with case ignored and digits compared by
		// value, so Old2 precedes old10 because 2 < 10.
		assertEquals(Arrays.asList("..", "dir", "big.fb2", "Old2.fb2", "old10.fb2"), names(o));
		int[] menu = {R.id.reader_gridopenfile_sort_date, R.id.reader_gridopenfile_sort_date_up, R.id.reader_gridopenfile_sort_size, R.id.reader_gridopenfile_sort_size_down};
		String[][] order = {{"old10.fb2", "Old2.fb2", "big.fb2"}, {"big.fb2", "Old2.fb2", "old10.fb2"},
				{"Old2.fb2", "old10.fb2", "big.fb2"}, {"big.fb2", "old10.fb2", "Old2.fb2"}};
		// The files reorder while dir stays after "..". sort_date lists oldest first, sort_date_up
		// newest first, sort_size smallest first and sort_size_down largest first.
		for (int i = 0; i < menu.length; i++) {
			shadowOf(o).clickMenuItem(menu[i]);
			assertEquals(Arrays.asList("..", "dir", order[i][0], order[i][1], order[i][2]), names(o));
		}
		shadowOf(o).clickMenuItem(R.id.reader_gridopenfile_2col);
		o.finish();
		returnTo(a);
		o = command(a, 67, AlReader3GridOpenFile.class, 0);
		// A new browser opens with the last sort (size, largest first) and two columns, so both
		// choices are stored rather than kept by the old instance.
		assertEquals(Arrays.asList("..", "dir", "big.fb2", "old10.fb2", "Old2.fb2"), names(o));
		assertEquals(2, o.mGrid.getNumColumns());
	}

	@Test
	public void contextMenuShowsPropertiesSetsTheLibraryFolderAndDeletes() throws Exception {
		File open = book("open.fb2", "Zed", "Open");
		File gone = book("gone.fb2", "Zed", "Gone");
		book("props.fb2", "Young", "Props Title");
		new File(books(), "lib").mkdirs();
		AlReader3Activity a = start(open);
		AlReader3GridOpenFile o = command(a, 67, AlReader3GridOpenFile.class, 0);
		// The context menu on a folder makes it the library scan path.
		contextMenu(o, indexOf(o, "lib"), AlApp.main_resource.getString(R.string.contextmenu_addlibrary));
		assertEquals(new File(books(), "lib").getPath(), PrefManager.getLibraryScanPath());
		contextMenu(o, indexOf(o, "open.fb2"), AlApp.main_resource.getString(R.string.contextmenu_delete));
		// The book that is open in the reader is refused with toast_nodelete, and its file stays
		// on disk.
		assertEquals(AlApp.main_resource.getString(R.string.toast_nodelete), ShadowToast.getTextOfLatestToast());
		assertTrue(open.exists());
		contextMenu(o, indexOf(o, "gone.fb2"), AlApp.main_resource.getString(R.string.contextmenu_delete));
		assertFalse(gone.exists() || names(o).contains("gone.fb2"));
		contextMenu(o, indexOf(o, "props.fb2"), AlApp.main_resource.getString(R.string.contextmenu_prop));
		AlReader3Properties p = started(o, AlReader3Properties.class, 1);
		// The properties screen fills its fields in the background, so the test waits for the
		// title before reading it.
		until(() -> ((TextView) p.findViewById(R.id.TextView_title)).getText().length() > 0);
		assertEquals("Props Title", ((TextView) p.findViewById(R.id.TextView_title)).getText().toString());
		// The author is shown last name first. book() supplies the first name Anna here.
		assertEquals("Young Anna", ((TextView) p.findViewById(R.id.TextView_author)).getText().toString());
		// Clicking the title opens the book: the result passes from the properties screen through
		// the browser to the reader.
		p.findViewById(R.id.TextView_title).performClick();
		returnTo(o);
		returnTo(a);
		assertTrue(ReaderStart.shows(a).contains("Text of Props Title."));
	}

	@Test
	public void backGoesUpAFolderWhenSet() throws Exception {
		File start = book("sub/deep.fb2", "Zed", "Deep");
		AlReader3Activity a = start(start);
		// With bit 0x800 of preference 2131624589 set, back moves from sub to its parent without
		// finishing. Once the bit is cleared, back finishes the browser.
		PrefManager.setInt(2131624589, PrefManager.getInt(2131624589) | 0x800);
		AlReader3GridOpenFile o = command(a, 67, AlReader3GridOpenFile.class, 0);
		assertEquals(new File(books(), "sub").getPath(), o.Ndirectory);
		back(o);
		assertEquals(books().getPath(), o.Ndirectory);
		assertFalse(o.isFinishing());
		PrefManager.setInt(2131624589, PrefManager.getInt(2131624589) & ~0x800);
		back(o);
		assertTrue(o.isFinishing());
	}

	/**
	 * Sends a complete back press, down then up with the same times, then lets pending work run so
	 * the browser has handled it before any check.
	 */
	static void back(AlReader3GridOpenFile o) {
		long t = SystemClock.uptimeMillis();
		o.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		o.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		idle();
	}
}
