package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page-turn animation and the gamma of the page. The reading screen starts the turn only off
 * e-ink (PrefManager.isEink0 is true in this build), so the turn is driven here as AlView.onDraw
 * drives it: start, then one process per frame with the old and the new page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutAnimateTest {
	static final int W = 100, H = 40, TOP = 10;

	/** A page whose pixel in column x holds x in the red (old) or blue (new) channel. */
	static Bitmap page(boolean old) {
		int[] c = new int[W * H];
		for (int i = 0; i < c.length; i++)
			c[i] = 0xff000000 | (old ? (i % W) << 16 : i % W);
		return Bitmap.createBitmap(c, W, H, Bitmap.Config.ARGB_8888);
	}

	/** What one frame shows in column x below the header: "o" or "n" and the page's column. */
	static String at(Bitmap f, int x) {
		int p = f.getPixel(x, TOP + 5);
		return ((p >> 16 & 0xff) != 0 ? "o" + (p >> 16 & 0xff) : "") + ((p & 0xff) != 0 ? "n" + (p & 0xff) : "");
	}

	@Test
	public void pageTurnOfEachKindMovesThePagesAndEndsOnTheNewOne() {
		int[] animator = {2131624649}, before = LayoutPageTest.saved(animator);
		Bitmap old = page(true), cur = page(false);
		// columns 20 and 70 halfway through a turn to the next page, then to the previous page
		String[][] expect = {
				{"o20", "n20", "n70", "o70"},	// cover: the new page comes in over the old one
				{"o70", "n70", "n20", "o20"},	// uncover: the old page goes away from over the new one
				{"o70", "n20", "n70", "o20"},	// shift: both move
		};
		for (int kind = 0; kind < 4; kind++) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putInt("pref_animator", kind << 8 | 2).commit();
			PrefManager.read_all();
			for (int dir = 0; dir < 2; dir++) {
				CustomAnimate.start(10, W, H, dir == 0 ? 0x1000000 : 0x2000000, TOP, null);
				assertEquals(dir == 0 ? 0x1000000 : 0x2000000, CustomAnimate.isWorkList);
				// 10 px a frame: 110 ms in all
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(55));
				Bitmap f = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
				assertEquals(1, CustomAnimate.process(new Canvas(f), old, cur));
				// the header rows show the new page at once
				assertEquals(0xff000000 | 70, f.getPixel(70, TOP - 5));
				if (kind < 3) {
					assertEquals(expect[kind][dir * 2], at(f, 20));
					assertEquals(expect[kind][dir * 2 + 1], at(f, 70));
				} else
					assertTrue(at(f, 20), at(f, 20).matches("o\\d+n\\d+"));	// fade: both show
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
				assertEquals(-1, CustomAnimate.process(new Canvas(f), old, cur));
				assertEquals(0, CustomAnimate.isWorkList);
			}
		}
		LayoutPageTest.restore(animator, before);
	}

	@Test
	public void gammaTableBendsTheInkAndLeavesTheClearGround() {
		int[] row = {0x00000000, 0x00ffffff, 0x80000000, 0x80804020, 0xff000000, 0x40000000};
		int[] r = row.clone();
		Gamma.resetCnt();
		Gamma.gammaShell0(r, 100);
		assertArrayEquals(row, r);
		// 200: each channel c becomes 255 * sqrt(c / 255); clear pixels stay clear
		Gamma.gammaShell0(r, 200);
		assertArrayEquals(new int[] {0, 0x00ffffff, 0xb5000000, 0xb5b5805a, 0xff000000, 0x80000000}, r);
		assertEquals(row.length, Gamma.getCnt());
		assertEquals(3, Gamma.getCn1());
		// 50 squares them; the table follows the gamma asked for each time
		r = row.clone();
		Gamma.gammaShell0(r, 50);
		assertEquals(0x40000000, r[2]);
		r = row.clone();
		Gamma.gammaShell0(r, 200);
		assertEquals(0xb5000000, r[2]);
		// over the settings' range the curve keeps the order of the alpha values
		for (int g = 50; g <= 200; g += 10) {
			int[] a = new int[256];
			for (int i = 0; i < 256; i++)
				a[i] = i << 24;
			Gamma.gammaShell0(a, g);
			assertTrue(a[255] == 0xff000000 && a[0] == 0);
			for (int i = 1; i < 256; i++)
				assertTrue((a[i] >>> 24) >= (a[i - 1] >>> 24));
		}
	}
}
