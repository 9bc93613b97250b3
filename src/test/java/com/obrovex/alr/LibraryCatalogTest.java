/*
 * Tests of the catalogue screen AlReader3GridCatalog, which lists books from the CatalogDB held in
 * AlApp.main_library. scanned() builds the shared fixture: it writes three books, starts the scan
 * from the empty catalogue and reopens the catalogue on the result. The tests then move through
 * levels with go() and check main_library.state, titles and the counts in each row's info0.
 * Filters and the current level are stored in the libstate table and read back by readState, which
 * the last test exercises with values out of range.
 */
package com.obrovex.alr;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.obrovex.alr.ReaderStart.returnTo;
import static com.obrovex.alr.ReaderStart.started;
import static com.obrovex.alr.ReaderStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library catalogue (command 69): its scan, its levels by author, series and title, filters, delete, go to. */
public class LibraryCatalogTest extends LibraryBaseTest {

	/**
	 * The reader started by scanned(), kept so later steps can return a catalogue result to it.
	 */
	static AlReader3Activity reader;

	/** Three books by two authors, one series; the reader starts with the first; the catalogue is scanned and shown. */
	static AlReader3GridCatalog scanned() throws Exception {
		File first = write("a1.fb2", fb2("Anna", "Zed", "Ten Stars", null, 0, "en", "sf"));
		write("s/a2.fb2", fb2("Bert", "Young", "Two Moons", "Saga", 2, "de", "detective"));
		write("s/a3.fb2", fb2("Bert", "Young", "One Sun", "Saga", 1, "de", "detective"));
		AlReader3Activity a = reader = start(first);
		// The string preference 2131624573 is pointed at the books folder before the catalogue
		// opens, and the scan finds the three books there.
		PrefManager.setString(2131624573, books().getPath());
		AlReader3GridCatalog c = command(a, 69, AlReader3GridCatalog.class, 12);
		pumpGrid(c);
		// Without a database the first screen is SCREEN_NODB. Its row 0 starts the scan after
		// confirmation, then the catalogue closes with result code 2 and the reader starts it
		// again.
		assertEquals(CatalogDB.SCREEN_NODB, AlApp.main_library.state);
		click(c, 0);
		confirm();
		assertEquals(2, shadowOf(c).getResultCode());
		returnTo(a);
		c = started(a, AlReader3GridCatalog.class, 12);
		pumpGrid(c);
		return c;
	}

	/**
	 * Clicks a row, then pumps the grid so the next level is listed before anything is checked.
	 */
	static void go(AlReader3GridCatalog c, int pos) {
		click(c, pos);
		pumpGrid(c);
	}

	/**
	 * Returns the secondary text of a row, which on the first screen is a count.
	 */
	static String info(AlReader3GridCatalog c, int pos) {
		return ((AlReader3GridCatalog$OneFileItem) c.mGrid.getAdapter().getItem(pos)).info0;
	}

	@Test
	public void scansTheLibraryAndOpensABookByAuthor() throws Exception {
		AlReader3GridCatalog c = scanned();
		String report = String.format(AlApp.main_resource.getString(R.string.scan_report_end), 3, 3, 0L);
		// The last three characters of the expected report are dropped, so only the part before
		// them must match the start of TaskResult.
		assertTrue(AlApp.TaskResult, AlApp.TaskResult.startsWith(report.substring(0, report.length() - 3)));
		// The first screen counts two authors, one series (Saga) and three titles.
		assertEquals("2", info(c, 0));
		assertEquals("1", info(c, 1));
		assertEquals("3", info(c, 2));
		go(c, 0);
		// Authors are shown in upper case, last name first.
		assertEquals(Arrays.asList("..", "YOUNG BERT", "ZED ANNA"), names(c));
		go(c, 1);
		assertEquals("YOUNG BERT", c.getTitle().toString());
		assertEquals(Arrays.asList("..", "SAGA"), names(c));
		go(c, 1);
		assertEquals(Arrays.asList("..", "ONE SUN", "TWO MOONS"), names(c));
		go(c, 2);
		// TWO MOONS is row 2, so its file s/a2.fb2 is returned.
		assertEquals(new File(books(), "s/a2.fb2").getPath(), resultFile(c));
		returnTo(reader);
		assertTrue(ReaderStart.shows(reader).contains("Text of Two Moons."));
	}

