package com.obrovex.formats;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.AlLinkPressed;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.ReaderStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * Each format the program reads opens from the program's start (a VIEW intent for the file), on its
 * own, inside a zip and inside a gz (another name of the same format, on its own): the page shows
 * the book's first text, the status line its title.
 * The books are made here at run time; the static helpers make them for the other tests too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class EngineFormatsTest {
	public static final String RES = "src/test/resources/books/";
	/** The key of the default code page setting. */
	public static final int DEFAULT_CP = 2131624568;
	public static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// ---- books made at run time ----

	public static byte[] bytes(Object o) {
		return o instanceof byte[] ? (byte[]) o : ((String) o).getBytes(StandardCharsets.UTF_8);
	}

	public static File write(File dir, String name, Object data) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes(data));
		return f;
	}

	/** A zip file of name, data pairs. */
	public static File zip(File dir, String name, Object... entries) throws Exception {
		return write(dir, name, zipped(entries));
	}

	/** A zip of name, data pairs; "mimetype" and names starting with "stored/" are stored, the rest deflated. */
	public static byte[] zipped(Object... entries) throws Exception {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(f);
		for (int i = 0; i < entries.length; i += 2) {
			byte[] d = bytes(entries[i + 1]);
			ZipEntry e = new ZipEntry((String) entries[i]);
			if (e.getName().equals("mimetype") || e.getName().startsWith("stored/")) {
				e.setMethod(ZipEntry.STORED);
				e.setSize(d.length);
				CRC32 c = new CRC32();
				c.update(d);
				e.setCrc(c.getValue());
			}
			z.putNextEntry(e);
			z.write(d);
			z.closeEntry();
		}
		z.close();
		return f.toByteArray();
	}

	/** A gzip file as the gzip tool writes it: the name of the file inside kept in the header. */
	public static File gz(File dir, String name, String inner, byte[] data) throws Exception {
		return gz(dir, name, 8, (inner + "\0").getBytes(StandardCharsets.ISO_8859_1), data);
	}

	/** A gzip file with these header flags, and these header fields after the ten fixed bytes. */
	public static File gz(File dir, String name, int flags, byte[] fields, byte[] data) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] {0x1f, (byte) 0x8b, 8, (byte) flags, 0, 0, 0, 0, 0, 3});
		o.write(fields);
		DeflaterOutputStream d = new DeflaterOutputStream(o, new Deflater(9, true));
		d.write(data);
		d.finish();
		CRC32 c = new CRC32();
		c.update(data);
		for (long v : new long[] {c.getValue(), data.length})
			for (int i = 0; i < 4; i++)
				o.write((int) (v >> (8 * i)));
		return write(dir, name, o.toByteArray());
	}

	public static final String CH1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c1</title></head><body><h1>First Chapter</h1><p>Epub text of the first chapter.</p></body></html>";
	public static final String CH2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c2</title></head><body><h1 id=\"s2\">Second Chapter</h1><p>Epub text of the second chapter.</p><p><img src=\"../images/cover.png\"/></p></body></html>";

	/** An EPUB: the manifest lists the second chapter (a name with a blank, given escaped) first, the spine gives the order. */
	public static File epub(File dir, String name) throws Exception {
		return zip(dir, name, "mimetype", "application/epub+zip",
				"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
				"OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\"><dc:title>Epub Title</dc:title><dc:creator opf:file-as=\"Author, Ann\">Ann Author</dc:creator><dc:language>de</dc:language><meta name=\"calibre:series\" content=\"Epub Series\"/><meta name=\"calibre:series_index\" content=\"2\"/></metadata>"
						+ "<manifest><item id=\"c2\" href=\"text/ch%202.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"cover-image\" href=\"images/cover.png\" media-type=\"image/png\"/></manifest>"
						+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
				"OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>Epub Title</text></docTitle><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Nav One</text></navLabel><content src=\"text/ch1.xhtml\"/><navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Nav Two</text></navLabel><content src=\"text/ch%202.xhtml#s2\"/></navPoint></navPoint></navMap></ncx>",
				"OEBPS/text/ch 2.xhtml", CH2,
				"OEBPS/text/ch1.xhtml", CH1,
				"OEBPS/images/cover.png", PNG);
	}

	/** An FB3; with a cover its package names a thumbnail. */
	public static File fb3(File dir, String name, boolean cover) throws Exception {
		String rel = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">";
		return zip(dir, name, "[Content_Types].xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"><Default Extension=\"xml\" ContentType=\"application/xml\"/></Types>",
				"_rels/.rels", rel + "<Relationship Id=\"rId0\" Type=\"http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties\" Target=\"fb3/meta/core.xml\"/><Relationship Id=\"rId1\" Type=\"http://www.fictionbook.org/FictionBook3/relationships/Book\" Target=\"fb3/description.xml\"/>"
						+ (cover ? "<Relationship Id=\"rId2\" Type=\"http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail\" Target=\"fb3/img/cover.png\"/>" : "") + "</Relationships>",
				"fb3/_rels/description.xml.rels", rel + "<Relationship Id=\"rId0\" Type=\"http://www.fictionbook.org/FictionBook3/relationships/body\" Target=\"body.xml\"/></Relationships>",
				"fb3/meta/core.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Fb3 Title</dc:title><dc:creator>Bo Writer</dc:creator></cp:coreProperties>",
				"fb3/description.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fb3-description xmlns=\"http://www.fictionbook.org/FictionBook3/description\" id=\"1\" version=\"1.0\"><title><main>Fb3 Title</main></title><sequence number=\"3\"><title><main>Fb3 Series</main></title></sequence><fb3-relations><subject link=\"author\"><title><main>Bo Writer</main></title><first-name>Bo</first-name><last-name>Writer</last-name></subject></fb3-relations><lang>fr</lang></fb3-description>",
				"fb3/body.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fb3-body xmlns=\"http://www.fictionbook.org/FictionBook3/body\"><title><p>Fb3 Title</p></title><section><title><p>Fb3 Chapter</p></title><p>Fb3 body text here.</p></section></fb3-body>",
				"fb3/img/cover.png", PNG);
	}

	/** An OpenDocument text (odt, or sxw under that name). */
	public static File odt(File dir, String name) throws Exception {
		return zip(dir, name, "mimetype", "application/vnd.oasis.opendocument.text",
				"styles.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-styles xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"/>",
				"content.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"><office:body><office:text><text:h text:outline-level=\"1\">Odt Heading</text:h><text:p>Odt paragraph text.</text:p></office:text></office:body></office:document-content>");
	}

	/** A TCR (Psion) book: code 0 stands for "the ", every other code for its own byte. */
	public static byte[] tcr(String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write("!!8-Bit!!".getBytes(StandardCharsets.ISO_8859_1), 0, 9);
		o.write(4);
		o.write("the ".getBytes(StandardCharsets.ISO_8859_1), 0, 4);
		for (int i = 1; i < 256; i++) {
			o.write(1);
			o.write(i);
		}
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < t.length; i++) {
			boolean the = text.startsWith("the ", i);
			o.write(the ? 0 : t[i]);
			i += the ? 3 : 0;
		}
		return o.toByteArray();
	}

	/** A Palm database of a kind the program doesn't read. */
	public static byte[] unknownPdb() {
		byte[] b = new byte[102];
		System.arraycopy("Strange".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 7);
		System.arraycopy("DATAXXXX".getBytes(StandardCharsets.US_ASCII), 0, b, 60, 8);
		b[77] = 1;
		b[81] = 88;
		return b;
	}

	// ---- the open book, as the program holds it ----

	/** Opens the book as the program does (the code page found out) and gives its reader. */
	public static AlFormats open(String path) {
		AlApp.ourInstance.openBook01(path, -1, 0);
		return AlApp.ourInstance.getBookFormat();
	}

	/** The whole text of the book, a line a paragraph (markers show as '*'). */
	public static String text(AlFormats f) {
		AlLinkPressed p = new AlLinkPressed();
		p.word_start0 = 0;
		p.word_end0 = f.getSize();
		f.getWorkText(p);
		return p.lnk.replace("\r\n\t", "\n").replace("\t", "");
	}

	// ---- the jobs ----

	/** From the program's start: the book shows its title on the status line and its text on the page. */
	private static void shows(File book, String title, String text) {
		String s = ReaderStart.shows(ReaderStart.start(book.getPath()));
		int page = s.indexOf("\n== page:");
		assertTrue(book.getName() + " shows " + s, page > 0 && s.substring(0, page).contains(title) && s.indexOf(text, page) > 0);
	}

	/** The book, the book in a zip and the book in a gz show text and title. */
	private void opens(File book, String title, String text) throws Exception {
		byte[] data = Files.readAllBytes(book.toPath());
		shows(book, title, text);
		shows(zip(tmp.getRoot(), book.getName() + ".zip", book.getName(), data), title, text);
		shows(gz(tmp.getRoot(), book.getName() + ".gz", book.getName(), data), title, text);
	}

	@Test
	public void opensFb2AndFbz() throws Exception {
		File fb2 = new File(RES + "sample.fb2");
		opens(fb2, "The Lighthouse Keeper", "Every evening at six the keeper");
		shows(zip(tmp.getRoot(), "sample.fbz", "sample.fb2", Files.readAllBytes(fb2.toPath())), "The Lighthouse Keeper", "Every evening at six the keeper");
	}

	@Test
	public void opensEpubFb3OdtAndSxw() throws Exception {
		opens(epub(tmp.getRoot(), "book.epub"), "Epub Title", "Epub text of the first chapter.");
		// a manifest item without a media type leaves the items after it
		shows(zip(tmp.getRoot(), "loose.epub", "mimetype", "application/epub+zip",
				"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
				"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Loose Title</dc:title></metadata>"
						+ "<manifest><item id=\"x\" href=\"x.css\"/><item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>",
				"OEBPS/ch1.xhtml", CH1), "Loose Title", "Epub text of the first chapter.");
		opens(fb3(tmp.getRoot(), "book.fb3", false), "Fb3 Title", "Fb3 body text here.");
		opens(odt(tmp.getRoot(), "book.odt"), "Odt Heading", "Odt paragraph text.");
		shows(odt(tmp.getRoot(), "book.sxw"), "Odt Heading", "Odt paragraph text.");
	}

	@Test
	public void opensHtmlHtmShtmlAndXhtml() throws Exception {
		String html = "<html><head><title>Html Title</title></head><body><h1>Html Head</h1><p>Html text of the page.</p></body></html>";
		opens(write(tmp.getRoot(), "page.html", html), "Html Title", "Html text of the page.");
		for (String ext : new String[] {".htm", ".shtml", ".xhtml"})
			shows(write(tmp.getRoot(), "page" + ext, html), "Html Title", "Html text of the page.");
	}

	@Test
	public void opensTextInUtf8Utf16AndTheDefaultCodePageAndTcr() throws Exception {
		opens(write(tmp.getRoot(), "utf8.txt", "Заголовок\nUTF-8 text, привет.\n"), "utf8.txt", "UTF-8 text, привет.");
		shows(write(tmp.getRoot(), "utf16.txt", "\ufeffUTF-16 text, привет мир.\nline two\n".getBytes(StandardCharsets.UTF_16LE)), "utf16.txt", "UTF-16 text, привет мир.");
		PrefManager.setInt(DEFAULT_CP, 1251);
		try {
			shows(write(tmp.getRoot(), "cp1251.txt", "Привет из кодовой страницы.\n".getBytes("windows-1251")), "cp1251.txt", "Привет из кодовой страницы.");
		} finally {
			PrefManager.setInt(DEFAULT_CP, 1252);
		}
		opens(write(tmp.getRoot(), "tale.tcr", tcr("Once upon a time the king of the land said hello.\n")), "tale", "Once upon a time the king of the land said hello.");
	}

	@Test
	public void opensMobiPrcAzwAzw3PdbAndUnknownPdb() throws Exception {
		byte[] mobi = Files.readAllBytes(new File(RES + "test.mobi").toPath());
		String first = "It was a bright cold day in April, and the clocks of the test book";
		opens(new File(RES + "test.mobi"), "Test MOBI Book", first);
		opens(new File(RES + "test-huff.prc"), "Test HUFF Book", first);
		shows(write(tmp.getRoot(), "kindle.azw", mobi), "Test MOBI Book", first);
		shows(write(tmp.getRoot(), "kindle.azw3", mobi), "Test MOBI Book", first);
		opens(new File(RES + "test.pdb"), "test", "It was a bright cold day in April, and the clocks were striking thirteen.");
		opens(write(tmp.getRoot(), "odd.pdb", unknownPdb()), "odd", "Unsupported book format!");
	}

	@Test
	public void opensChm() throws Exception {
		opens(new File(RES + "test.chm"), "Chapter One", "It was a bright cold day in April, and the clocks of the test book were striking thirteen.");
	}
}
