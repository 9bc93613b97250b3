/*
 * Runs the reading screen's book actions end to end: quoting into folders, dictionary and web
 * lookup, file info, source view, saving as TXT and HTML, unpacking an archive, editing, deleting,
 * choosing a code page, help, and sharing. It also holds the helpers book, txt, read and toast
 * that the other two files import. Each test starts the reader through ReaderStart on its own copy
 * of the sample book, sends commands, and checks toasts, dialogs, started intents and files
 * written under AlApp.ExtStorage.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.obrovex.formats.AlSymbols;
import com.obrovex.formats.EngineFormatsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.obrovex.alr.ReaderStart.dialog;
import static com.obrovex.alr.ReaderStart.item;
import static com.obrovex.alr.ReaderStart.ok;
import static com.obrovex.alr.ReaderStart.returnTo;
import static com.obrovex.alr.ReaderStart.started;
import static com.obrovex.alr.ReaderStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reading screen's book actions, each run from the program's start as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsTest {

	/**
	 * The path is relative to the directory the tests run from.
	 */
	static final String SAMPLE = "src/test/resources/books/sample.fb2";

	/** A copy of the sample book under its own name in the books folder, with nothing beside it. */
	static File book(String name) throws Exception {
		// Every file in Books whose name starts with name is deleted first: the book itself and
		// side files such as .mrk, .cite.txt and .abmk.txt. That keeps earlier results out, and it
		// also stops Files.copy from throwing because the target exists.
		File f = new File(AlApp.ExtStorage + "/Books", name);
		f.getParentFile().mkdirs();
		for (File old : f.getParentFile().listFiles())
			if (old.getName().startsWith(name))
				old.delete();
		Files.copy(new File(SAMPLE).toPath(), f.toPath());
		return f;
	}

	/**
	 * Reuses book() for the cleanup, then overwrites the copy with the given text encoded in the
	 * given charset.
	 */
	static File txt(String name, String text, String charset) throws Exception {
		File f = book(name);
		Files.write(f.toPath(), text.getBytes(charset));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * The resource id is turned into its text in the app's own resources, so it can be compared
	 * with a shown toast.
	 */
	static String toast(int id) {
		return AlApp.main_resource.getString(id);
	}

	@Test
	public void quoteGoesBesideTheBookAndIntoTheChosenFolder() throws Exception {
		File b = book("act-cite.fb2");
		// The folder is created beforehand so the chooser lists it.
		File folder = new File(AlApp.ExtStorage, "OReader/sync/cites/friends");
		folder.mkdirs();
		AlReader3Activity a = ReaderStart.start(b.getPath());
		a.onCustomCommand(60, 0);
		AlReader3Cite c = started(a, AlReader3Cite.class, AlReader3Activity.REQUEST_CITE);
		((EditText) c.findViewById(R.id.txtSearch)).setText("the keeper climbed");
		c.findViewById(R.id.btnSearch).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		int n = chooser.getListView().getCount();
		// Clicks whichever chooser row reads friends, wherever it sits in the list.
		for (int i = 0; i < n; i++)
			if ("friends".equals(chooser.getListView().getItemAtPosition(i)))
				shadowOf(chooser.getListView()).performItemClick(i);
		c.findViewById(R.id.btnActionSave).performClick();
		returnTo(a);
		assertEquals(toast(2131624834), ShadowToast.getTextOfLatestToast());
		String mine = read(new File(b.getPath() + ".cite.txt"));
		// The reader is still at the start, so the percentage is 0.00, and the header names the
		// chosen folder.
		assertTrue(mine, mine.matches("(?s)\ufeff\r\n\\*\\*>\\d\\d/\\d\\d/\\d+ \\d\\d:\\d\\d, 0[.,]00%, friends\r\n"
				+ "\\*\\*>\"The Lighthouse Keeper\" • Marlow Ada\r\nthe keeper climbed\r\n"));
		String shared = read(new File(folder, "cite.txt"));
		assertTrue(shared, shared.contains("\r\n**>act-cite.fb2\r\n**>\"The Lighthouse Keeper\" • Marlow Ada\r\nthe keeper climbed\r\n"));
	}

	@Test
	public void dictionaryWithNoAppSaysSoAndLogsTheWord() throws Exception {
		AlReader3Activity a = ReaderStart.start(book("act-dict.fb2").getPath());
		File log = new File(AlApp.ExtStorage, "OReader/editors/dictionary_word.txt");
		log.delete();
		// cmd:46 switches to screen mode 1, in which the tap at 60,120 puts a word from the page
		// into linkPressed.
		ReaderStart.step(a, "cmd:46");
		assertEquals(1, AlApp.getScreenMode());
		ReaderStart.step(a, "tap:60:120");
		assertEquals(toast(R.string.txtNoDict), ShadowToast.getTextOfLatestToast());
		// With no dictionary app present, the word is logged as a byte order mark, the word and a
		// CRLF.
		assertEquals("\ufeff" + AlApp.linkPressed.lnk + "\r\n", read(log));
		assertTrue(AlApp.linkPressed.lnk.length() > 1);
		// the longest text the log takes, into a new log
		log.delete();
		// new String(new char[254]) gives 254 NUL characters, and the replace turns them into 254
		// letters a.
		AlApp.linkPressed.lnk = new String(new char[254]).replace('\0', 'a');
		a.onCustomCommand(45, 0);
		assertEquals("\ufeff" + AlApp.linkPressed.lnk + "\r\n", read(log));
	}

	@Test
	public void webSearchOpensTheBrowserOrAsksForANetwork() throws Exception {
		AlReader3Activity a = ReaderStart.start(book("act-web.fb2").getPath());
		int was = PrefManager.getInt(R.string.pref_MainDictName0F);
		// Sets the dictionary preference to 13, the choice under which command 45 goes to a web
		// search; the finally block restores the old value.
		PrefManager.setInt(R.string.pref_MainDictName0F, 13);
		try {
			// A made-up activity with an https VIEW filter lets the search intent resolve to
			// something.
			ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
			IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
			web.addCategory(Intent.CATEGORY_DEFAULT);
			web.addDataScheme("https");
			shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
			shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
			AlApp.linkPressed.lnk = "lamp";
			a.onCustomCommand(45, 0);
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertTrue(i.getDataString(), i.getDataString().endsWith("q=lamp"));

			ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, the command shows a dialog instead of starting the browser.
			shadowOf(cm).setActiveNetworkInfo(null);
			AlApp.linkPressed.lnk = "lamp";
			a.onCustomCommand(45, 0);
			assertNull(shadowOf(a).getNextStartedActivity());
			assertEquals(a.getString(2131624838), shadowOf(dialog()).getMessage().toString());
			// Pressing OK on that dialog opens the wireless settings.
			ok(a, dialog());
			assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		} finally {
			PrefManager.setInt(R.string.pref_MainDictName0F, was);
		}
	}

	@Test
	public void fileInfoShowsTheBookRunsDebugAndLeadsToCodePages() throws Exception {
		File b = book("act-info.fb2");
		AlReader3Activity a = ReaderStart.start(b.getPath());
		a.onCustomCommand(8, 0);
		// File info has to start with REQUEST_CHANGECP, since its code page button reports back
		// through that request.
		AlReader3FileInfo fi = started(a, AlReader3FileInfo.class, AlReader3Activity.REQUEST_CHANGECP);
		TabHost tabs = (TabHost) fi.findViewById(R.id.TabHost01);
		tabs.setCurrentTab(1);
		assertEquals(R.id.t2, tabs.getCurrentView().getId());
		tabs.setCurrentTab(0);
		String info = ((TextView) fi.findViewById(R.id.txtInfoStatic)).getText().toString();
		assertTrue(info, info.startsWith(b.getPath()) && info.contains("FB2") && info.contains("The Lighthouse Keeper"));
		File dbg = new File(AlApp.ExtStorage, "OReader/f.src");
		dbg.delete();
		fi.findViewById(R.id.btnDbg).performClick();
		assertTrue(until(() -> fi.getString(R.string.infoComplete).equals(ShadowToast.getTextOfLatestToast())));
		// The debug button writes f.src with the same length as the book, which shows the whole
		// source was written out.
		assertEquals(b.length(), dbg.length());
		// The code page button closes the info screen; back in the reader, a list with one entry
		// for each AlSymbols.changeCP value appears.
		fi.findViewById(R.id.btnchangeCP).performClick();
		returnTo(a);
		assertEquals(AlSymbols.changeCP.length, dialog().getListView().getCount());
	}

	@Test
	public void fileActionsMenuShowsTheSource() throws Exception {
		AlReader3Activity a = ReaderStart.start(book("act-src.fb2").getPath());
		ReaderStart.step(a, "cmd:72");
		// cmd:72 opens a five-item menu, and item 2 starts the source view, built here from the
		// intent it was given.
		assertEquals(5, dialog().getListView().getCount());
		item(a, dialog(), 2);
		Intent i = shadowOf(a).getNextStartedActivity();
		Activity s = Robolectric.buildActivity(AlSrcView.class, i).setup().get();
		String src = ((TextView) s.findViewById(R.id.kom_src)).getText().toString();
		assertTrue(src, src.startsWith("<?xml") && src.contains("<title-info>"));
	}

	@Test
	public void savesTheBookAsTxtAndHtml() throws Exception {
		AlReader3Activity a = ReaderStart.start(book("act-save.fb2").getPath());
		// Both outputs go to the editors folder, named after the book with .txt and .html added.
		File t = new File(AlApp.ExtStorage, "OReader/editors/act-save.fb2.txt");
		File h = new File(AlApp.ExtStorage, "OReader/editors/act-save.fb2.html");
		ReaderStart.step(a, "cmd:42");
		assertEquals(toast(2131624834), ShadowToast.getTextOfLatestToast());
		ReaderStart.step(a, "cmd:43");
		assertEquals(toast(2131624834), ShadowToast.getTextOfLatestToast());
		String text = read(t), html = read(h);
		assertTrue(text, text.startsWith("\ufeff") && text.contains("Every evening at six the keeper") && !text.contains("<p>"));
		assertTrue(html, html.contains("<html>") && html.contains("Every evening at six the keeper"));

		// Moving the folder away makes the save fail with another toast; the finally block moves
		// it back for later tests.
		new File(AlApp.ExtStorage, "OReader/editors").renameTo(new File(AlApp.ExtStorage, "OReader/editors.off"));
		try {
			ReaderStart.step(a, "cmd:42");
			assertEquals(toast(2131624830), ShadowToast.getTextOfLatestToast());
		} finally {
			new File(AlApp.ExtStorage, "OReader/editors.off").renameTo(new File(AlApp.ExtStorage, "OReader/editors"));
		}
	}

	@Test
	public void unpacksAnArchivedBookAndReadsTheCopy() throws Exception {
		// book() clears old files starting with act-pack.zip, and the zip then holds the sample
		// book as act-inner.fb2.
		File z = EngineFormatsTest.zip(book("act-pack.zip").getParentFile(), "act-pack.zip", "act-inner.fb2", Files.readAllBytes(new File(SAMPLE).toPath()));
		File inner = new File(z.getParentFile(), "act-inner.fb2");
		// A copy left from an earlier run is deleted, so the length check proves this run's
		// unpacking.
		inner.delete();
		AlReader3Activity a = ReaderStart.start(z.getPath());
		// cmd:53 writes the inner book beside the archive and opens that copy.
		ReaderStart.step(a, "cmd:53");
		assertEquals(new File(SAMPLE).length(), inner.length());
		assertEquals(inner.getPath(), AlApp.ourInstance.getOpenFileName());
		assertTrue(ReaderStart.shows(a).contains("Every evening at six"));

		// The open book is now a plain fb2, so cmd:53 only shows the toast.
		ReaderStart.step(a, "cmd:53");
		assertEquals(toast(R.string.s_emptychangecodepage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editChangesTheBookFile() throws Exception {
		File t = txt("act-edit.txt", "First line.\nSecond line.\nThird line.\n", "UTF-8");
		AlReader3Activity a = ReaderStart.start(t.getPath());
		a.onCustomCommand(44, 0);
		AlReader3Edit e = started(a, AlReader3Edit.class, AlReader3Activity.REQUEST_EDIT);
		EditText text = (EditText) e.findViewById(R.id.edit_source_text);
		// Line feeds appear as \n escapes in the editor, as in the rules test.
		assertTrue(text.getText().toString().startsWith("First line.\\n"));
		text.setText(text.getText().toString().replace("Second", "Other"));
		e.findViewById(R.id.edit_source_save).performClick();
		returnTo(a);
		assertEquals("First line.\nOther line.\nThird line.\n", read(t));
		assertTrue(ReaderStart.shows(a).contains("Other line."));

		// Back keeps the change but asks first (dialog 12)
		a.onCustomCommand(44, 0);
		e = started(a, AlReader3Edit.class, AlReader3Activity.REQUEST_EDIT);
		text = (EditText) e.findViewById(R.id.edit_source_text);
		text.setText(text.getText().toString().replace("Third", "Last"));
		// Back asks first with dialog 12; ok() accepts, and only then is the change written.
		e.onBackPressed();
		returnTo(a);
		ok(a, dialog());
		assertEquals("First line.\nOther line.\nLast line.\n", read(t));
	}

	@Test
	public void deletesTheOpenBookWithItsMarksAndQuotes() throws Exception {
		File b = book("act-del.fb2");
		File mrk = new File(b.getPath() + ".mrk"), cite = new File(b.getPath() + ".cite.txt");
		// Side files are created so the delete can be seen to remove them along with the book.
		Files.write(mrk.toPath(), new byte[8]);
		Files.write(cite.toPath(), new byte[1]);
		AlReader3Activity a = ReaderStart.start(b.getPath());
		ReaderStart.step(a, "cmd:32");
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith(b.getPath()));
		ok(a, dialog());
		assertEquals(toast(2131624834), ShadowToast.getTextOfLatestToast());
		assertFalse(b.exists() || mrk.exists() || cite.exists());
		// With the book gone, the reader reports no open book.
		assertEquals(0, AlApp.ourInstance.isBookOpened());
		// with no book open there is nothing to delete
		assertFalse(AlApp.ourInstance.deleteBook());
	}

	@Test
	public void aCyrillicTextReadsRightAfterPicking1251() throws Exception {
		String line = "\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440!\n";
		// The file is written in windows-1251, so until that code page is chosen the text does not
		// show.
		AlReader3Activity a = ReaderStart.start(txt("act-cp.txt", line + line, "windows-1251").getPath());
		assertFalse(ReaderStart.shows(a).contains("\u041f\u0440\u0438\u0432\u0435\u0442"));
		ReaderStart.step(a, "cmd:73");
		// Item 5 of the code page list is 1251, and picking it makes the reader decode the text
		// again.
		item(a, dialog(), 5);
		assertEquals(1251, AlApp.ourInstance.getCodePage());
		assertTrue(ReaderStart.shows(a).contains("\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440!"));

		// no reader of this program offers tune options: the reader says so
		ReaderStart.step(a, "cmd:78");
		assertEquals(toast(R.string.s_emptychangecodepage), ShadowToast.getTextOfLatestToast());
		// the choice shows the code page the book is read in
		ReaderStart.step(a, "cmd:73");
		// The list reopens with item 5 checked, matching the code page now in use.
		assertEquals(5, dialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void helpLoadsItsPageAndTopListStarts() throws Exception {
		AlReader3Activity a = ReaderStart.start(null);
		// The help menu item starts the help screen, which loads its HTML page from the app's
		// assets.
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_help));
		Activity h = Robolectric.buildActivity(AlReader3Help.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/AlReaderHelp.html",
				shadowOf((WebView) h.findViewById(R.id.usr_helpWebView)).getLastLoadedUrl());
		assertNotNull(a.getAssets().open("AlReaderHelp.html"));

		// The top list screen has to start and stay open, not finish at once.
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_top));
		Activity t = Robolectric.buildActivity(AlReader3Top.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertFalse(t.isFinishing());
	}

	@Test
	public void sharesTheSelectedText() throws Exception {
		AlReader3Activity a = ReaderStart.start(book("act-share.fb2").getPath());
		// Item 4 of the selection actions sends the selected text through a chooser.
		item(a, NavigationTest.selectionActions(a), 4);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The subject has a "**>" prefix, then the title with the author, then the file name after
		// "<".
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).matches("\\*\\*>.* \"The Lighthouse Keeper\" • Marlow Ada <act-share.fb2"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Every evening at six the keeper"));
	}
}
