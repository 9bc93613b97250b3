/*
 * Opens small books, written into a temporary folder or read from the test resources through
 * EngineFormatsTest's helpers, and checks what the readers build from them: plain text, contents
 * list, note and link targets, image byte ranges and search marks. The private helpers turn reader
 * state into one string or byte array, so each check is a single assertion. The search test works
 * through AlApp's shared instance, its marker fMark0 and the find_string preference, so the marker
 * is cleared before every search.
 */
package com.obrovex.formats;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.AlLinkPressed;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import static com.obrovex.formats.EngineFormatsTest.PNG;
import static com.obrovex.formats.EngineFormatsTest.RES;
import static com.obrovex.formats.EngineFormatsTest.open;
import static com.obrovex.formats.EngineFormatsTest.text;
import static com.obrovex.formats.EngineFormatsTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the readers make of the markup: entities, contents, notes and links, spine order, covers, images, search. */
@RunWith(RobolectricTestRunner.class)
public class EngineMarkupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The contents as "level name" lines. */
	private static String contents(AlFormats f) {
		// Builds one "iType name" line per entry in list order, so a result such as "0 Book\n1
		// Part\n" pins both the order and the nesting level.
		StringBuilder sb = new StringBuilder();
		for (AlContent c : f.getContent())
			sb.append(c.iType).append(' ').append(c.name).append('\n');
		return sb.toString();
	}

	/** The text of len chars at pos. */
	private static String at(AlFormats f, int pos, int len) {
		// Sets the word span to pos..pos+len and lets getWorkText fill lnk with the text there;
		// tabs are removed before the result is compared.
		AlLinkPressed p = new AlLinkPressed();
		p.word_start0 = pos;
		p.word_end0 = pos + len;
		f.getWorkText(p);
		return p.lnk.replace("\t", "");
	}

	/** The first name that getImageNameByPos (images) or getLinkNameByPos (links) gives over the whole text. */
	private static String nameInText(AlFormats f, boolean image) {
		// Tries every position from 0 to getSize()-1 and returns the first non-null name, or null
		// when no position has one.
		for (int i = 0; i < f.getSize(); i++) {
			String n = image ? f.getImageNameByPos(i) : f.getLinkNameByPos(i);
			if (n != null)
				return n;
		}
		return null;
	}

	private static byte[] all(InputStream in) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A 7-byte buffer forces many short reads, so a stream's handling of a range split across
		// calls is exercised; the loop ends when read returns 0 or -1.
		byte[] b = new byte[7];
		for (int n; (n = in.read(b, 0, b.length)) > 0; )
			o.write(b, 0, n);
		return o.toByteArray();
	}

	@Test
	public void anImageClosedAfterABareAttributeStaysInTheText() throws Exception {
		// The bare attribute ismap sits right before the self-closing "/>"; the image must still
		// become one "*" between the two words.
		AlFormats f = open(write(tmp.getRoot(), "s.html", "<html><body><p>Before<img src=\"p.png\" ismap/>After</p></body></html>").getPath());
		assertEquals("Before*After", text(f));
	}

	@Test
	public void htmlEntities() throws Exception {
		// Named, decimal and hex entities decode, while the unknown &bogus; is kept as written.
		AlFormats f = open(write(tmp.getRoot(), "e.html", "<html><body><p>a &amp; b &lt;c&gt; &quot;q&quot; &eacute;t&#233; &#x263A; &mdash; &copy;&#8470; &bogus; x</p></body></html>").getPath());
		assertEquals("a & b <c> \"q\" été ☺ — ©№ &bogus; x", text(f));
	}

	@Test
	public void fb2TitlesNotesAndLinks() throws Exception {
		AlFormats f = open(RES + "sample.fb2");
		assertEquals("0 The Lighthouse Keeper\n1 Chapter 1. The Light\n1 Chapter 2. The Storm\n1 Chapter 3. Morning\n0 Notes\n", contents(f));
		String t = text(f);
		ArrayList<AlContent> c = f.getContent();
		assertTrue(t, t.startsWith("A keeper, a storm and a ship that needs the light.\nThe Lighthouse Keeper\nChapter 1. The Light\n"));
		// iType 1 marks the note; its target must lie after the start of contents entry 4
		// ("Notes"), and the one char there is the note's number "1".
		AlLink note = f.getLinkByName0("n1", true);
		assertEquals(1, note.iType);
		assertTrue(note.positionS > c.get(4).positionS);
		assertEquals("1", at(f, note.positionS, 1));
		assertEquals("n1", nameInText(f, false));
		// Three nested levels give levels 0, 1 and 2; a two-paragraph title is joined with a space
		// into "Chapter one", and the epigraph adds no entry.
		f = open(write(tmp.getRoot(), "n.fb2", "<FictionBook><body><title><p>Book</p></title><section><title><p>Part</p></title><section><title><p>Chapter</p><p>one</p></title>"
				+ "<epigraph><p>Words.</p></epigraph><p>Text.</p></section></section></body></FictionBook>").getPath());
		assertEquals("0 Book\n1 Part\n2 Chapter one\n", contents(f));
	}

	@Test
	public void epubSpineContentsAndEscapedNames() throws Exception {
		AlFormats f = open(EngineFormatsTest.epub(tmp.getRoot(), "b.epub").getPath());
		String t = text(f);
		assertTrue(t, t.startsWith("First Chapter\nEpub text of the first chapter.\nSecond Chapter\nEpub text of the second chapter.\n"));
		assertEquals("0 Nav One\n1 Nav Two\n", contents(f));
		// Contents names come from the navigation, not the chapter headings; the first entry
		// starts at position 0, and reading 14 chars at the second gives its heading.
		assertEquals(0, f.getContent().get(0).positionS);
		assertEquals("Second Chapter", at(f, f.getContent().get(1).positionS, 14));
		assertEquals("/OEBPS/images/cover.png", nameInText(f, true));
		AlImage img = f.getImageByName(nameInText(f, true));
		// The image name carries a leading slash; the bytes between positionS and positionE, read
		// back through MEMOInputStream, must equal the PNG exactly.
		assertArrayEquals(PNG, all(new MEMOInputStream(f, img.positionS, img.positionE)));

		// a last chapter with a long text is gone to, not shown as a note
		String opf = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/><manifest>"
				+ "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
		f = open(EngineFormatsTest.zip(tmp.getRoot(), "far.epub", "mimetype", "application/epub+zip",
				"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
				"OEBPS/content.opf", opf,
				"OEBPS/c1.xhtml", "<html><body><p><a href=\"c2.xhtml\">Onwards</a></p></body></html>",
				"OEBPS/c2.xhtml", "<html><body><p>" + new String(new char[600]).replace('\0', 'w') + "</p></body></html>").getPath());
		// Masking with 1 isolates the bit that the fb2 note above carries as iType 1; here it must
		// be clear.
		assertEquals(0, f.getLinkByName0("/OEBPS/c2.xhtml", true).iType & 1);
	}

	@Test
	public void fb3ContentsOnceAndACoverOnlyWhenThereIsOne() throws Exception {
		AlFormats f = open(EngineFormatsTest.fb3(tmp.getRoot(), "a.fb3", false).getPath());
		assertEquals("Fb3 Title\nFb3 Chapter\nFb3 body text here.", text(f));
		assertEquals("0 Fb3 Title\n1 Fb3 Chapter\n", contents(f));
		f = open(EngineFormatsTest.fb3(tmp.getRoot(), "b.fb3", true).getPath());
		// With a cover the text gains a leading empty line and "*", yet the contents keep the same
		// two entries.
		assertEquals("\n*\nFb3 Title\nFb3 Chapter\nFb3 body text here.", text(f));
		assertEquals("0 Fb3 Title\n1 Fb3 Chapter\n", contents(f));
		AlImage img = f.getImageByName(nameInText(f, true));
		assertArrayEquals(PNG, all(new MEMOInputStream(f, img.positionS, img.positionE)));
	}

	@Test
	public void chmPagesAndContentsInTheirCodePage() throws Exception {
		AlFormats f = open(RES + "test.chm");
		assertEquals("0 Chapter One\n1 Chapter Two\n", contents(f));
		// The paragraph index of the last position plus one must equal the number of text lines,
		// so paragraphs count from 0, one per line.
		assertEquals(text(f).split("\n").length, f.getNumParagraphByPoint(f.getSize() - 1) + 1);
		assertEquals("Chapter Two", at(f, f.getContent().get(1).positionS, 11));
		// The default code page is 1251 only while the second file opens; the finally block
		// restores 1252 even if open throws.
		PrefManager.setInt(EngineFormatsTest.DEFAULT_CP, 1251);
		try {
			f = open(RES + "test-1251.chm");
		} finally {
			PrefManager.setInt(EngineFormatsTest.DEFAULT_CP, 1252);
		}
		assertEquals("Глава первая\nТекст первой главы.\nВложенный абзац.\nГлава вторая\nТекст второй главы.", text(f));
		assertEquals("0 Глава первая\n1 Глава вторая\n", contents(f));
		assertEquals("Глава вторая", at(f, f.getContent().get(1).positionS, 12));
	}

	@Test
	public void binaryImagesDecode() throws Exception {
		// Lines of 20 base64 chars separated by "\n", so decoding must skip the line breaks inside
		// the binary.
		String b64 = java.util.Base64.getMimeEncoder(20, "\n".getBytes()).encodeToString(PNG);
		AlFormats f = open(write(tmp.getRoot(), "p.fb2", "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns:l=\"http://www.w3.org/1999/xlink\"><description><title-info><book-title>Pic</book-title></title-info></description>"
				+ "<body><section><p>Before.</p><image l:href=\"#c.png\"/><p>After.</p></section></body><binary id=\"c.png\" content-type=\"image/png\">\n" + b64 + "\n</binary></FictionBook>").getPath());
		AlImage img = f.getImageByName("c.png");
		assertEquals(0x100, img.iType & 0xff00);
		assertArrayEquals(PNG, all(new MIMEInputStream(f, img.positionS, img.positionE)));

		// The newline test runs after the two digits are appended: lengths 2, 4, … 18 add "\n"
		// (19), then 27 adds one (28), then 36 (37), giving uneven breaks that HEXInputStream must
		// skip over the range 0 to hex.length().
		StringBuilder hex = new StringBuilder();
		for (byte b : PNG)
			hex.append(String.format("%02x", b)).append(hex.length() % 9 == 0 ? "\n" : "");
		f = open(write(tmp.getRoot(), "h.txt", hex.toString()).getPath());
		assertArrayEquals(PNG, all(new HEXInputStream(f, 0, hex.length())));

		f = open(RES + "test.mobi");
		assertEquals("0", nameInText(f, true));
		img = f.getImageByName("0");
		byte[] m = all(new MEMOInputStream(f, img.positionS, img.positionE));
		// Bytes 1 to 3 of a PNG file spell "PNG", which is enough to show the mobi image range is
		// right.
		assertEquals("PNG", new String(m, 1, 3, "US-ASCII"));
	}

	/** The search from the book's start marks what it finds, over blanks, punctuation and '?' for any letter. */
	@Test
	public void searchFromTheStart() throws Exception {
		AlFormats f = open(RES + "sample.fb2");
		// The three patterns test a doubled blank, punctuation with mixed case, and '?' as a
		// wildcard.
		for (String s : new String[] {"HOLLIN  could", "aloud, as HIS", "gr?y line"}) {
			AlMarker.clear(AlApp.fMark0);
			PrefManager.setString(R.string.find_string, s);
			AlApp.ourInstance.findStringFromStart();
			// stopPos is inclusive, hence the length stopPos+1-startPos.
			String found = at(f, AlApp.fMark0.startPos, AlApp.fMark0.stopPos + 1 - AlApp.fMark0.startPos);
			// The expected text collapses the double blank, lowercases, and puts 'e' for '?', so
			// "gr?y line" must find "grey line".
			assertEquals(s, s.replace("  ", " ").toLowerCase().replace('?', 'e'), found.toLowerCase());
		}
		AlMarker.clear(AlApp.fMark0);
		PrefManager.setString(R.string.find_string, "lighthouse storm");
		AlApp.ourInstance.findStringFromStart();
		// Two words that are not next to each other are not found, and startPos stays -1.
		assertEquals(-1, AlApp.fMark0.startPos);
	}
}
