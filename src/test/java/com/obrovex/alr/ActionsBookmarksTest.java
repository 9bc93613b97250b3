/*
 * Exercises bookmarks and highlights through the running reader: commands sent with
 * onCustomCommand or ReaderStart.step, corner taps, menu dialogs and the bookmark screens, with
 * results read back from the bookmark table through names(), from bookmark counts and from AlApp's
 * marker lists. Each reader test copies the sample book under its own name, so bookmarks and
 * marker files tied to other names do not leak in. The last two tests call AlApp and FavorDB
 * directly. AlApp's static state (main_calc, fMark01, fMark02, need_save_marker) carries over from
 * step to step, so the order of the steps inside a test matters.
 */
package com.obrovex.alr;

import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovex.formats.AlMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.obrovex.alr.ActionsTest.book;
import static com.obrovex.alr.ActionsTest.read;
import static com.obrovex.alr.ActionsTest.toast;
import static com.obrovex.alr.ReaderStart.dialog;
import static com.obrovex.alr.ReaderStart.item;
import static com.obrovex.alr.ReaderStart.returnTo;
import static com.obrovex.alr.ReaderStart.started;
import static com.obrovex.alr.ReaderStart.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookmarks and highlights of the reading screen, and the bookmark table they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsBookmarksTest {

	/**
	 * QUICK_MARKS is the preference key handed to PrefManager, and QUICK_MARK_HIGHLIGHTS is the
	 * bit inside that stored int that quickMarksHighlight sets or clears.
	 */
	static final int QUICK_MARKS = 2131624588, QUICK_MARK_HIGHLIGHTS = 0x800000;

	/** The names of the book's bookmarks, in the order the given sort gives. */
	static List<String> names(String file, int sort) {
		// Column 1 of each cursor row holds the bookmark text, and the cursor's order is the order
		// the sort value asks for.
		List<String> r = new ArrayList<>();
		Cursor c = AlApp.getMainFavor().getBookmarkCursor(true, file, sort);
		while (c.moveToNext())
			r.add(c.getString(1));
		// The cursor is closed once it has been read, so repeated calls leave no cursor open.
		c.close();
		return r;
	}

	/**
	 * Changes only the highlight bit and keeps the other bits as stored; for example, v = 0x5
	 * becomes 0x800005 when on and goes back to 0x5 when off.
	 */
	static void quickMarksHighlight(boolean on) {
		int v = PrefManager.getInt(QUICK_MARKS);
		PrefManager.setInt(QUICK_MARKS, on ? v | QUICK_MARK_HIGHLIGHTS : v & ~QUICK_MARK_HIGHLIGHTS);
	}

	@Test
	public void bookmarkDialogSavesTheTypedTextAndHighlightsThePage() throws Exception {
		File b = book("bm-dialog.fb2");
		AlReader3Activity a = ReaderStart.start(b.getPath());
		// Command 61 has to start the bookmark screen with REQUEST_BOOKMARK, or started() fails.
		a.onCustomCommand(61, 0);
		AlReader3Bookmark s = started(a, AlReader3Bookmark.class, AlReader3Activity.REQUEST_BOOKMARK);
		EditText text = (EditText) s.findViewById(R.id.txt);
		// The text is filled in beforehand from the page, cut to 129 characters and ended with an
		// ellipsis.
		assertTrue(text.getText().toString().endsWith("\u2026"));
		assertEquals(129, text.length());
		// The double space is typed on purpose: the saved name has to match it exactly, so nothing
		// trims or collapses it.
		text.setText("At the  lamp");
		((CheckBox) s.findViewById(R.id.cbox)).setChecked(true);
		s.findViewById(R.id.btnsave).performClick();
		returnTo(a);
		assertEquals(toast(2131624834), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("At the  lamp"), names(b.getPath(), FavorDB.BMKSORT_NAME));
		// Ticking the checkbox adds one highlight, and it begins at the page's start point.
		assertEquals(1, AlApp.fMark02.size());
		assertEquals(AlApp.main_calc.getStartPoint(), AlApp.fMark02.get(0).startPos);

		// an empty text saves nothing
		a.onCustomCommand(64, 0);
		// Command 64 has to open the same bookmark screen, or started() fails here.
		s = started(a, AlReader3Bookmark.class, AlReader3Activity.REQUEST_BOOKMARK);
		((EditText) s.findViewById(R.id.txt)).setText("");
		s.findViewById(R.id.btnsave).performClick();
		returnTo(a);
		// The count stays at 1, so the empty save added no row.
		assertEquals(1, AlApp.ourInstance.getCountBookmark());
	}

	@Test
	public void quickBookmarkCutsThePageTextAndMayHighlight() throws Exception {
		File b = book("bm-quick.fb2");
		AlReader3Activity a = ReaderStart.start(b.getPath());
		// cmd:65 stores a bookmark with no dialog, named from the page text under the same
		// 129-character cut.
		ReaderStart.step(a, "cmd:65");
		String name = names(b.getPath(), 0).get(0);
		assertEquals(129, name.length());
		assertTrue(name, name.startsWith("\tA keeper, a storm") && name.endsWith("\u2026"));
		// While the preference bit is clear, a quick bookmark adds no highlight.
		assertTrue(AlApp.fMark02.isEmpty());

		quickMarksHighlight(true);
		// The finally block clears the bit again even if a step throws, so later tests start with
		// the preference unchanged.
		try {
			// cmd:17 moves off the first page (the jump test sees the start point rise above 0),
			// so the second quick bookmark is on another page.
			ReaderStart.step(a, "cmd:17");
			ReaderStart.step(a, "cmd:65");
		} finally {
			quickMarksHighlight(false);
		}
		// Two bookmarks but only one highlight, since only the second was made with the bit set;
		// need_save_marker marks the highlight list as waiting to be written.
		assertEquals(2, AlApp.ourInstance.getCountBookmark());
		assertEquals(1, AlApp.fMark02.size());
		assertTrue(AlApp.need_save_marker);
	}

	@Test
	public void cornerTapTogglesTheBookmarkOfThePage() throws Exception {
		AlReader3Activity a = ReaderStart.start(book("bm-corner.fb2").getPath());
		// A tap 5 pixels in from the right edge and 5 down from the top, in the top-right corner
		// of the view.
		String corner = "tap:" + (a.view.getWidth() - 5) + ":5";
		// getIsBookmark returns -1 while the current page has no bookmark.
		assertEquals(-1, AlApp.main_calc.getIsBookmark());
		ReaderStart.step(a, corner);
		assertEquals(1, AlApp.ourInstance.getCountBookmark());
		assertTrue(AlApp.main_calc.getIsBookmark() != -1);
		// The same tap a second time removes the bookmark again, so the corner works as a toggle.
		ReaderStart.step(a, corner);
		assertEquals(0, AlApp.ourInstance.getCountBookmark());
		assertEquals(-1, AlApp.main_calc.getIsBookmark());
	}

	@Test
	public void bookmarkMenuAddsQuicklyOrOpensTheDialogOrTheList() throws Exception {
		AlReader3Activity a = ReaderStart.start(book("bm-menu.fb2").getPath());
		// cmd:92 opens a three-item menu: item 1 adds at once, item 0 starts the bookmark screen
		// and item 2 starts the bookmark list.
		ReaderStart.step(a, "cmd:92");
		assertEquals(3, dialog().getListView().getCount());
		item(a, dialog(), 1);
		assertEquals(1, AlApp.ourInstance.getCountBookmark());
		ReaderStart.step(a, "cmd:92");
		item(a, dialog(), 0);
		assertEquals(AlReader3Bookmark.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		ReaderStart.step(a, "cmd:92");
		item(a, dialog(), 2);
		assertEquals(AlReader3ReadBookmark.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void bookmarkListJumpsToTheBookmark() throws Exception {
		AlReader3Activity a = ReaderStart.start(book("bm-jump.fb2").getPath());
		ReaderStart.step(a, "cmd:63");
		assertEquals(toast(R.string.s_Not_Bookmark), ShadowToast.getTextOfLatestToast());
		// With no bookmarks, only a toast appears and no list screen is started.
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		ReaderStart.step(a, "cmd:17");
		int page2 = AlApp.main_calc.getStartPoint();
		assertTrue(page2 > 0);
		ReaderStart.step(a, "cmd:65");
		// cmd:9 brings the reader back to start point 0, so the jump below can be seen.
		ReaderStart.step(a, "cmd:9");
		assertEquals(0, AlApp.main_calc.getStartPoint());
		a.onCustomCommand(63, 0);
		AlReader3ReadBookmark list = started(a, AlReader3ReadBookmark.class, AlReader3Activity.REQUEST_VIEWBOOKMARK);
		// Row 0 is the only bookmark. returnTo hands the list's result to the reader, which moves
		// to the stored position.
		shadowOf(list.getListView()).performItemClick(0);
		returnTo(a);
		assertEquals(page2, AlApp.main_calc.getStartPoint());
	}

	@Test
	public void bookmarkListDeletesExportsAndDeletesAll() throws Exception {
		File b = book("bm-list.fb2");
		AlReader3Activity a = ReaderStart.start(b.getPath());
		ReaderStart.step(a, "cmd:65");
		ReaderStart.step(a, "cmd:17");
		ReaderStart.step(a, "cmd:65");
		a.onCustomCommand(63, 0);
		AlReader3ReadBookmark list = started(a, AlReader3ReadBookmark.class, AlReader3Activity.REQUEST_VIEWBOOKMARK);
		ListView lv = list.getListView();
		// Laying the list out at the screen size gives it child rows to inspect.
		lv.measure(360, 640);
		lv.layout(0, 0, 360, 640);
		assertEquals(2, lv.getChildCount());
		// the row shows the text with no tabs or line feeds
		String row = ((TextView) lv.getChildAt(0).findViewById(R.id.filetextmain)).getText().toString();
		assertTrue(row, row.startsWith("A keeper, a storm and a ship that needs the light.") && row.indexOf('\t') < 0 && row.indexOf('\n') < 0);

		// Context menu item 0 deletes the row, which shrinks both the list and the table.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(0)));
		shadowOf(dialog().getListView()).performItemClick(0);
		assertEquals(1, lv.getCount());
		assertEquals(1, AlApp.ourInstance.getCountBookmark());

		// The export goes beside the book, named after it with .abmk.txt added.
		File out = new File(b.getPath() + ".abmk.txt");
		// The toast is reset so the wait below only matches an ok toast that comes from the
		// export.
		ShadowToast.reset();
		assertTrue(shadowOf(list).clickMenuItem(R.id.filebrowser_closecur));
		// until waits for the ok toast instead of counting on the file being written by the time
		// the click returns.
		assertTrue(until(() -> toast(R.string.code_ok).equals(ShadowToast.getTextOfLatestToast())));
		String text = read(out);
		// Expected layout: a byte order mark and CRLF lines; header lines starting with "**>" give
		// the file name, its size in bytes, and the title with the author; each bookmark follows
		// as "##>" with date, time and a percentage using a dot or comma, then its text ended with
		// an ellipsis.
		assertTrue(text, text.matches("(?s)\ufeff\r\n\\*\\*>bm-list.fb2\r\n\\*\\*>\\d+ byte\r\n"
				+ "\\*\\*>\"The Lighthouse Keeper\" • Marlow Ada\r\n"
				+ "\r\n##>\\d\\d/\\d\\d/\\d+ \\d\\d:\\d\\d, \\d+[.,]\\d\\d%\r\n\tThe lamp turned slowly\\..*\u2026\r\n"));

		// This menu item deletes every bookmark of the book and closes the list; the count of 0
		// confirms the delete.
		assertTrue(shadowOf(list).clickMenuItem(R.id.filebrowser_close));
		assertTrue(until(list::isFinishing));
		assertEquals(0, AlApp.ourInstance.getCountBookmark());
	}

	@Test
	public void highlightsAreSavedBesideTheBookAndReadBack() throws Exception {
		File b = book("bm-marks.fb2");
		File mrk = new File(b.getPath() + ".mrk");
		// The controller is kept so the test can drive pause, stop and destroy itself.
		ActivityController<AlReader3Activity> c = ReaderStart.open(b.getPath());
		highlight(c.get(), 20, 40);
		highlight(c.get(), 100, 120);
		// Pausing is what writes the .mrk file beside the book.
		c.pause();
		byte[] head = {0x12, 0x0c, 0x13, 0x4a, 'A', 'l', 'a', 'n'};
		byte[] saved = Files.readAllBytes(mrk.toPath());
		// 24 bytes: an 8-byte header followed by 8 bytes for each of the two highlights.
		assertEquals(8 + 2 * 8, saved.length);
		assertArrayEquals(head, java.util.Arrays.copyOf(saved, 8));
		c.stop().destroy();

		// A fresh start reads the .mrk file back; the second highlight keeps its 100..120 range
		// and its place in the list.
		ReaderStart.start(b.getPath());
		assertEquals(2, AlApp.fMark02.size());
		AlMarker m = AlApp.fMark02.get(1);
		assertEquals(100, m.startPos);
		assertEquals(120, m.stopPos);
	}

	/** A highlight from the selection menu (dialog 14, item 2) over the given text positions. */
	private static void highlight(AlReader3Activity a, int start, int stop) {
		// fMark0 holds the selection, and dialog 14's item 2 turns it into a highlight.
		AlApp.fMark0.startPos = start;
		AlApp.fMark0.stopPos = stop;
		// removeDialog makes showDialog build dialog 14 again instead of reusing a managed dialog
		// that was already created.
		a.removeDialog(14);
		a.showDialog(14);
		item(a, dialog(), 2);
	}

	@Test
	public void highlightOverAnotherRemovesItAndTheLastRemovalEmptiesTheList() {
		// The list is static in AlApp, so it is cleared first to drop markers left by earlier
		// tests.
		AlApp.clearMarkerList();
		AlApp.addMarker(10, 20, false);
		AlApp.addMarker(30, 40, false);
		// 12..14 lies inside 10..20. The list stays at two entries, but the first is marked
		// inactive rather than removed.
		AlApp.addMarker(12, 14, false);
		assertEquals(2, AlApp.fMark02.size());
		assertFalse(AlApp.fMark02.get(0).active);
		assertTrue(AlApp.fMark02.get(1).active);
		// 25..45 covers 30..40, the last active marker. Removing it leaves no active marker, and
		// the whole list is emptied, inactive entries included.
		AlApp.addMarker(25, 45, false);
		assertTrue(AlApp.fMark02.isEmpty());
	}

	@Test
	public void bookmarkTableSortsCountsAndDeletesPerBook() throws Exception {
		// Starting with no book only gets the app and its database ready.
		ReaderStart.start(null);
		FavorDB db = AlApp.getMainFavor();
		String one = "/x/bm-one.fb2", two = "/x/bm-two.fb2";
		// Rows from an earlier run are deleted first, so the counts below hold.
		db.delBookmarkAll(one);
		db.delBookmarkAll(two);
		// The fifth argument is the position: BMKSORT_POS puts alpha (100), gamma (200) and beta
		// (300) in that order.
		db.saveBookmark("A", one, "beta", 1251, 300, 1000);
		db.saveBookmark("A", one, "alpha", 1251, 100, 1000);
		db.saveBookmark("A", one, "gamma", 1251, 200, 1000);
		db.saveBookmark("B", two, "other", -1, 5, 10);
		assertEquals(List.of("alpha", "beta", "gamma"), names(one, FavorDB.BMKSORT_NAME));
		assertEquals(List.of("alpha", "gamma", "beta"), names(one, FavorDB.BMKSORT_POS));
		assertEquals(3, db.getBookmarkCursorCount(one));
		assertEquals(1, db.getBookmarkCursorCount(two));

		// the page markers hold the positions and row ids of the last book asked for
		db.getBookmarkMarker(one);
		// After getBookmarkMarker(one), fMark01 holds one marker for each of the book's three
		// rows.
		assertEquals(3, AlApp.fMark01.size());
		Cursor c = db.getBookmarkCursor(true, one, FavorDB.BMKSORT_POS);
		c.moveToFirst();
		long alpha = c.getLong(0);
		c.close();
		// An id with no row returns false and deletes nothing.
		assertFalse(db.BookmarkdelDeletedNum(-5, one));
		// Deleting by row id also drops that marker, so fMark01 shrinks to 2.
		assertTrue(db.BookmarkdelDeletedNum(alpha, one));
		assertEquals(List.of("beta", "gamma"), names(one, FavorDB.BMKSORT_NAME));
		assertEquals(2, AlApp.fMark01.size());

		// delBookmarkAll returns true when it deleted rows and false when nothing was left; the
		// other book's row stays in place.
		assertTrue(db.delBookmarkAll(one));
		assertFalse(db.delBookmarkAll(one));
		assertEquals(List.of("other"), names(two, FavorDB.BMKSORT_DATEDESC));
	}
}