	@Test
	public void browsesBySeriesTitlesAndLetters() throws Exception {
		// This book has no author, so it later falls under the * group.
		write("n.fb2", fb2(null, null, "Nobody Wrote", null, 0, "en", "sf"));
		AlReader3GridCatalog c = scanned();
		go(c, 1);
		assertEquals(CatalogDB.SCREEN_SERIES_LIST, AlApp.main_library.state);
		assertEquals(Arrays.asList("..", "SAGA"), names(c));
		go(c, 1);
		assertEquals(Arrays.asList("..", "ONE SUN", "TWO MOONS"), names(c));
		go(c, 0);
		go(c, 0);
		assertEquals(CatalogDB.SCREEN_FIRST, AlApp.main_library.state);
		go(c, 2);
		assertEquals(Arrays.asList("..", "NOBODY WROTE", "ONE SUN", "TEN STARS", "TWO MOONS"), names(c));
		go(c, 0);
		// Bit 0x100 of preference 2131624589 groups authors by first letter: Y, Z, and * for books
		// without an author.
		PrefManager.setInt(2131624589, PrefManager.getInt(2131624589) | 0x100);
		go(c, 0);
		assertEquals(Arrays.asList("..", "Y", "Z", "*"), names(c));
		go(c, 3);
		assertEquals(CatalogDB.SCREEN_AUTHOR_BOOKS, AlApp.main_library.state);
		// The * group's book list takes its title from string 2131624730.
		assertEquals(AlApp.main_resource.getString(2131624730), c.getTitle().toString());
		assertEquals(Arrays.asList("..", "NOBODY WROTE"), names(c));
		// ".." climbs one level at a time: from an author's books to the letter's authors, then to
		// the letters.
		go(c, 0);
		assertEquals(CatalogDB.SCREEN_AUTHOR_LETTER, AlApp.main_library.state);
		go(c, 2);
		assertEquals(Arrays.asList("..", "ZED ANNA"), names(c));
		go(c, 1);
		assertEquals(CatalogDB.SCREEN_AUTHOR_BOOKS, AlApp.main_library.state);
		assertEquals(Arrays.asList("..", "TEN STARS"), names(c));
		go(c, 0);
		assertEquals(CatalogDB.SCREEN_AUTHOR_LIST, AlApp.main_library.state);
		go(c, 0);
		assertEquals(CatalogDB.SCREEN_AUTHOR_LETTER, AlApp.main_library.state);
	}

	@Test
	public void filtersNarrowEveryCount() throws Exception {
		// old.fb2 is dated 60 days back, and test.mobi adds a book in another format, making five
		// titles in all.
		write("old.fb2", fb2("Cleo", "Xu", "Old Tale", null, 0, "en", "sf")).setLastModified(System.currentTimeMillis() - 60L * 86400000);
		Files.copy(new File("src/test/resources/books/test.mobi").toPath(), new File(books(), "test.mobi").toPath());
		AlReader3GridCatalog c = scanned();
		String[] filter = {"lang 2", "genre 1", "new 3", "year 2", "text moon", "text x"};
		String[] shows = {"EN", "Science fiction", AlApp.main_resource.getString(R.string.filter_month), "2021", "\u00abmoon\u00bb", "\u00abmoon\u00bb"};
		String[] titles = {"3", "3", "4", "1", "1", "1"};
		for (int i = 0; i < filter.length; i++) {
			// Each entry is a filter kind and a choice. Row 3 opens the filter menu, the kind is
			// picked by its place in the menu list, and then either an item index is chosen or,
			// for text, a pattern is typed.
			String[] f = filter[i].split(" ");
			go(c, 3);
			choose(Arrays.asList("", "lang", "genre", "text", "new", "year").indexOf(f[0]));
			if (f[0].equals("text")) {
				((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edittext)).setText(f[1]);
				confirm();
			} else
				choose(Integer.parseInt(f[1]));
			pumpGrid(c);
			// Row 2 counts the titles that pass. For example, the month filter leaves 4 of the 5,
			// the 60-day-old book being dropped.
			assertEquals(filter[i], titles[i], info(c, 2));
			assertEquals(filter[i], AlApp.main_resource.getString(2131624139) + " \u2022 " + shows[i], c.getTitle().toString());
			// Filters are cleared after each step except after "text moon", so "text x" is applied
			// over it. That pattern is refused and «moon» stays in the title. "text x" is then
			// cleared in turn, leaving all five titles.
			if (!f[1].equals("moon")) {
				go(c, 3);
				choose(0);
				pumpGrid(c);
			}
		}
		assertEquals(AlApp.main_resource.getString(R.string.alert_bad_pattern), ShadowToast.getTextOfLatestToast());
		assertEquals("5", info(c, 2));
		assertEquals(AlApp.main_resource.getString(2131624710), info(c, 3));
	}

