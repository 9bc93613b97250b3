/*
 * Runs the reading screen's navigation the way a user does. Each test starts the reader on a book
 * through ReaderStart and drives it by commands, keys, taps, dialogs, menus and intents. It checks
 * the page start point, the shown text, dialogs, toasts and started intents. keep and restore
 * bracket every test because settings and some flags are static. tapLink and selectionActions find
 * on-screen targets, and NavigationRulesTest reuses SAMPLE, at, toast, selectionActions and the
 * keep/restore pair.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.obrovex.formats.EngineFormatsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.obrovex.alr.ReaderStart.dialog;
import static com.obrovex.alr.ReaderStart.item;
import static com.obrovex.alr.ReaderStart.ok;
import static com.obrovex.alr.ReaderStart.page;
import static com.obrovex.alr.ReaderStart.returnTo;
import static com.obrovex.alr.ReaderStart.started;
import static com.obrovex.alr.ReaderStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reading screen's navigation jobs, each run from the program's start as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {
	/**
	 * SAMPLE is the book most tests open. CHM is a second file, used to show that a view intent
	 * for another file switches books.
	 */
	static final String SAMPLE = "src/test/resources/books/sample.fb2";
	static final String CHM = "src/test/resources/books/test.chm";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The settings and the full-screen state are static and outlive a test in this JVM: each test
	 * here starts from the default settings and leaves them as it found them.
	 */
	@Before
	public void keep() throws Exception {
		ReaderStart.keepSettings(true);
	}

	@After
	public void restore() throws Exception {
		ReaderStart.keepSettings(false);
		// Both flags are reset after each test because the full-screen and touch-lock tests change
		// them through commands 7 and 39.
		AlApp.in_fullscreen = -1;
		AlApp.lock_touch = false;
	}

	/**
	 * The start offset of the page on screen, which the position checks in these tests compare.
	 */
	static int at() {
		return AlApp.main_calc.getStartPoint();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensTheLastBookAtItsPositionAtStart() throws Exception {
		ActivityController<AlReader3Activity> c = ReaderStart.open(SAMPLE);
		ReaderStart.step(c.get(), "cmd:17");
		int pos = at();
		c.pause().stop().destroy();
		// a new process starts with no book opened yet
		AlApp.main_book.setBookOpened(255);
		// With no book given, the reader reopens the last one and restores the position saved by
		// the first run.
		AlReader3Activity a = ReaderStart.start(null);
		assertTrue(AlApp.ourInstance.getOpenFileName().endsWith("sample.fb2"));
		assertEquals(pos, at());
		assertTrue(page(), page().startsWith("\tThe lamp turned slowly."));
	}

	@Test
	public void opensABookByNewIntentButNotTheOneOpen() {
		ActivityController<AlReader3Activity> c = ReaderStart.open(SAMPLE);
		AlReader3Activity a = c.get();
		a.onCustomCommand(17, 0);
		int pos = at();
		// A view intent for the book already open keeps the position, and isBookOpened stays 2. An
		// intent for another file opens that file at 0.
		c.newIntent(ReaderStart.view(SAMPLE));
		ReaderStart.settle(a);
		assertEquals(pos, at());
		assertEquals(2, AlApp.ourInstance.isBookOpened());
		c.newIntent(ReaderStart.view(CHM));
		ReaderStart.settle(a);
		assertTrue(AlApp.ourInstance.getOpenFileName().endsWith("test.chm"));
		assertEquals(0, at());
	}

	@Test
	public void addsALauncherShortcutToTheBook() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		ReaderStart.step(a, "cmd:62");
		Intent add = null;
		// Goes through all broadcasts and keeps the last install-shortcut one. Its extras carry
		// the title, the icon and a VIEW intent on the book's absolute path.
		for (Intent i : shadowOf(a.getApplication()).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				add = i;
		assertNotNull(add);
		assertEquals("The Lighthouse Keeper", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(AlReader3Activity.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(new File(SAMPLE).getAbsolutePath(), open.getData().getPath());
		assertEquals(a.getString(R.string.s_okaddshortcut), toast());
	}

	@Test
	public void theShortcutOfABookWithACoverShowsTheCover() throws Exception {
		AlReader3Activity a = ReaderStart.start("src/test/resources/network/red-harbour.fb2");
		ReaderStart.step(a, "cmd:62");
		android.graphics.Bitmap icon = null;
		for (Intent i : shadowOf(a.getApplication()).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				icon = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		assertNotNull(icon);
		// the cover is red
		int c = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
		assertTrue(Integer.toHexString(c), android.graphics.Color.red(c) > 0xc0 && android.graphics.Color.green(c) < 0x40);
	}

	@Test
	public void turnsPagesByCommandsKeysAndTaps() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		// Page Down goes forward and volume up goes back. Under default settings, a tap at 300,600
		// turns forward and one at 30,30 turns back.
		ReaderStart.step(a, "key:PAGE_DOWN");
		int second = at();
		assertTrue(second > 0);
		ReaderStart.step(a, "key:VOLUME_UP");
		assertEquals(0, at());
		ReaderStart.step(a, "tap:300:600");
		assertEquals(second, at());
		ReaderStart.step(a, "tap:30:30");
		assertEquals(0, at());
		// Command 16 lands between 0 and the second page, and commands 18, 9 and 25 return to 0.
		// Command 10 shows the last page, whose end point equals book_size, and command 24 goes
		// past the second page.
		ReaderStart.step(a, "cmd:16");
		assertTrue(at() > 0 && at() < second);
		ReaderStart.step(a, "cmd:18");
		assertEquals(0, at());
		ReaderStart.step(a, "cmd:10");
		assertEquals(AlApp.main_book.book_size, AlApp.main_calc.getEndPoint());
		ReaderStart.step(a, "cmd:9");
		assertEquals(0, at());
		ReaderStart.step(a, "cmd:24");
		assertTrue(at() > second);
		ReaderStart.step(a, "cmd:25");
		assertEquals(0, at());
	}

	@Test
	public void goesToTheNextAndPreviousChapter() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		// A chapter step puts the chapter's title line first on the page.
		ReaderStart.step(a, "cmd:11");
		assertTrue(page(), page().startsWith("\tChapter 2. The Storm"));
		ReaderStart.step(a, "cmd:11");
		assertTrue(page(), page().startsWith("\tChapter 3. Morning"));
		ReaderStart.step(a, "cmd:12");
		assertTrue(page(), page().startsWith("\tChapter 2. The Storm"));
	}

	@Test
	public void stepsBackAndForwardThroughThePositionHistory() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		ReaderStart.step(a, "cmd:11");
		int two = at();
		ReaderStart.step(a, "cmd:11");
		int three = at();
		// Command 27 walks back through the positions the chapter steps left, two and then 0, and
		// command 26 walks forward again.
		ReaderStart.step(a, "cmd:27");
		assertEquals(two, at());
		ReaderStart.step(a, "cmd:27");
		assertEquals(0, at());
		ReaderStart.step(a, "cmd:26");
		assertEquals(two, at());
		ReaderStart.step(a, "cmd:26");
		assertEquals(three, at());
	}

	@Test
	public void goesToAPageOrAPercentThroughTheGotoDialog() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		ReaderStart.step(a, "cmd:31");
		AlertDialog d = dialog(a, 5);
		EditText pageField = (EditText) d.findViewById(2131296435);
		pageField.requestFocus();
		pageField.setText("2");
		ok(a, d);
		// Page 2 starts at (2 - 1) * getPageSize(), and 50 percent jumps to exactly book_size / 2.
		assertEquals(a.getPageSize(), at());

		ReaderStart.step(a, "cmd:31");
		d = dialog(a, 5);
		EditText percent = (EditText) d.findViewById(2131296434);
		percent.requestFocus();
		percent.setText("50");
		ok(a, d);
		assertEquals(AlApp.main_book.book_size / 2, at());
	}

	@Test
	public void jumpsToAChapterPickedInTheContents() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		ReaderStart.step(a, "cmd:6");
		AlReader3TreeContent toc = started(a, AlReader3TreeContent.class, AlReader3Activity.REQUEST_CONTENT);
		ListView list = toc.getListView();
		// The expand item opens every node so the Morning chapter is among the adapter's rows.
		// Each row's nodeId indexes the book's content list to get the chapter name.
		assertTrue(shadowOf(toc).clickMenuItem(R.id.content_expand));
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (AlApp.ourInstance.getContent().get(((AlOneContentNode) list.getAdapter().getItem(i)).nodeId).name.contains("Morning"))
				row = i;
		assertTrue(row >= 0);
		list.performItemClick(null, row, row);
		returnTo(a);
		assertTrue(page(), page().startsWith("\tChapter 3. Morning"));
	}

	@Test
	public void jumpsToATargetPickedInABookTable() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		// The table body uses l:href as books do, and the loaded view must show a plain href.
		// Loading BASE_URL plus the anchor finishes the table activity.
		Intent i = new Intent(a, AlReader3Table.class).putExtra(AlReader3Table.TABLE_BODY,
				"<table><tr><td><a l:href=\"#n1\">note</a></td></tr></table>");
		AlReader3Table t = Robolectric.buildActivity(AlReader3Table.class, i).setup().get();
		android.webkit.WebView w = (android.webkit.WebView) t.findViewById(R.id.webView);
		assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("<a href=\"#n1\">"));
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, AlReader3Table.BASE_URL + "#n1");
		assertTrue(t.isFinishing());
		// The table's result is passed by hand with REQUEST_TABLE, and the page then shows the
		// note's target text.
		a.onActivityResult(AlReader3Activity.REQUEST_TABLE, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		ReaderStart.settle(a);
		assertTrue(page(), page().contains("island of Hollin"));
	}

	/** Presses, for ms, a point of the page view where a link of the given kind is drawn. */
	static void tapLink(AlReader3Activity a, int kind, boolean image, String to, long ms) {
		// Probes every third pixel, row by row. getIsImage or getIsLink fills l, and the first
		// point whose kind matches and whose link ends with to is pressed. An empty to matches any
		// link, and no match fails the test.
		AlLinkPressed l = new AlLinkPressed();
		for (int y = 0; y < a.view.getHeight(); y += 3)
			for (int x = 0; x < a.view.getWidth(); x += 3)
				if ((image ? AlApp.main_calc.getIsImage(l, x, y, 0) : AlApp.main_calc.getIsLink(l, x, y, 0)) && l.res == kind
						&& l.lnk.endsWith(to)) {
					tap(a, x, y, ms);
					return;
				}
		throw new AssertionError("no link " + kind);
	}

	@Test
	public void followsLinksInsideTheBook() throws Exception {
		File dir = tmp.newFolder();
		Files.copy(new File(SAMPLE).toPath(), new File(dir, "other.fb2").toPath());
		Files.copy(new File(SAMPLE).toPath(), new File(dir, "third.fb2").toPath());
		File book = EngineFormatsTest.write(dir, "links.fb2", "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\""
				+ " xmlns:l=\"http://www.w3.org/1999/xlink\"><description><title-info><book-title>Links</book-title></title-info></description>"
				+ "<body><section><p>See <a l:href=\"http://example.org/x\">the site</a> now.</p>"
				+ "<p>Write <a l:href=\"mailto:keeper@example.org\">the keeper</a> now.</p>"
				+ "<p>Read <a l:href=\"other.fb2\">the other book</a> or <a l:href=\"file://" + dir + "/third.fb2\">a third</a>.</p>"
				+ "<p>Jump <a l:href=\"#end\">to the end</a> now.</p><image l:href=\"#i.png\"/></section>"
				+ "<section id=\"end\"><title><p>The End</p></title><p>Last words.</p></section></body>"
				+ "<binary id=\"i.png\" content-type=\"image/png\">" + LayoutPageTest.IMG + "</binary></FictionBook>");
		AlReader3Activity a = ReaderStart.start(book.getPath());

		// A web link asks first with dialog 1, and OK starts a view of its address.
		tapLink(a, AlLinkPressed.LINK_HTTP, false, "", 50);
		ok(a, dialog(a, 1));
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.parse("http://example.org/x"), web.getData());

		// A mail link asks with dialog 17. OK starts an intent that wraps, in EXTRA_INTENT, the
		// mail intent carrying the address.
		tapLink(a, AlLinkPressed.LINK_MAIL, false, "", 50);
		ok(a, dialog(a, 17));
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("keeper@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		tapLink(a, AlLinkPressed.LINK_IMAGE, true, "", 900);
		ok(a, dialog(a, 2));
		Intent img = shadowOf(a).getNextStartedActivity();
		assertEquals("image/*", img.getType());
		assertTrue(new File(img.getData().getPath()).length() > 0);

		// The internal link jumps to the End section. Command 9 returns to the start so the file
		// links are on screen again.
		tapLink(a, AlLinkPressed.LINK_INTERNAL, false, "", 50);
		assertTrue(page(), page().contains("The End"));
		ReaderStart.step(a, "cmd:9");

		tapLink(a, AlLinkPressed.LINK_FILE, false, "other.fb2", 50);
		assertTrue(shadowOf(dialog(a, 26)).getMessage().toString().endsWith(new File(dir, "other.fb2").getPath()));
		tapLink(a, AlLinkPressed.LINK_FILE, false, "third.fb2", 50);
		ok(a, dialog(a, 26));
		assertEquals(new File(dir, "third.fb2").getPath(), AlApp.ourInstance.getOpenFileName());
	}

	@Test
	public void findsTextFromTheStartThenTheNextAndSaysWhenNotFound() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		ReaderStart.step(a, "cmd:3");
		AlertDialog d = dialog(a, 9);
		((EditText) d.findViewById(2131296434)).setText("keeper");
		((CheckBox) d.findViewById(2131296373)).setChecked(true);
		// With from-start ticked, the first hit lies on the current page, between at() and the end
		// point. OK again finds a later hit.
		ok(a, d);
		int first = AlApp.fMark0.startPos;
		assertTrue(first >= at() && first < AlApp.main_calc.getEndPoint());
		ok(a, d);
		assertTrue(AlApp.fMark0.startPos > first);
		((EditText) d.findViewById(2131296434)).setText("zebra");
		// A word absent from the book shows the not-found toast.
		ok(a, d);
		assertEquals(a.getString(2131624829), toast());
	}

	/** Selects the page (command 4) and opens the selection actions by the button drawn on it. */
	static AlertDialog selectionActions(AlReader3Activity a) throws Exception {
		ReaderStart.step(a, "cmd:4");
		assertEquals(2, AlApp.getScreenMode());
		File png = File.createTempFile("nav", ".png");
		// The page is drawn to a throwaway image first. Only then is contextButtonRect read and
		// its centre tapped, which opens dialog 14.
		ReaderStart.screenshot(a, png);
		png.delete();
		android.graphics.Rect r = a.view.mousePoint.contextButtonRect;
		tap(a, r.centerX(), r.centerY(), 50);
		return dialog(a, 14);
	}

	@Test
	public void selectsThePageAndCopiesItThroughTheSelectionActions() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		AlertDialog d = selectionActions(a);
		// The selection actions offer seven items. Item 5 copies the selected page, checked
		// through the clipboard text.
		assertEquals(7, shadowOf(d).getItems().length);
		item(a, d, 5);
		ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(cb.getText().toString().contains("Every evening at six"));
	}

	@Test
	public void switchesFullScreenStatusLineAndButtonPanel() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		int full = AlApp.in_fullscreen;
		// Command 7 flips in_fullscreen between 0 and 1, and the window's FLAG_FULLSCREEN follows
		// it. Command 55 flips the status line and command 66 the button panel.
		ReaderStart.step(a, "cmd:7");
		assertEquals(1 - full, AlApp.in_fullscreen);
		assertEquals(AlApp.in_fullscreen == 1, (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		int status = a.vis_status.getVisibility();
		ReaderStart.step(a, "cmd:55");
		assertTrue(status != a.vis_status.getVisibility());
		View panel = a.findViewById(R.id.vis_button);
		int buttons = panel.getVisibility();
		ReaderStart.step(a, "cmd:66");
		assertTrue(buttons != panel.getVisibility());
	}

	@Test
	public void lockedTouchTurnsNoPage() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		// Command 39 toggles the touch lock; while it is locked, the forward tap leaves the page
		// at 0.
		ReaderStart.step(a, "cmd:39");
		ReaderStart.step(a, "tap:300:600");
		assertEquals(0, at());
		ReaderStart.step(a, "cmd:39");
		ReaderStart.step(a, "tap:300:600");
		assertTrue(at() > 0);
	}

	@Test
	public void panelButtonsRunTheirCommandsAndALongPressOpensTheMenu() throws Exception {
		// Button-panel setting 17 makes the first button turn the page. A long press on it shows a
		// dialog and sets tableMenu.
		PrefManager.setInt(R.string.pref_ButtonPanel0, 17);
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		a.vis_btn1.performClick();
		ReaderStart.settle(a);
		assertTrue(at() > 0);
		a.vis_btn1.performLongClick();
		ReaderStart.settle(a);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(a.tableMenu != null);
	}

	@Test
	public void rotatesTheScreen() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		// These commands set the requested orientation. Command 94 clears it and stores 0 in the
		// rotate setting.
		ReaderStart.step(a, "cmd:80");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		ReaderStart.step(a, "cmd:22");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, a.getRequestedOrientation());
		ReaderStart.step(a, "cmd:79");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		ReaderStart.step(a, "cmd:94");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
		assertEquals(0, PrefManager.getInt(R.string.prefgNew_ScreenRotate));
	}

	@Test
	public void menusRunTheirCommands() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		// the options menu
		android.view.Menu options = new com.android.internal.view.menu.MenuBuilder(a);
		assertTrue(a.onCreateOptionsMenu(options));
		assertTrue(a.onOptionsItemSelected(options.findItem(2131296683)));
		ReaderStart.settle(a);
		assertTrue(page(), page().startsWith("\tChapter 2. The Storm"));
		// the table menu, by the Menu key: "Go to page"
		ReaderStart.step(a, "key:MENU");
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 3 of the Menu-key dialog opens the goto dialog, id 5.
		shadowOf(menu).clickOnItem(3);
		ReaderStart.settle(a);
		dialog(a, 5);
		// the actions dialog: full screen
		int full = AlApp.in_fullscreen;
		ReaderStart.step(a, "cmd:71");
		// Item 2 of actions dialog 28 toggles full screen. Back then shows dialog 7, whose item 0
		// steps back in the history to 0.
		item(a, dialog(a, 28), 2);
		assertEquals(1 - full, AlApp.in_fullscreen);
		// Back: the history step of dialog 7
		ReaderStart.step(a, "key:BACK");
		item(a, dialog(a, 7), 0);
		assertEquals(0, at());
	}

	@Test
	public void actionsDialogStartsTheDictionaryAndTheSelection() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		// "Dictionary": a tap on a word goes to the dictionary
		ReaderStart.step(a, "cmd:71");
		// Item 0 makes the next tap look up a word, and with no dictionary the toast says so. Item
		// 1 selects the page and sets mode 2.
		item(a, dialog(a, 28), 0);
		ReaderStart.step(a, "tap:60:120");
		assertEquals(a.getString(R.string.txtNoDict), toast());
		// "Select text": the page is selected
		ReaderStart.step(a, "cmd:71");
		item(a, dialog(a, 28), 1);
		assertEquals(2, AlApp.getScreenMode());
		assertTrue(AlApp.fMark0.stopPos > AlApp.fMark0.startPos);
	}

	@Test
	public void quitsAfterAskingAndGoesToTheBackground() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		shadowOf(a).setIsTaskRoot(true);
		// Command 30 sends the task to back without finishing. Clearing bit 0x200000 makes command
		// 33 ask with dialog 11, and only OK finishes.
		ReaderStart.step(a, "cmd:30");
		assertTrue(shadowOf(a).isTaskMovedToBack());
		PrefManager.setInt(R.string.a_large, PrefManager.getInt(R.string.a_large) & ~0x200000);
		ReaderStart.step(a, "cmd:33");
		assertFalse(a.isFinishing());
		ok(a, dialog(a, 11));
		assertTrue(a.isFinishing());
	}
}
