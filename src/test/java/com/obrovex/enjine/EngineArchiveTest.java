/*
 * Exercises the file layer through the shared AlApp.ourInstance: the open helper from
 * EngineFormatsTest asks it to open a path and returns the reader it chose, and text flattens that
 * reader's content for comparison. A path names an entry inside an archive by joining the archive
 * path and the entry with a colon, and such paths can nest. Some cases instead build FZip directly
 * over an FBypass of the archive, after FZip.isZIPFile has filled the entry list that the FZip
 * constructor takes. Archives are written at run time into a temporary folder, among them a
 * hand-built zip64 file.
 */
package com.obrovex.enjine;

import com.obrovex.alr.AlApp;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.UFB2;
import com.obrovex.formats.UHTML;
import com.obrovex.formats.UTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

import static com.obrovex.formats.EngineFormatsTest.RES;
import static com.obrovex.formats.EngineFormatsTest.gz;
import static com.obrovex.formats.EngineFormatsTest.open;
import static com.obrovex.formats.EngineFormatsTest.text;
import static com.obrovex.formats.EngineFormatsTest.write;
import static com.obrovex.formats.EngineFormatsTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The file layer: paths, zip and gz archives, book names with their archive entries, the choice of reader, decompression. */
@RunWith(RobolectricTestRunner.class)
public class EngineArchiveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void resolvesPathsAgainstTheirBase() throws Exception {
		// The reader over sample.fb2 is used here for its resolver: the second argument is taken
		// relative to the folder of the first, so "../images/a.png" from /OEBPS/text/ climbs to
		// /OEBPS/images/a.png.
		AlFiles f = new FBypass(RES + "sample.fb2", null);
		assertEquals("/OEBPS/images/a.png", f.getRealExternalFileName("/OEBPS/text/ch1.xhtml", "../images/a.png"));
		assertEquals("/a/c.html#x", f.getRealExternalFileName("/a/b.html", "./c.html#x"));
		assertEquals("/root.png", f.getRealExternalFileName("/a/b.html", "/root.png"));
		// Backslashes in either argument count as slashes, a base ending in '/' is itself the
		// folder, and escapes such as %20 are kept as they are.
		assertEquals("/a/c/d.png", f.getRealExternalFileName("\\a\\b.html", "c\\d.png"));
		assertEquals("/fb3/img/c.png", f.getRealExternalFileName("/fb3/", "img/./c.png"));
		assertEquals("/t/my%20pic.png", f.getRealExternalFileName("/t/a.html", "my%20pic.png"));
		// Null means nothing can be named: a path climbing above the root (two levels up from
		// /a.html), an absolute URL, or an empty reference.
		assertNull(f.getRealExternalFileName("/a.html", "../../x.png"));
		assertNull(f.getRealExternalFileName("/a/b.html", "http://host/x.png"));
		assertNull(f.getRealExternalFileName("/a/b.html", ""));

