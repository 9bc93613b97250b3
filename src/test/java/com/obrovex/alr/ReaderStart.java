package com.obrovex.alr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on this machine: does the host's part and no more. It starts AlApp and
 * AlReader3Activity through Robolectric, with a VIEW file:// intent when a book is given, lets the
 * program's tasks finish, delivers the keys, taps or menu commands it is given, saves a PNG of the
 * screen and prints what the screen shows. Run by the README's start command:
 *   mvn -q test -Dtest=ReaderStart -Dbook=FILE -Dsteps=key:PAGE_DOWN,tap:X:Y,cmd:N -Dpng=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStart {

	@Test
	public void run() throws Exception {
		AlReader3Activity a = start(System.getProperty("book"));
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(",")) {
			if (step.length() > 0)
				step(a, step);
		}
		String png = System.getProperty("png", "target/screen.png");
		screenshot(a, new File(png));
		System.out.println("== screen saved in " + png);
		System.out.println(shows(a));
	}

	/** Starts the program, with a VIEW intent for the book when one is given, and waits for its tasks. */
	public static AlReader3Activity start(String book) {
		// a new process: the key debounce's last time must not come from an earlier test's clock
		try {
			java.lang.reflect.Field f = AlReader3Activity.class.getDeclaredField("lastkeyevent");
			f.setAccessible(true);
			f.setLong(null, 0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Intent i = new Intent(Intent.ACTION_MAIN);
		if (book != null && book.length() > 0)
			i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book).getAbsoluteFile()));
		ActivityController<AlReader3Activity> c = Robolectric.buildActivity(AlReader3Activity.class, i);
		c.setup();
		settle(c.get());
		return c.get();
	}

	/** Runs the main looper until the activity's task manager has no task left. */
	public static void settle(AlReader3Activity a) {
		long end = System.currentTimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 10 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			quiet = a.taskManager != null && a.taskManager.isWorking() ? 0 : quiet + 1;
		}
	}

	/** One step: key:NAME (a KeyEvent.KEYCODE_ name), tap:X:Y (pixels of the page view) or cmd:N (a command). */
	public static void step(AlReader3Activity a, String step) throws Exception {
		String[] p = step.split(":");
		if (p[0].equals("key")) {
			int code = KeyEvent.class.getField("KEYCODE_" + p[1]).getInt(null);
			long t = SystemClock.uptimeMillis();
			a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
			a.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0));
		} else if (p[0].equals("tap")) {
			float x = Float.parseFloat(p[1]), y = Float.parseFloat(p[2]);
			long t = SystemClock.uptimeMillis();
			a.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			a.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		} else if (p[0].equals("cmd")) {
			a.onCustomCommand(Integer.parseInt(p[1]), 0);
		}
		settle(a);
	}

	/** What the screen shows: the texts of the visible text views (status line...) and the page's text. */
	public static String shows(AlReader3Activity a) {
		StringBuilder s = new StringBuilder("== status:");
		texts(a.getWindow().getDecorView(), s);
		s.append("\n== page:\n").append(AlApp.ourInstance.getWorkText(new AlLinkPressed()));
		return s.toString();
	}

	private static void texts(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			s.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), s);
	}

	public static void screenshot(AlReader3Activity a, File png) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		png.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		try {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
