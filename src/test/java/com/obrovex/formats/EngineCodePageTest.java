package com.obrovex.formats;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static com.obrovex.formats.EngineFormatsTest.open;
import static com.obrovex.formats.EngineFormatsTest.text;
import static com.obrovex.formats.EngineFormatsTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The code pages: their tables and names, and how each reader finds out the code page of a book. */
@RunWith(RobolectricTestRunner.class)
public class EngineCodePageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tablesAndConversions() {
		assertEquals('А', AlCodeConvert.getCP(1251)[0xc0 - 0x80]);
		assertEquals('А', AlCodeConvert.getCP(866)[0]);
		assertEquals('А', AlCodeConvert.getCP(20866)[0xe1 - 0x80]);
		assertEquals('€', AlCodeConvert.getCP(-1)[0]);
		assertEquals('€', AlCodeConvert.getCP(932)[0]);
		assertEquals('あ', AlCodeConvert.get932Char((char) 0x82, (char) 0xa0));
		assertEquals('你', AlCodeConvert.get936Char((char) 0xc4, (char) 0xe3));
		assertEquals('한', AlCodeConvert.get949Char((char) 0xc7, (char) 0xd1));
		assertEquals('中', AlCodeConvert.get950Char((char) 0xa4, (char) 0xa4));
		assertEquals(0, AlCodeConvert.get932Char((char) 0x41, (char) 0x41));

		char[] s = "aé中\ud83d\ude00\u0000".toCharArray();
		byte[] utf8 = new byte[11];
		assertEquals(11, AlCodeConvert.wide2utf8(s, s.length, utf8));
		assertArrayEquals("aé中\ud83d\ude00\u0000".getBytes(StandardCharsets.UTF_8), utf8);
		assertEquals(10, AlCodeConvert.char2utf8_test(s, s.length));

		StringBuilder sb = new StringBuilder();
		AlCodeConvert.string2Wide("\u00cf\u00f0\u00e8", sb, 1251);
		assertEquals("При", sb.toString());
		assertEquals("Über.fb2", AlCodeConvert.getZIPFileNameCP("\u00c3\u009cber.fb2", true));
		assertEquals("Привет.txt", AlCodeConvert.getZIPFileNameCP("\u008f\u00e0\u00a8\u00a2\u00a5\u00e2.txt", false));

		assertEquals(1251, AlSymbols.getTestCodePage("windows-1251", "HTML"));
		assertEquals(20866, AlSymbols.getTestCodePage("KOI8-R", "TXT"));
		assertEquals(932, AlSymbols.getTestCodePage("SHIFT_JIS", "HTML"));
		assertEquals(-1, AlSymbols.getTestCodePage("SHIFT_JIS", "TXT"));
		assertEquals(-1, AlSymbols.getTestCodePage("HZ-GB-2312", "HTML"));
	}

	@Test
	public void choicesMapToTheirCodePagesAndBack() {
		String[] names = {"Auto", "UTF-8", "UTF-16 LE", "UTF-16 BE", "1250", "1251", "1252", "1253", "1254", "1255",
				"1256", "1257", "1258", "866", "KOI8-R", "KOI8-U", "ISO-8859-1", "ISO-8859-2", "ISO-8859-5", "Mac Cyrillic",
				"932", "936", "949", "950"};
		int[] cps = {-1, 65001, 1200, 1201, 1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258, 866, 20866, 21866,
				28591, 28592, 28595, 10007, 932, 936, 949, 950};
		assertEquals(names.length, AlSymbols.changeCP.length);
		for (int i = 0; i < names.length; i++) {
			assertTrue(AlSymbols.changeCP[i].toString(), AlSymbols.changeCP[i].toString().startsWith(names[i]));
			assertEquals(cps[i], AlSymbols.getCPByActive(i));
			assertEquals(i, AlSymbols.getActiveByCP(cps[i]));
		}
		assertEquals(-1, AlSymbols.getCPByActive(names.length));
		assertEquals(-1, AlSymbols.getActiveByCP(437));
	}

	/** Each reader finds the code page from the byte order mark, the UTF-8 bytes or the book's own declaration. */
	@Test
	public void readersFindTheCodePage() throws Exception {
		File d = tmp.getRoot();
		String ru = "Съешь же ещё этих мягких французских булок.";
		// (UTF-8, UTF-16 LE and the default code page: the text books that EngineFormatsTest opens)
		assertEquals(ru, text(open(write(d, "b.txt", ("\ufeff" + ru).getBytes(StandardCharsets.UTF_16BE)).getPath())));

		assertEquals(ru, text(open(write(d, "f.html", ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"></head><body><p>" + ru + "</p></body></html>").getBytes("windows-1251")).getPath())));
		assertEquals(ru, text(open(write(d, "g.html", ("<html><head><meta charset=\"koi8-r\"></head><body><p>" + ru + "</p></body></html>").getBytes("KOI8-R")).getPath())));
		String jp = "日本語のテキスト、ｶﾀｶﾅ。";
		assertEquals(jp, text(open(write(d, "h.html", ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=shift_jis\"></head><body><p>" + jp + "</p></body></html>").getBytes("Shift_JIS")).getPath())));
		String zh = "简体中文的文字";
		assertEquals(zh, text(open(write(d, "i.html", ("<html><head><meta charset=\"gb2312\"></head><body><p>" + zh + "</p></body></html>").getBytes("GBK")).getPath())));
		assertEquals(ru, text(open(write(d, "j.html", ("<html ><body><p>" + ru + "</p></body></html>").getBytes(StandardCharsets.UTF_16LE)).getPath())));
		assertEquals(ru, text(open(write(d, "k.fb2", ("<?xml version=\"1.0\" encoding=\"windows-1251\"?><FictionBook><body><section><p>" + ru + "</p></section></body></FictionBook>").getBytes("windows-1251")).getPath())));
	}
}
