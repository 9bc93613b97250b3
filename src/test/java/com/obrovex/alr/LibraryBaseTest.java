package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obrovex.formats.EngineFormatsTest;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the library tests share: books written into Robolectric's external storage, and the grid
 * screens driven by clicks, menus and dialogs. Abstract, so that surefire runs only its subclasses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class LibraryBaseTest {
	/**
	 * The work folder (favourites, catalogue, cover cache) lies under AlApp.ExtStorage, which is fixed
	 * when AlApp loads: all tests of a run share it, so each test starts without one.
	 */
	@Before
	public void freshStart() {
		deleteTree(new File(AlApp.ExtStorage, "OReader"));
	}

	static void deleteTree(File f) {
		File[] in = f.listFiles();
		if (in != null)
			for (File i : in)
				deleteTree(i);
		f.delete();
	}

	/**
	 * Starts the program with the book. PrefManager keeps its values in statics, which outlive a
	 * test: they go back to their defaults, as in a new process.
	 */
	static AlReader3Activity start(File book) {
		AlReader3Activity a = ReaderStart.start(book == null ? null : book.getPath());
		PrefManager.setDefaultAll();
		return a;
	}

	static File books() {
		File f = new File(Environment.getExternalStorageDirectory(), "Books");
		f.mkdirs();
		return f;
	}

	static String fb2(String first, String last, String title, String series, int num, String lang, String genre) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
				+ "<description><title-info><genre>" + genre + "</genre>" + (last == null ? "" : "<author><first-name>" + first
				+ "</first-name><last-name>" + last + "</last-name></author>") + "<book-title>" + title + "</book-title><lang>" + lang
				+ "</lang>" + (series == null ? "" : "<sequence name=\"" + series + "\" number=\"" + num + "\"/>")
				+ "</title-info></description><body><section><p>Text of " + title + ".</p></section></body></FictionBook>";
	}

	static File write(String name, String text) throws Exception {
		return EngineFormatsTest.write(books(), name, text);
	}

	static File book(String name, String last, String title) throws Exception {
		return write(name, fb2("Anna", last, title, null, 0, "en", "sf"));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the screen's own task end: its grid has an adapter again. */
	static void pumpGrid(Activity s) {
		ReaderStart.until(() -> gridOf(s).getAdapter() != null);
	}

	static BaseGridView gridOf(Activity s) {
		if (s instanceof AlReader3GridOpenFile) return ((AlReader3GridOpenFile) s).mGrid;
		if (s instanceof AlReader3GridRecent) return ((AlReader3GridRecent) s).mGrid;
		if (s instanceof AlReader3GridFavor) return ((AlReader3GridFavor) s).mGrid;
		return ((AlReader3GridCatalog) s).mGrid;
	}

	static <T extends Activity> T command(AlReader3Activity a, int cmd, Class<T> cls, int request) {
		a.onCustomCommand(cmd, 0);
		return ReaderStart.started(a, cls, request);
	}

	static String resultFile(Activity s) {
		Intent r = shadowOf(s).getResultIntent();
		return r == null ? null : r.getStringExtra("FILE");
	}

	static void click(Activity s, int pos) {
		gridOf(s).performItemClick(null, pos, pos);
		idle();
	}

	/** Names shown by the grid: the items' "name" fields (padding cells of a shelf row give null). */
	static List<String> names(Activity s) {
		List<String> res = new ArrayList<String>();
		ListAdapter ad = gridOf(s).getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			Object it = ad.getItem(i);
			try {
				res.add(it == null ? null : (String) it.getClass().getField(it instanceof AlReader3GridFavor$OneFileItem ? "pname" : "name").get(it));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return res;
	}

	static int indexOf(Activity s, String name) {
		int i = names(s).indexOf(name);
		assertTrue(name + " not in " + names(s), i >= 0);
		return i;
	}

	/** Long-presses a grid cell and picks the context menu item whose title holds the text; returns the titles offered. */
	static List<String> contextMenu(Activity s, int pos, String pick) {
		AbsListView g = gridOf(s);
		idle();
		g.setSelection(pos);
		idle();
		g.getChildAt(pos - g.getFirstVisiblePosition()).performLongClick();
		idle();
		List<String> titles = new ArrayList<String>();
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof AlertDialog) || !d.isShowing())
			return titles;
		ListView lv = ((AlertDialog) d).getListView();
		int hit = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(lv.getAdapter().getItem(i)));
			if (hit < 0 && pick != null && titles.get(i).contains(pick))
				hit = i;
		}
		if (hit >= 0)
			lv.performItemClick(lv.getChildAt(hit), hit, hit);
		else
			d.dismiss();
		idle();
		return titles;
	}

	/** Picks an entry of the list dialog shown last. */
	static void choose(int which) {
		ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		lv.performItemClick(lv.getChildAt(which), which, which);
		idle();
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
