package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on this machine: does the host's part and no more. It starts AlApp and
 * AlReader3Activity through Robolectric, with a VIEW file:// intent when a book is given, lets the
 * program's tasks finish, delivers the keys, taps or menu commands it is given, saves a PNG of the
 * screen and prints what the screen shows. Run by the README's start command:
 *   mvn -q test -Dtest=ReaderStart -Dbook=FILE -Dsteps=key:PAGE_DOWN,tap:X:Y,cmd:N -Dpng=FILE
 * The tests take its static helpers: the start, the steps (with dialog buttons and list items), the
 * screens started for a result and their results handed back, and the settings kept per test.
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
		return open(book).get();
	}

	/** As start, keeping the controller that drives the activity's life (pause, new intent...). */
	public static ActivityController<AlReader3Activity> open(String book) {
		// a new process: the key debounce's last time must not come from an earlier test's clock
		try {
			Field f = AlReader3Activity.class.getDeclaredField("lastkeyevent");
			f.setAccessible(true);
			f.setLong(null, 0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		screens.clear();
		starts.clear();
		ActivityController<AlReader3Activity> c = Robolectric.buildActivity(AlReader3Activity.class, view(book));
		c.setup();
		settle(c.get());
		return c;
	}

	/** The intent that opens the book: VIEW file://, or MAIN with no book. */
	public static Intent view(String book) {
		if (book != null && book.length() > 0)
			return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book).getAbsoluteFile()));
		return new Intent(Intent.ACTION_MAIN);
	}

	/** Runs the main looper until the activity's task manager has no task left. */
	public static void settle(AlReader3Activity a) {
		settle(a.taskManager);
	}

	/** Runs the main looper until the task manager (of the reader or another screen) has no task left. */
	public static void settle(AsyncTaskManager m) {
		long end = System.currentTimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 10 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			quiet = m != null && m.isWorking() ? 0 : quiet + 1;
		}
	}

	/** Runs the main looper, letting background tasks end, until the condition holds (10 s at most); gives the condition. */
	public static boolean until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
			quiet = done.getAsBoolean() ? quiet + 1 : 0;
		}
		return done.getAsBoolean();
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
			tap(a, Float.parseFloat(p[1]), Float.parseFloat(p[2]), 50);
			return;
		} else if (p[0].equals("cmd")) {
			a.onCustomCommand(Integer.parseInt(p[1]), 0);
		}
		settle(a);
	}

	/** A press of the page view at x, y held for ms. */
	public static void tap(AlReader3Activity a, float x, float y, long ms) {
		long t = SystemClock.uptimeMillis();
		a.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		settle(a);
	}

	/** The dialog shown last; it shows. */
	public static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		return (AlertDialog) d;
	}

	/** The activity's managed dialog of this id; it shows. */
	public static AlertDialog dialog(AlReader3Activity a, int id) {
		Dialog d = shadowOf(a).getDialogById(id);
		assertNotNull("dialog " + id, d);
		assertTrue("dialog " + id, d.isShowing());
		return (AlertDialog) d;
	}

	/** Picks item n of the dialog's list. */
	public static void item(AlReader3Activity a, AlertDialog d, int n) {
		shadowOf(d).clickOnItem(n);
		settle(a);
	}

	/** Presses the dialog's OK. */
	public static void ok(AlReader3Activity a, AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(a);
	}

	/** What the screen shows: the texts of the visible text views (status line...) and the page's text. */
	public static String shows(AlReader3Activity a) {
		StringBuilder s = new StringBuilder("== status:");
		texts(a.getWindow().getDecorView(), s);
		s.append("\n== page:\n").append(page());
		return s.toString();
	}

	/** The page's text. */
	public static String page() {
		return AlApp.ourInstance.getWorkText(new AlLinkPressed());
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

	/** The screens started for a result and not yet returned, the last one on top. */
	private static final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	private static final ArrayDeque<ShadowActivity.IntentForResult> starts = new ArrayDeque<ShadowActivity.IntentForResult>();

	/** Builds the screen that from has just started for a result, as Android would, after checking its class and request code. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T started(Activity from, Class<T> cls, int request) {
		starts.push(startedFor(from, cls, request));
		screens.push(Robolectric.buildActivity(cls, starts.peek().intent).setup());
		shadowOf(Looper.getMainLooper()).idle();
		return (T) screens.peek().get();
	}

	/** Checks the screen started last for a result, without building it. */
	public static ShadowActivity.IntentForResult startedFor(Activity from, Class<?> cls, int request) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing started for " + cls.getSimpleName(), started);
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(request, started.requestCode);
		return started;
	}

	/** The work of the tasks started from now on waits in the list until runHeld. */
	public static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	public static void runHeld(List<Runnable> held) {
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
	}

	/** The screen built last turns: Android makes it again, handing over what it retains. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T turned() {
		return (T) screens.peek().recreate().get();
	}

	/** The screen built last has finished: it pauses, its caller gets the result, then it stops, as on Android. */
	public static void returnTo(Activity caller) {
		ActivityController<? extends Activity> screen = screens.pop();
		Activity s = screen.get();
		assertTrue(s.getClass().getSimpleName() + " did not finish", s.isFinishing());
		screen.pause();
		shadowOf(caller).receiveResult(starts.pop().intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		screen.stop().destroy();
		if (caller instanceof AlReader3Activity)
			settle((AlReader3Activity) caller);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final String[] VALUES = {"bvalue", "ivalue", "lvalue", "svalue"};
	private static final Map<PrefOne, Object[]> kept = new HashMap<PrefOne, Object[]>();

	/**
	 * The settings are static and outlive a test in its JVM. keepSettings(true) keeps them and sets
	 * the defaults, as a fresh install has them; keepSettings(false) hands back what was kept.
	 */
	@SuppressWarnings("unchecked")
	public static void keepSettings(boolean before) throws Exception {
		Field all = PrefManager.class.getDeclaredField("arr_value");
		all.setAccessible(true);
		for (PrefOne p : ((Map<Integer, PrefOne>) all.get(null)).values()) {
			if (before)
				kept.put(p, new Object[VALUES.length]);
			for (int i = 0; i < VALUES.length; i++) {
				Field f = PrefOne.class.getDeclaredField(VALUES[i]);
				f.setAccessible(true);
				if (before)
					kept.get(p)[i] = f.get(p);
				else
					f.set(p, kept.get(p)[i]);
			}
			if (before && (p.getTypeExt() & PrefOne.PREF_NOT_RESTORE) == 0)
				p.setDefault();
		}
		if (before)
			PrefManager.setInt(R.string.pref_profile_key, 0);
	}
}