	@Test
	public void deletesABookAndGoesToItsAuthor() throws Exception {
		AlReader3GridCatalog c = scanned();
		go(c, 1);
		go(c, 1);
		// On One Sun in the series, goto offers the author as choice 0 and lands on that author's
		// series level.
		contextMenu(c, 1, AlApp.main_resource.getString(R.string.catalog_goto));
		choose(0);
		pumpGrid(c);
		assertEquals(CatalogDB.SCREEN_AUTHOR_SERIES, AlApp.main_library.state);
		assertEquals("YOUNG BERT", c.getTitle().toString());
		go(c, 1);
		// Deleting a book removes both its file and its row.
		contextMenu(c, 1, AlApp.main_resource.getString(R.string.contextmenu_delete));
		confirm();
		pumpGrid(c);
		assertFalse(new File(books(), "s/a3.fb2").exists());
		assertEquals(Arrays.asList("..", "TWO MOONS"), names(c));
		// Deleting the author's last book takes the catalogue up to the author list, which is
		// reloaded in the background, so the test waits for both the state and the adapter.
		contextMenu(c, 1, AlApp.main_resource.getString(R.string.contextmenu_delete));
		confirm();
		until(() -> AlApp.main_library.state == CatalogDB.SCREEN_AUTHOR_LIST && c.mGrid.getAdapter() != null);
		assertEquals(Arrays.asList("..", "ZED ANNA"), names(c));
	}

	@Test
	public void thePlaceAndTheFiltersAreKeptInTheCatalogue() throws Exception {
		AlReader3GridCatalog c = scanned();
		// The filters are set directly on main_library: language DE, year 0 and text "sun".
		AlApp.main_library.filterLang = "DE";
		AlApp.main_library.filterYear = 0;
		AlApp.main_library.makeFilterTextReal("sun", true);
		go(c, 0);
		go(c, 1);
		assertEquals(Arrays.asList("..", "SAGA"), names(c));
		c.finish();
		returnTo(reader);
		// Dropping main_library forces the next catalogue to build a new CatalogDB, which must
		// restore the level, the name and the filters from storage.
		AlApp.main_library.close();
		AlApp.main_library = null;
		c = command(reader, 69, AlReader3GridCatalog.class, 12);
		pumpGrid(c);
		CatalogDB lib = AlApp.main_library;
		assertEquals(CatalogDB.SCREEN_AUTHOR_SERIES, lib.state);
		assertEquals("YOUNG BERT", lib.name_one);
		assertEquals(Arrays.asList("..", "SAGA"), names(c));
		// getCurrentFiler joins the active filters with bullets, for example DE • «sun» • 0.
		assertEquals("DE \u2022 \u00absun\u00bb \u2022 0", lib.getCurrentFiler());
		// readState normalises what it reads: benew 9 becomes 0, yr -5 becomes -1 and state 18
		// gives SCREEN_SERIES_LIST.
		lib.getRDB().execSQL("UPDATE libstate SET benew = 9, yr = -5, state = 18");
		lib.readState();
		assertEquals(0, lib.filterBeNew);
		assertEquals(-1, lib.filterYear);
		assertEquals(CatalogDB.SCREEN_SERIES_LIST, lib.state);
		lib.filterBeNew = 3;
		// An unknown state such as 77 falls back to SCREEN_FIRST and clears name_one and the
		// filters, including the filterBeNew of 3 set just before.
		lib.getRDB().execSQL("UPDATE libstate SET state = 77");
		lib.readState();
		assertEquals(CatalogDB.SCREEN_FIRST, lib.state);
		assertNull(lib.name_one);
		assertNull(lib.getCurrentFiler());
	}
}
