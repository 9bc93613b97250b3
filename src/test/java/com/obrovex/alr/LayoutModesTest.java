package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

import static com.obrovex.alr.LayoutPageTest.cv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Autoscroll, text-to-speech and the status line of the reading screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutModesTest {

	static final int[] SETTINGS = {R.string.key_multiturn_middle, R.string.pref_pan_center_down};
	int[] before;

	@Before
	public void save() {
		before = LayoutPageTest.saved(SETTINGS);
	}

	@After
	public void putBack() {
		LayoutPageTest.restore(SETTINGS, before);
	}

	static boolean keepsAwake(AlReader3Activity a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	static int speed() {
		return PrefManager.getInt(R.string.key_multiturn_middle);
	}

	/** Sets the autoscroll setting and starts it (command 54): it turns a page at once. Gives the page it shows. */
	static int autoscroll(AlReader3Activity a, int setting) throws Exception {
		PrefManager.setInt(R.string.key_multiturn_middle, setting);
		int start = cv().getStartPoint();
		ReaderStart.step(a, "cmd:54");
		assertEquals(3, AlApp.getScreenMode());
		assertTrue(keepsAwake(a));
		assertTrue(cv().getStartPoint() > start);
		return cv().getStartPoint();
	}

	@Test
	public void autoscrollOfEachTypeTurnsPagesUntilStopped() throws Exception {
		AlReader3Activity a = ReaderStart.start(LayoutPageTest.longBook());
		for (int type = 0; type < 4; type++) {
			// a page in two seconds
			int first = autoscroll(a, type << 24 | 2000);
			assertEquals(type, CustomAnimate.getTypeAS());
			LayoutPageTest.frames(a, 150, 40);
			assertTrue(cv().getStartPoint() > first);
			// cmd 54 or Back stops it; the page stays
			int at = cv().getStartPoint();
			ReaderStart.step(a, type < 2 ? "cmd:54" : "key:BACK");
			assertEquals(0, AlApp.getScreenMode());
			assertFalse(CustomAnimate.isWorkAS);
			assertFalse(keepsAwake(a));
			LayoutPageTest.frames(a, 10, 40);
			assertEquals(at, cv().getStartPoint());
		}
	}

	@Test
	public void autoscrollPausesKeepsItsPageTimeInBoundsAndStopsAtTheEnd() throws Exception {
		AlReader3Activity a = ReaderStart.start(LayoutPageTest.longBook());
		autoscroll(a, 2000);
		// cmd 7 pauses and resumes
		ReaderStart.step(a, "cmd:7");
		int paused = cv().getStartPoint();
		LayoutPageTest.frames(a, 150, 40);
		assertEquals(paused, cv().getStartPoint());
		ReaderStart.step(a, "cmd:7");
		LayoutPageTest.frames(a, 150, 40);
		assertTrue(cv().getStartPoint() > paused);
		// 17 and 19 change the page time in the setting, within its bounds, keeping the type
		ReaderStart.step(a, "cmd:17");
		assertEquals(1800, speed());
		ReaderStart.step(a, "cmd:19");
		assertEquals(2001, speed());
		PrefManager.setInt(R.string.key_multiturn_middle, 7 << 24 | 1000);
		ReaderStart.step(a, "cmd:17");
		assertEquals(7 << 24 | 1000, speed());
		PrefManager.setInt(R.string.key_multiturn_middle, 600000);
		ReaderStart.step(a, "cmd:19");
		assertEquals(600000, speed());
		ReaderStart.step(a, "cmd:54");
		// at the book's end it stops by itself
		ReaderStart.step(a, "cmd:10");
		ReaderStart.step(a, "cmd:19");
		PrefManager.setInt(R.string.key_multiturn_middle, 1 << 24 | 2000);
		ReaderStart.step(a, "cmd:54");
		LayoutPageTest.frames(a, 150, 40);
		assertEquals(0, AlApp.getScreenMode());
		assertFalse(CustomAnimate.isWorkAS);
		assertEquals(AlApp.main_book.book_size, cv().getEndPoint());
	}

	/** The tops of the inked bands of rows between top and bottom. */
	static List<Integer> bandTops(Bitmap b, int top, int bottom) {
		List<Integer> r = new ArrayList<>();
		boolean in = false;
		for (int y = top; y < bottom; y++) {
			boolean ink = false;
			for (int x = 0; x < b.getWidth() && !ink; x++)
				ink = (b.getPixel(x, y) >>> 24) > 0x80 && (b.getPixel(x, y) & 0xff) < 0x80;
			if (ink && !in)
				r.add(y);
			in = ink;
		}
		return r;
	}

	@Test
	public void smoothScrollJoinsThePagesAtTheLineSpacing() throws Exception {
		StringBuilder t = new StringBuilder("<section><p>");
		for (int i = 0; i < 400; i++)
			t.append("The tall lamp held the harbour light. ");
		AlReader3Activity a = ReaderStart.start(LayoutPageTest.book(t.append("</p></section>").toString()));
		PrefManager.setInt(R.string.key_multiturn_middle, 3 << 24 | 4000);
		ReaderStart.step(a, "cmd:54");
		// the second page scrolls in over the first one laid out for autoscroll
		int start = cv().getStartPoint();
		for (int i = 0; i < 200 && cv().getStartPoint() == start; i++)
			LayoutPageTest.frames(a, 1, 40);
		// halfway through it, the lines of both pages follow at one pitch
		Bitmap b = LayoutPageTest.frames(a, 50, 40);
		List<Integer> tops = bandTops(b, 40, cv().getH() - 40);
		assertTrue(tops.size() > 10);
		// (the first band may be cut by the top of the rows looked at)
		for (int i = 3; i < tops.size(); i++)
			assertEquals(tops.toString(), tops.get(2) - tops.get(1), tops.get(i) - tops.get(i - 1));
		ReaderStart.step(a, "cmd:54");
	}

	@Test
	public void speechReadsOnFromThePageAndBackStopsIt() throws Exception {
		AlReader3Activity a = ReaderStart.start("src/test/resources/books/sample.fb2");
		ReaderStart.step(a, "cmd:91");
		assertEquals(4, AlApp.getScreenMode());
		assertTrue(keepsAwake(a));
		TextToSpeech tts = TTSData.mTts;
		ShadowTextToSpeech engine = Shadow.extract(tts);
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// the engine ends the opening silence; each sentence spoken moves the page to the next one
		a.onUtteranceCompleted("END MESSAGE");
		assertEquals("[A keeper, a storm and a ship that needs the light.]", engine.getSpokenTextList().toString());
		for (int i = 0; i < 100 && engine.getSpokenTextList().size() < 5; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Every evening at six the keeper climbed the hundred and twelve steps of the tower and lit the lamp.",
				engine.getLastSpokenText());
		assertEquals(TTSData.currentPoint.speakStart, cv().getStartPoint());
		assertTrue(ReaderStart.shows(a).contains("\tEvery evening at six"));
		// Back stops it: no more speech, even from the sentence that was under way
		ReaderStart.step(a, "key:BACK");
		assertEquals(0, AlApp.getScreenMode());
		assertNull(TTSData.mTts);
		assertFalse(keepsAwake(a));
		int spoken = engine.getSpokenTextList().size();
		ReaderStart.settle(a);
		assertEquals(spoken, engine.getSpokenTextList().size());
	}

	@Test
	public void statusLineFollowsThePageAndItsTapRunsItsCommand() throws Exception {
		AlReader3Activity a = ReaderStart.start(LayoutPageTest.longBook());
		int size = AlApp.main_book.book_size;
		for (int k = 0; k < 9; k++)
			ReaderStart.step(a, "cmd:17");
		int pos = cv().getStartPoint();
		String s = ReaderStart.shows(a);
		assertTrue(s, s.contains(String.format("[%d/%d]", pos / a.getPageSize() + 1, size / a.getPageSize() + 1)));
		assertTrue(s, s.contains(String.format("[%.2f%%]", pos * 100f / size)));
		assertTrue(s, s.matches("(?s).*\\[\\d\\d:\\d\\d\\].*"));
		assertTrue(a.vis_headerT.getText().toString().endsWith("Part 25"));
		// the progress line is drawn read up to the position
		Bitmap b = Bitmap.createBitmap(a.vis_progress.getWidth(), a.vis_progress.getHeight(), Bitmap.Config.ARGB_8888);
		a.vis_progress.draw(new Canvas(b));
		int read = 0;
		while (read < b.getWidth() && (b.getPixel(read, b.getHeight() - 1) >>> 24) == 0xff)
			read++;
		assertEquals(b.getWidth() * pos / size, read, 1);
		// a tap on the status line runs the command set for it
		PrefManager.setInt(R.string.pref_pan_center_down, 17);
		long t = SystemClock.uptimeMillis();
		a.vis_status.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		a.vis_status.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 5, 0));
		ReaderStart.settle(a);
		assertTrue(cv().getStartPoint() > pos);
	}
}
