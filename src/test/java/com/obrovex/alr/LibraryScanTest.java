/*
 * Checks the library scan end to end through the catalogue database. The first test writes books,
 * folders and nested zips under the books folder and starts the reader on one of them. It then
 * runs the scan task and reads the catalogue back as text rows. It scans twice, with option bits
 * 0x30 cleared and then set, so the two catalogues show what those bits keep. The second test
 * calls the text normalisers directly.
 */
package com.obrovex.alr;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obrovex.formats.EngineFormatsTest.zip;
import static com.obrovex.formats.EngineFormatsTest.zipped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the library scan (Task 27, AlBookScan.scanDirectory) as the catalogue file keeps them. */
public class LibraryScanTest extends LibraryBaseTest {

	/**
	 * Opens the catalogue read-only and closes the cursor and database before returning, so each
	 * call sees what the last scan wrote. Each row's columns are joined with "|": for example,
	 * ANNA ZED-SMITH and 42 give "ANNA ZED-SMITH|42". A NULL column turns into the text "null".
	 */
	static List<String> rows(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(PrefManager.getLibraryDBPath() + CatalogDB.LIBRARYNAME, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		List<String> res = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++)
				b.append(i > 0 ? "|" : "").append(c.getString(i));
			res.add(b.toString());
		}
		c.close();
		db.close();
		return res;
	}

	/**
	 * Sets up task 27 with no argument, then lets the activity settle; rows is called only after
	 * this returns.
	 */
	static void scan(AlReader3Activity a) {
		a.taskManager.setupTask(new Task(27), null);
		ReaderStart.settle(a);
	}

	/**
	 * A file inside an archive is stored as this path plus ":/" and the entry path, with one ":/"
	 * per archive level.
	 */
	static String name(String n) {
		return new File(books(), n).getPath();
	}

	@Test
	public void scanWalksFoldersAndZipsAndAppliesTheOptions() throws Exception {
		File start = write("a1.fb2", fb2("Anna", "Zed", "Ten Stars", null, 0, "en", "sf"));
		write("media/m.fb2", fb2("Mia", "Moe", "Media", null, 0, "en", "sf"));
		write("end.fb2", fb2("Ed", "End", "The End", null, 0, "en", "sf"));
		// With bits 0x30 clear, the folder holding .nomedia is still listed while the .hidden
		// folder is not, as the first assertion shows.
		write("media/.nomedia", "");
		write(".hidden/h.fb2", fb2("Hid", "Den", "Hidden", null, 0, "en", "sf"));
		// Two authors times two sequences give four catalogue rows for this one file, all with the
		// same rst.
		write("two.fb2", fb2("Bo", "Ash", "Pair", "One", 1, "en", "sf").replace("</author>", "</author><author><last-name>Birch</last-name></author>")
				.replace("<lang>", "<sequence name=\"Two\" number=\"5\"/><lang>"));
		byte[] inner = zipped("deep.fb2", fb2("Ivy", "Inn", "Deep", null, 0, "en", "sf"));
		zip(books(), "outer.zip", "x/inner.zip", inner, "top.fb2", fb2("Tom", "Top", "Top Level", null, 0, "en", "sf"));
		Files.copy(new File("src/test/resources/books/test.mobi").toPath(), new File(books(), "test.mobi").toPath());
		AlReader3Activity a = start(start);
		Files.write(new File(PrefManager.getLibraryDBPath(), "aliases.utf8.txt").toPath(), "Zed,  Anna=Anna Zed-Smith\nTop Tom=-\n".getBytes("UTF-8"));
		PrefManager.setString(2131624573, books().getPath());
		PrefManager.setInt(2131624589, PrefManager.getInt(2131624589) & ~0x30);
		scan(a);
		assertEquals(Arrays.asList(name("a1.fb2"), name("end.fb2"), name("media/m.fb2"), name("outer.zip") + ":/top.fb2", name("outer.zip") + ":/x/inner.zip:/deep.fb2",
				name("test.mobi"), name("two.fb2")), rows("select distinct file_name from listall order by file_name"));
		// The low 16 bits of flet_series hold a character code: 42 is '*', the series name both
		// rows have.
		assertEquals(Arrays.asList("ANNA ZED-SMITH|ANNA!ZED!SMITH|*|42", "*|\ufffd|*|42"),
				rows("select author, author_sort, series_name, flet_series & 65535 from listall where file_name in ('" + name("a1.fb2") + "', '" + name("outer.zip") + ":/top.fb2') order by id"));
		assertEquals(Arrays.asList("ASH BO|ONE|1", "ASH BO|TWO|5", "BIRCH|ONE|1", "BIRCH|TWO|5"),
				rows("select author, series_name, series_num from listall where file_name = '" + name("two.fb2") + "' order by author, series_name"));
		assertEquals(Arrays.asList("1"), rows("select count(distinct rst) from listall where file_name = '" + name("two.fb2") + "'"));
		// 84 is 'T', the first letter of the sort key THE!END. After the second scan with bits
		// 0x30 set, the key loses THE and the code becomes 69, 'E'.
		assertEquals(Arrays.asList("THE!END|84"), rows("select title_sort, flet_title & 65535 from listall where title = 'THE END'"));
		assertTrue(Integer.parseInt(rows("select rst from listall where file_name = '" + name("test.mobi") + "'").get(0)) < 0);
		// The bits are set back and a1.fb2 is deleted, so the second scan must drop both the media
		// folder and the deleted file.
		PrefManager.setInt(2131624589, PrefManager.getInt(2131624589) | 0x30);
		new File(books(), "a1.fb2").delete();
		scan(a);
		assertEquals(Arrays.asList("0"), rows("select count(*) from listall where file_name like '%media%' or file_name like '%a1.fb2'"));
		assertEquals(Arrays.asList("END|69"), rows("select title_sort, flet_title & 65535 from listall where title = 'THE END'"));
	}

	@Test
	public void textIsNormalisedForSortingAndSearch() {
		assertEquals("THE!HOBBIT!2", com.obrovex.formats.AlBookScan.getDBStr("The  Hobbit, 2", false));
		assertEquals("HOBBIT!", com.obrovex.formats.AlBookScan.getDBStr("The Hobbit!", true));
		assertEquals("B", com.obrovex.formats.AlBookScan.getDBStr("a b", true));
		assertEquals("AN!", com.obrovex.formats.AlBookScan.getDBStr("an ", true));
		assertEquals("\ufffd", com.obrovex.formats.AlBookScan.getDBStr("...", true));
		assertEquals("DOE J R", com.obrovex.formats.AlBookScan.getAuthorUpperStr("Doe,  J.R. "));
		assertFalse(com.obrovex.formats.AlBookScan.isSystemPath0(books().getPath()));
	}
}
