package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reading screen's page: laid out, drawn, hyphenated, turned forward and back, in one or two columns. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutPageTest {
	// a 24x16 red PNG
	static final String IMG = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAQCAIAAACDRijCAAAAGklEQVR42mM4ISdHFcQwatCoQaMGjRpEGQIA57aGEIIOLo4AAAAASUVORK5CYII=";
	static final String LONG_EN = "internationalization characteristically incomprehensibilities internationalization characteristically";
	static final String LONG_RU = "достопримечательность переосвидетельствование достопримечательность переосвидетельствование";

	/** Writes an FB2 book with these bodies. */
	static String fb2(String bodies) throws Exception {
		File f = File.createTempFile("layout", ".fb2");
		f.deleteOnExit();
		String s = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\""
				+ " xmlns:l=\"http://www.w3.org/1999/xlink\"><description><title-info><author><last-name>Test</last-name></author>"
				+ "<book-title>Layout</book-title><lang>en</lang></title-info></description>" + bodies + "</FictionBook>";
		FileOutputStream o = new FileOutputStream(f);
		o.write(s.getBytes("UTF-8"));
		o.close();
		return f.getPath();
	}

	/** A book with this body, a note n1 and a picture i.png. */
	static String book(String body) throws Exception {
		return fb2("<body>" + body + "</body><body name=\"notes\"><section id=\"n1\"><title><p>1</p></title>"
				+ "<p>The note text at the foot.</p></section></body><binary id=\"i.png\" content-type=\"image/png\">" + IMG + "</binary>");
	}

	/** About 25 pages in 5 chapters. */
	static String longText() {
		String[] w = {"keeper", "lamp", "tower", "sea", "storm", "glass", "morning", "harbour", "light", "rocks"};
		StringBuilder b = new StringBuilder("<section><title><p>Part 0</p></title>");
		for (int p = 0; p < 120; p++) {
			b.append("<p>");
			for (int k = 0; k < 8 + (p * 7) % 30; k++)
				b.append(w[(p * 3 + k * 7) % w.length]).append(k % 9 == 8 ? ". " : " ");
			b.append("end ").append(p).append(".</p>");
			if (p % 25 == 24)
				b.append("</section><section><title><p>Part ").append(p + 1).append("</p></title>");
		}
		return b.append("</section>").toString();
	}

	static String longBook() throws Exception {
		return book(longText());
	}

	static final int[] SETTINGS = {2131624653, 2131624656};
	int[] before;

	@Before
	public void save() {
		before = saved(SETTINGS);
	}

	@After
	public void putBack() {
		restore(SETTINGS, before);
		ProfileManager.setTwoPage(false);
	}

	static calcVisual cv() {
		return AlApp.main_calc;
	}

	/** The text lines (or the note lines) of a column. */
	static List<String> lines(calcVisual.OnePage p, boolean notes) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < p.countItems; i++)
			if (p.items.get(i).isNote == notes)
				r.add(new String(p.items.get(i).text, 0, p.items.get(i).count));
		return r;
	}

	/** Changes a setting as the options screen does: the reader pauses, the value is stored, it resumes and lays out again. */
	static void setting(AlReader3Activity a, int key, int value) throws Exception {
		a.onPause();
		PrefManager.setInt(key, value);
		PrefManager.write_all();
		a.onResume();
		ReaderStart.step(a, "cmd:100");
	}

	/** The values of these settings. */
	static int[] saved(int[] keys) {
		int[] v = new int[keys.length];
		for (int i = 0; i < keys.length; i++)
			v[i] = PrefManager.getInt(keys[i]);
		return v;
	}

	/** Settings stay in PrefManager for the whole process: a test puts back those it changed. */
	static void restore(int[] keys, int[] values) {
		for (int i = 0; i < keys.length; i++)
			PrefManager.setInt(keys[i], values[i]);
		PrefManager.write_all();
		PrefManager.read_all();
	}

	/** Draws the page view n times, ms apart, as the screen would. */
	static Bitmap frames(AlReader3Activity a, int n, int ms) {
		Bitmap b = Bitmap.createBitmap(a.view.getWidth(), a.view.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			b.eraseColor(0);
			a.view.draw(new Canvas(b));
		}
		return b;
	}

	/** The leftmost and rightmost inked column between left and right in the rows top..bottom, or -1. */
	static int[] ink(Bitmap b, int top, int bottom, int left, int right) {
		int[] r = {-1, -1};
		for (int y = Math.max(0, top); y < Math.min(bottom, b.getHeight()); y++)
			for (int x = left; x < right; x++)
				if ((b.getPixel(x, y) >>> 24) > 0x80) {
					if (r[0] == -1 || x < r[0])
						r[0] = x;
					r[1] = Math.max(r[1], x);
				}
		return r;
	}

	@Test
	public void pageIsLaidOutAndDrawn() throws Exception {
		AlReader3Activity a = ReaderStart.start(book("<title><p>Centred Title</p></title><section><p>The first paragraph has a note<a l:href=\"#n1\" type=\"note\">[1]</a>"
				+ " and the lines of it are justified from the left margin to the right one, but its last line is not.</p>"
				+ "<p><image l:href=\"#i.png\"/></p><p>A second paragraph.</p></section>"));
		calcVisual.OnePage p = cv().firstPage;
		Bitmap b = cv().btm[cv().btm_active];
		int[] y = new int[p.countItems];
		cv().getCoordinates4Wave2(y, 0);
		int left = cv().getMarginLeft(), right = cv().getW() - cv().getMarginRight(true);
		// the ink of each text line, left of the bookmark corner
		List<calcVisual.OneItem> it = new ArrayList<>();
		List<int[]> box = new ArrayList<>();
		for (int i = 0; i < p.countItems; i++)
			if (!p.items.get(i).isNote) {
				calcVisual.OneItem t = p.items.get(i);
				box.add(ink(b, y[it.size()] - t.height - t.base_line_up - t.base_line_down, y[it.size()], 0, right));
				it.add(t);
			}
		// the title is centred, the paragraph's first line indented, its other lines but the last justified
		assertEquals("Centred Title", lines(p, false).get(0));
		assertTrue(Math.abs(2 * it.get(0).isLeft + it.get(0).textWidth - (right - left)) <= 4);
		assertTrue(box.get(1)[0] - box.get(2)[0] >= 10);
		for (int i = 2; i < 4; i++)
			assertTrue(box.get(i)[0] - left <= 2 && right - 1 - box.get(i)[1] <= 3);
		assertTrue(it.get(4).isEnd && right - 1 - box.get(4)[1] > 20);
		// the book's picture is drawn whole, red, in the middle of its line
		assertEquals(1, it.get(5).cntImage);
		assertTrue(Math.abs((box.get(5)[0] - left) - (right - 1 - box.get(5)[1])) <= 4);
		int red = 0;
		for (int x = box.get(5)[0]; x <= box.get(5)[1]; x++)
			for (int r = y[5] - 40; r < y[5]; r++)
				red += (b.getPixel(x, r) >> 16 & 0xff) > 150 && (b.getPixel(x, r) >> 8 & 0xff) < 80 ? 1 : 0;
		assertEquals(24 * 16, red);
		// the note stands at the page's foot
		assertEquals(1, lines(p, true).size());
		assertTrue(lines(p, true).get(0).matches("1\\W+The note text at the foot\\."));
		assertTrue(y[p.countItems - 1] > b.getHeight() * 3 / 4);
		// with the setting off, the notes stay in their own section
		setting(a, 2131624656, PrefManager.getInt(2131624656) & ~0x400000);
		assertTrue(lines(cv().firstPage, true).isEmpty());
		assertTrue(lines(cv().firstPage, false).toString().contains("A second paragraph."));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public void twoPagesInLandscape() throws Exception {
		AlReader3Activity a = ReaderStart.start(longBook());
		ReaderStart.step(a, "cmd:89");
		calcVisual.OnePage l = cv().firstPage, r = cv().rightPage;
		assertTrue(r.countItems > 3);
		assertEquals(l.end_position0, r.start_position0);
		assertEquals(r.end_position0, cv().getEndPoint());
		// each column is drawn in its half
		int half = cv().getW() / 2;
		assertTrue(ink(cv().btm[cv().btm_active], 0, cv().getH(), 0, half)[0] != -1);
		assertTrue(ink(cv().btm[cv().btm_active], 60, cv().getH(), half, cv().getW())[0] > half + 5);
		int start = cv().getStartPoint(), end = cv().getEndPoint();
		ReaderStart.step(a, "cmd:17");
		assertEquals(end, cv().getStartPoint());
		ReaderStart.step(a, "cmd:19");
		assertEquals(start, cv().getStartPoint());
		// one column again: the line runs over the whole width
		ReaderStart.step(a, "cmd:88");
		assertEquals(cv().firstPage.end_position0, cv().getEndPoint());
		assertTrue(cv().firstPage.items.get(2).allWidth > half);
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public void twoPagesHeaderShowsEachColumnsTextOverItsHalf() throws Exception {
		AlReader3Activity a = ReaderStart.start(longBook());
		ReaderStart.keepSettings(true);
		try {
			// the header shown, in a window and in full screen
			a.onPause();
			PrefManager.setBool(R.string.pref_HeaderOnlyScreenF, true);
			PrefManager.setBool(R.string.pref_HeaderFullScreenF, true);
			PrefManager.write_all();
			a.onResume();
			ReaderStart.step(a, "cmd:89");
			MyTextView header = a.vis_headerT;
			assertEquals("[1/4] Part 0\uffff[1/4] Part 0", header.getText().toString());
			Bitmap b = Bitmap.createBitmap(header.getWidth(), header.getHeight(), Bitmap.Config.ARGB_8888);
			header.draw(new Canvas(b));
			// the same text in each half: the same ink, half the width apart
			int half = (header.getWidth() - header.getCompoundPaddingLeft() - header.getCompoundPaddingRight()) / 2;
			int[] left = ink(b, 0, b.getHeight(), 0, header.getCompoundPaddingLeft() + half);
			int[] right = ink(b, 0, b.getHeight(), header.getCompoundPaddingLeft() + half, b.getWidth());
			assertTrue(left[0] != -1);
			assertEquals(half, right[0] - left[0], 1);
			assertEquals(half, right[1] - left[1], 1);
		} finally {
			ReaderStart.keepSettings(false);
		}
	}

	/** The lines of the page ending in an added hyphen, by alphabet: [Latin, Cyrillic]. */
	static int[] hyphenated(List<String> lines) {
		int[] n = new int[2];
		for (int i = 0; i < lines.size() - 1; i++) {
			String l = lines.get(i);
			if (l.endsWith("-")) {
				// the break is one of AlHyph's points of the word
				String head = l.substring(l.lastIndexOf(' ') + 1, l.length() - 1);
				String tail = lines.get(i + 1).split(" ")[0];
				calcVisual.OneWord w = new calcVisual.OneWord();
				w.count = (head + tail).length();
				(head + tail).getChars(0, w.count, w.text, 0);
				com.obrovex.util.AlHyph.getHyph(w);
				assertEquals(head + "-" + tail, '-', w.hyph[head.length()]);
				n[head.charAt(0) < 0x400 ? 0 : 1]++;
			}
		}
		return n;
	}

	@Test
	public void hyphenationSetting() throws Exception {
		AlReader3Activity a = ReaderStart.start(book("<section><p>" + LONG_EN + "</p><p>" + LONG_RU + "</p></section>"));
		int[] both = hyphenated(lines(cv().firstPage, false));
		assertTrue(both[0] > 0 && both[1] > 0);
		int[][] expect = {{0, 0}, {0, 1}, {1, 0}};
		int[] lang = {0, 2, 3};
		for (int i = 0; i < 3; i++) {
			setting(a, 2131624653, lang[i]);
			int[] n = hyphenated(lines(cv().firstPage, false));
			assertEquals(expect[i][0], Math.min(n[0], 1));
			assertEquals(expect[i][1], Math.min(n[1], 1));
		}
	}

	@Test
	public void pageStartsForwardAndBack() throws Exception {
		AlReader3Activity a = ReaderStart.start(longBook());
		List<Integer> starts = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			starts.add(cv().getStartPoint());
			int end = cv().getEndPoint();
			ReaderStart.step(a, "cmd:17");
			assertEquals(end, cv().getStartPoint());
		}
		// back over the pages read: the same page starts
		for (int i = 11; i >= 0; i--) {
			ReaderStart.step(a, "cmd:19");
			assertEquals((int) starts.get(i), cv().getStartPoint());
		}
		// ten pages at once land where ten single turns did, and come back
		ReaderStart.step(a, "cmd:24");
		assertEquals((int) starts.get(10), cv().getStartPoint());
		ReaderStart.step(a, "cmd:25");
		assertEquals(0, cv().getStartPoint());
		// a new layout forgets the page starts: each page laid out backward ends where the next began
		// (or at most a line before, where no start fits exactly), and ten pages back at once land
		// where ten single turns do
		ReaderStart.step(a, "cmd:24");
		ReaderStart.step(a, "cmd:24");
		int far = cv().getStartPoint(), start = far;
		ReaderStart.step(a, "cmd:100");
		for (int i = 0; i < 10; i++) {
			ReaderStart.step(a, "cmd:19");
			assertTrue(start - cv().getEndPoint() >= 0 && start - cv().getEndPoint() < 40);
			start = cv().getStartPoint();
		}
		a.view.setRecalc(6, far, 0);
		ReaderStart.step(a, "cmd:100");
		ReaderStart.step(a, "cmd:25");
		assertEquals(start, cv().getStartPoint());
	}

	@Test
	public void goingToTheEndShowsAFullLastPage() throws Exception {
		// the last page reaches the end and starts as early as a page can
		AlReader3Activity a = ReaderStart.start(fb2("<body>" + longText() + "</body>"));
		ReaderStart.step(a, "cmd:10");
		assertEquals(AlApp.main_book.book_size, cv().getEndPoint());
		int last = lines(cv().firstPage, false).size(), start = cv().getStartPoint();
		ReaderStart.step(a, "cmd:19");
		assertTrue(start - cv().getEndPoint() >= 0 && start - cv().getEndPoint() < 40);
		assertTrue(last + " lines", last >= lines(cv().firstPage, false).size() - 2);
		// or at the start of the book's last section: the notes
		a = ReaderStart.start(longBook());
		ReaderStart.step(a, "cmd:10");
		assertEquals("[1, The note text at the foot.]", lines(cv().firstPage, false).toString());
	}
}
