/*
 * Runs BookScanner.scanFile over one book at a time and compares the reported title, authors and
 * language line, plus annotation and cover bytes where given. scan fails the test, naming the
 * file, when scanFile returns false; info joins the three getters with " | ". The language getter
 * carries extra CRLF-separated lines: the series as "name • number" with one decimal, and the
 * genre.
 */
package com.obrovex.formats;

import com.obrovex.scan.BookScanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import static com.obrovex.formats.EngineFormatsTest.PNG;
import static com.obrovex.formats.EngineFormatsTest.RES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The library's scan of one book (as the cover and file information screens ask it): title, authors, language, series, cover. */
@RunWith(RobolectricTestRunner.class)
public class EngineScanTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static BookScanner scan(File f) {
		BookScanner b = new BookScanner();
		assertTrue(f.getName(), b.scanFile(f.getPath(), true));
		return b;
	}

	private static String info(BookScanner b) {
		return b.getFileTitle() + " | " + b.getFileAuthor() + " | " + b.getFileLang();
	}

	@Test
	public void scansTitleAuthorLanguageSeriesAndCover() throws Exception {
		File d = tmp.getRoot();
		File fb2 = new File(RES + "sample.fb2");
		BookScanner b = scan(fb2);
		// "EN" comes first, then the quoted series with its number shown as 1.0, then the genre,
		// each on its own CRLF line.
		assertEquals("The Lighthouse Keeper | Marlow Ada | EN\r\n\"Coast Tales • 1.0\"\r\nScience fiction", info(b));
		assertEquals("A keeper, a storm and a ship that needs the light.", b.getFileAnnotation());
		// The same fb2 bytes packed inside a zip must scan to the same line.
		b = scan(EngineFormatsTest.zip(d, "s.zip", "s.fb2", Files.readAllBytes(fb2.toPath())));
		assertEquals("The Lighthouse Keeper | Marlow Ada | EN\r\n\"Coast Tales • 1.0\"\r\nScience fiction", info(b));

		b = scan(EngineFormatsTest.write(d, "c.fb2", "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns:l=\"http://www.w3.org/1999/xlink\"><description><title-info>"
				+ "<author><first-name>Cy</first-name><middle-name>M.</middle-name><last-name>Painter</last-name></author><author><nickname>Ghost</nickname></author><book-title>Covered</book-title>"
				+ "<coverpage><image l:href=\"#c.png\"/></coverpage><lang>ru</lang></title-info></description><body><section><p>Text.</p></section></body>"
				+ "<binary id=\"c.png\" content-type=\"image/png\">" + Base64.getMimeEncoder().encodeToString(PNG) + "</binary></FictionBook>"));
		// Authors read last, first, middle; a nickname-only author is quoted; authors are joined
		// by ", " and "ru" becomes "RU".
		assertEquals("Covered | Painter Cy M., \"Ghost\" | RU", info(b));
		assertArrayEquals(PNG, b.getCover());

		// The text is encoded to windows-1251 bytes to match its declaration, and the series
		// number "2" is shown as "2.0".
		b = scan(EngineFormatsTest.write(d, "r.fb2", ("<?xml version=\"1.0\" encoding=\"windows-1251\"?><FictionBook><description><title-info><author><first-name>Лев</first-name><last-name>Толстой</last-name></author>"
				+ "<book-title>Война и мир</book-title><sequence name=\"Романы\" number=\"2\"/><lang>ru</lang></title-info></description><body><section><p>Текст.</p></section></body></FictionBook>").getBytes("windows-1251")));
		assertEquals("Война и мир | Толстой Лев | RU\r\n\"Романы • 2.0\"", info(b));

		b = scan(EngineFormatsTest.epub(d, "b.epub"));
		assertEquals("Epub Title | Author Ann | DE\r\n\"Epub Series • 2.0\"", info(b));
		assertArrayEquals(PNG, b.getCover());

		b = scan(EngineFormatsTest.fb3(d, "b.fb3", true));
		assertEquals("Fb3 Title | Writer Bo | FR\r\n\"Fb3 Series • 3.0\"", info(b));
		assertArrayEquals(PNG, b.getCover());

		b = scan(new File(RES + "test.mobi"));
		// The mobi line adds a year after the language, "EN, 2021".
		assertEquals("Test MOBI Book | Test Author, Second Author | EN, 2021\r\nScience fiction", info(b));
		assertEquals("A small book to test the MOBI reader.", b.getFileAnnotation());
		assertEquals("PNG", new String(b.getCover(), 1, 3, "US-ASCII"));
	}
}