		// an archive finds its entries under escaped names and names kept as UTF-8 bytes
		File z = zip(tmp.getRoot(), "n.zip", "t/my pic.png", "x", "t/Ünï.png", "y");
		// isZIPFile fills list with the archive's entries and FZip reads from that list;
		// getAddonFileNum then gives the index of an entry by its resolved name, so
		// /t/my%20pic.png finds "t/my pic.png" (0), the UTF-8 name that ZipOutputStream writes is
		// found as 1, and no match gives -1.
		ArrayList<AlFileList> list = new ArrayList<>();
		AlFiles bypass = new FBypass(z.getPath(), null);
		assertEquals(3, FZip.isZIPFile(null, bypass, list, ".zip"));
		FZip fz = new FZip(null, bypass, list);
		assertEquals(0, fz.getAddonFileNum("/t/my%20pic.png"));
		assertEquals(1, fz.getAddonFileNum("/t/Ünï.png"));
		assertEquals(-1, fz.getAddonFileNum("/t/none.png"));
	}

	/** A zip whose one entry gives its sizes in the zip64 extra field only. */
	private File zip64(String name, String entry, byte[] data) throws Exception {
		// Builds the three zip records by hand in little-endian order: a local header with its
		// data, one central directory record and the end record. Both headers put -1 in the 32-bit
		// sizes, which in the zip format sends the reader to the zip64 extra field for the real
		// sizes.
		byte[] n = entry.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(data);
		// The fixed parts take 30 + 20 (local header and its extra field) + 46 + 20 (central
		// record) + 22 (end record) = 138 bytes, so 200 plus two name copies and the data always
		// fits.
		ByteBuffer b = ByteBuffer.allocate(200 + 2 * n.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
		// Method 0 keeps the data unpacked; extra length 20 is the 4-byte field header (id 1, size
		// 16) plus two 8-byte sizes.
		b.putInt(0x04034b50).putShort((short) 45).putShort((short) 0).putShort((short) 0).putInt(0x210000)
				.putInt((int) crc.getValue()).putInt(-1).putInt(-1).putShort((short) n.length).putShort((short) 20).put(n)
				.putShort((short) 1).putShort((short) 16).putLong(data.length).putLong(data.length).put(data);
		// The central directory starts right after the data; its offset is kept for the end
		// record.
		int cd = b.position();
		// The last int before the name is the local header's offset, 0, since that header opens
		// the file.
		b.putInt(0x02014b50).putShort((short) 45).putShort((short) 45).putShort((short) 0).putShort((short) 0).putInt(0x210000)
				.putInt((int) crc.getValue()).putInt(-1).putInt(-1).putShort((short) n.length).putShort((short) 20).putShort((short) 0)
				.putShort((short) 0).putShort((short) 0).putInt(0).putInt(0).put(n)
				.putShort((short) 1).putShort((short) 16).putLong(data.length).putLong(data.length);
		int end = b.position();
		// One entry on this disk and in total; the directory is end - cd bytes long and starts at
		// cd.
		b.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 1).putShort((short) 1)
				.putInt(end - cd).putInt(cd).putShort((short) 0);
		byte[] all = new byte[b.position()];
		b.flip();
		b.get(all);
		return write(tmp.getRoot(), name, all);
	}

	@Test
	public void readsStoredDeflatedZip64AndLongEntries() throws Exception {
		File z = zip(tmp.getRoot(), "x.zip", "stored/s.txt", "Stored entry text.", "d.txt", "Deflated entry text.");
		// "stored/" entries are written unpacked by the zipped helper and the rest deflated, so
		// both methods are read here.
		assertEquals("Stored entry text.", text(open(z + ":/stored/s.txt")));
		assertEquals("Deflated entry text.", text(open(z + ":/d.txt")));
		assertEquals("Zip64 entry text.", text(open(zip64("y.zip", "z64.txt", "Zip64 entry text.".getBytes()).getPath())));

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3000; i++)
			sb.append("Line ").append(i).append(" of a long book that fills many blocks.\n");
		byte[] big = sb.append("The end of the long book.").toString().getBytes(StandardCharsets.US_ASCII);
		File l = zip(tmp.getRoot(), "long.zip", "long.txt", big);
		String t = text(open(l.getPath()));
		assertTrue(t.contains("\nLine 1999 of a long book that fills many blocks.\nLine 2000 of") && t.endsWith("\nThe end of the long book."));
		// the entry read in parts from any place, as the parts of an EPUB are read
		ArrayList<AlFileList> list = new ArrayList<>();
		AlFiles bypass = new FBypass(l.getPath(), null);
		FZip.isZIPFile(null, bypass, list, ".zip");
		FZip fz = new FZip(null, bypass, list);
		byte[] part = new byte[25];
		// The arguments are the entry index, the offset in the unpacked entry, the buffer, the
		// start in it and the count: here the last 25 bytes, exactly "The end of the long book.".
		fz.readEntryBytes(0, big.length - 25, part, 0, 25);
		assertEquals("The end of the long book.", new String(part, StandardCharsets.US_ASCII));
		// The next read goes back to the start: offset 5 skips "Line ", so ten bytes give "0 of a
		// lon", and a later read may lie before an earlier one.
		fz.readEntryBytes(0, 5, part, 0, 10);
		assertEquals("0 of a lon", new String(part, 0, 10, StandardCharsets.US_ASCII));
	}

	@Test
	public void readsGzWithAllHeaderFields() throws Exception {
		byte[] data = "Gzip text with a full header.".getBytes(StandardCharsets.US_ASCII);
		// flags 0x1f: text, header CRC, an extra field (4 bytes: the empty sub-field AB), the name and a comment
		byte[] fields = "\4\0AB\0\0inner.txt\0a comment\0\0\0".getBytes(StandardCharsets.ISO_8859_1);
		// The two zero bytes after the comment's terminator fill the header CRC slot; all fields
		// must be passed over in flag order to reach the deflated data.
		AlFormats f = open(gz(tmp.getRoot(), "book.gz", 0x1f, fields, data).getPath());
		assertEquals("Gzip text with a full header.", text(f));
		// getLastName01(true) gives the name kept in the gzip header, not the file name book.gz.
		assertEquals("inner.txt", f.getLastName01(true));
	}

	/** Two gzip members one after the other, as gzip appends them: the first member's text, no hang. */
	@Test
	public void readsAGzOfTwoMembers() throws Exception {
		byte[] one = Files.readAllBytes(gz(tmp.getRoot(), "one.gz", "one.txt", "First member.".getBytes(StandardCharsets.US_ASCII)).toPath());
		byte[] two = Files.readAllBytes(gz(tmp.getRoot(), "two.gz", "two.txt", "The second member is the longer one.".getBytes(StandardCharsets.US_ASCII)).toPath());
		// Appending the second file's bytes after the first gives one file of two complete gzip
		// members; only the start of the text is checked.
		byte[] both = Arrays.copyOf(one, one.length + two.length);
		System.arraycopy(two, 0, both, one.length, two.length);
		assertTrue(text(open(write(tmp.getRoot(), "both.gz", both).getPath())).startsWith("First member."));
	}

	@Test
	public void splitsArchiveNamesAndChoosesTheReader() throws Exception {
		byte[] fb2 = Files.readAllBytes(new File(RES + "sample.fb2").toPath());
		File inner = zip(tmp.getRoot(), "inner.zip", "deep.html", "<html><body><p>Deep page.</p></body></html>");
		File z = zip(tmp.getRoot(), "z.zip", "a.txt", "First text.", "dir/b.fb2", fb2, "c.rtf", "{\\rtf1 Rich.}",
				"inner.zip", Files.readAllBytes(inner.toPath()));
		// The .fb2 entry gets a UFB2, and getFullName keeps the archive path together with the
		// entry.
		assertTrue(open(z + ":/dir/b.fb2") instanceof UFB2);
		assertEquals(z + ":/dir/b.fb2", AlApp.ourInstance.getBookFormat().getFullName());
		// The slash after the colon may be left out.
		assertTrue(open(z + ":dir/b.fb2") instanceof UFB2);
		// Without an entry name the archive alone opens a.txt, its first entry, as UTest.
		AlFormats f = open(z.getPath());
		assertTrue(f instanceof UTest);
		assertEquals("First text.", text(f));
		// Parts nest: inner.zip is read out of z.zip and deep.html out of inner.zip, and the full
		// name keeps both steps.
		f = open(z + ":/inner.zip:/deep.html");
		assertTrue(f instanceof UHTML);
		assertEquals("Deep page.", text(f));
		assertEquals(z + ":/inner.zip:/deep.html", f.getFullName());

		// no reader for these: the book is not opened
		assertNull(open(z + ":/c.rtf"));
		// After the failed open, isBookOpened on the shared instance must not report 2.
		assertNotEquals(2, AlApp.ourInstance.isBookOpened());
		assertNull(open(write(tmp.getRoot(), "w.doc", "Word text.").getPath()));
		assertNull(open(write(tmp.getRoot(), "w.docx", "Word text.").getPath()));

		// by the content where the name says nothing
		assertTrue(open(write(tmp.getRoot(), "book.dat", fb2).getPath()) instanceof UFB2);
		// HTML markup in a .txt file gets the HTML reader, so the content wins over the extension.
		assertTrue(open(write(tmp.getRoot(), "page.txt", "<html><body><p>Page.</p></body></html>").getPath()) instanceof UHTML);
	}

	@Test
	public void decompressesPalmDocHuffCdicAndLzx() throws Exception {
		// Each book is checked at both ends, so decoding has to run through to its last record.
		String t = text(open(RES + "test.pdb"));
		assertTrue(t, t.startsWith("Test PalmDoc Book\nIt was a bright cold day in April") && t.endsWith("\nLine 99 of the plain text: the river, the stone, the light.\nThe end of the PalmDoc book."));
		assertEquals(100, t.split("of the plain text: the river, the stone, the light.\n").length - 1);
		for (String book : new String[] {"test.mobi", "test-huff.prc"}) {
			t = text(open(RES + book));
			assertTrue(book + ": " + t, t.startsWith("Chapter One\nIt was a bright cold day in April, and the clocks of the test book were striking thirteen.\nThe quick brown fox jumps over the lazy dog, café crème.\n")
					&& t.endsWith("\nLine 119 of the second chapter: the river, the stone, the light.\nThe end of the test book."));
			assertEquals(book, 120, t.split("of the second chapter: the river, the stone, the light.\n").length - 1);
		}
		// From the CHM only a passage of the second chapter is checked.
		t = text(open(RES + "test.chm"));
		assertTrue(t, t.contains("\nChapter Two\nSecond chapter text: a compressed section decoded by the LZX reader.\nPack my box with five dozen liquor jugs.\n"));
	}
}
