/*
 * Pins down the lower-level rules behind the navigation commands. These cover key timing and
 * repeat limits, the nine tap zones, the commands allowed in read-aloud and auto-scroll modes, and
 * the position history. They also cover the goto dialog's page arithmetic, the contents tree and
 * list, chapter steps at the book ends, reopening an archive, Back and find. Most tests start the
 * reader on the sample book through ReaderStart, drive it, and read the page position with at().
 * Settings are static, so a NavigationTest instance saves them before each test and puts them back
 * after.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrovex.formats.AlContent;
import com.obrovex.formats.EngineFormatsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.obrovex.alr.NavigationTest.SAMPLE;
import static com.obrovex.alr.NavigationTest.at;
import static com.obrovex.alr.NavigationTest.toast;
import static com.obrovex.alr.ReaderStart.dialog;
import static com.obrovex.alr.ReaderStart.item;
import static com.obrovex.alr.ReaderStart.ok;
import static com.obrovex.alr.ReaderStart.page;
import static com.obrovex.alr.ReaderStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the navigation jobs rest on: key debounce, tap zones, the mode filter, history, goto, contents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationRulesTest {

	/**
	 * Used only for its keep and restore, so these tests save and reset settings and the static
	 * flags the same way NavigationTest does.
	 */
	private final NavigationTest state = new NavigationTest();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void keep() throws Exception {
		state.keep();
	}

	@After
	public void restore() throws Exception {
		state.restore();
	}

	/**
	 * Down time and event time are both set to time, so the test controls the gap between presses
	 * exactly. repeat is the count of a held key, 0 for the first press.
	 */
	static void key(AlReader3Activity a, int code, long time, int repeat) {
		a.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, repeat));
		ReaderStart.settle(a);
	}

	@Test
	public void keysWithin100msAreDroppedAndHeldKeysRepeatOnlyRepeatableCommands() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		long t = SystemClock.uptimeMillis();
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN, t, 0);
		int second = at();
		// Only 50 ms after the first press, this one is dropped and the second page stays. The
		// press 200 ms later does run and goes back to 0.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN, t + 50, 0);
		assertEquals(second, at());
		key(a, KeyEvent.KEYCODE_VOLUME_UP, t + 200, 0);
		assertEquals(0, at());
		// a held key repeats every 150 ms at most
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN, t + 400, 0);
		// Trace: the press at +400 turns to the second page, and its repeat at +500, 100 ms later,
		// is ignored. The repeat at +700 turns again.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN, t + 500, 1);
		assertEquals(second, at());
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN, t + 700, 2);
		assertTrue(at() > second);
		// ENTER runs full screen, which does not repeat
		int full = AlApp.in_fullscreen;
		key(a, KeyEvent.KEYCODE_ENTER, t + 900, 1);
		assertEquals(full, AlApp.in_fullscreen);
	}

	@Test
	public void aHeldPageKeyStopsTurningAfter10Repeats() throws Exception {
		// The long book gives enough pages for twelve turns. The 200 ms spacing keeps the repeats
		// clear of the timing rule, so only the repeat count can stop them.
		AlReader3Activity a = ReaderStart.start(LayoutPageTest.longBook());
		long t = SystemClock.uptimeMillis();
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN, t, 0);
		int last = at();
		for (int i = 1; i <= 12; i++) {
			key(a, KeyEvent.KEYCODE_VOLUME_DOWN, t + 200 * i, i);
			// Repeats 1 to 10 each move the start point forward; repeats 11 and 12 leave it where
			// it is.
			assertTrue("repeat " + i, i <= 10 ? at() > last : at() == last);
			last = at();
		}
	}

	@Test
	public void tapsRunTheCommandOfTheirThirdOfWidthAndHeight() throws Exception {
		// Clears the nine zone commands at consecutive ids from 2131624687, then gives only the
		// sixth (index 5) a command. The taps below find that zone as the right third of the
		// middle row, so the zones run left to right, top to bottom.
		for (int i = 0; i < 9; i++)
			PrefManager.setInt(2131624687 + i, 0);
		PrefManager.setInt(2131624692, 17);
		PrefManager.setInt(2131624683, 19);
		// a long press runs the zone's command, not a selection
		PrefManager.setInt(2131624588, PrefManager.getInt(2131624588) & ~0xc000);
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		int w = a.view.getWidth(), h = a.view.getHeight();
		// These three taps land just outside the zone: one pixel left of x = w*2/3, one pixel
		// above y = h/3, and at y = h*2/3 where the bottom row starts. For a 360 by 600 view, the
		// zone is x 240 and up, y 200 to 399.
		tap(a, w * 2 / 3 - 1, h / 2, 50);
		tap(a, w * 2 / 3, h / 3 - 1, 50);
		tap(a, w * 2 / 3, h * 2 / 3, 50);
		assertEquals(0, at());
		// Exactly on the zone's top-left corner, so this tap turns the page.
		tap(a, w * 2 / 3, h / 3, 50);
		assertTrue(at() > 0);
		// a long press uses the long-press command of the zone
		tap(a, w * 2 / 3, h * 2 / 3 - 1, 900);
		assertEquals(0, at());
	}

	@Test
	public void whileReadingAloudOnlyItsOwnCommandsRunOrTheModeStops() throws Exception {
		// With screen mode 4 set directly, commands 17, 16 and 9 are refused with the not-used
		// toast and the mode stays. Command 23 still opens a dialog. Once bit 0x200 is set,
		// command 9 ends the mode and also runs, returning to 0.
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		ReaderStart.step(a, "cmd:17");
		int second = at();
		AlApp.setScreenMode(4);
		ReaderStart.step(a, "cmd:17");
		ReaderStart.step(a, "cmd:16");
		ReaderStart.step(a, "cmd:9");
		assertEquals(second, at());
		assertEquals(4, AlApp.getScreenMode());
		assertEquals(a.getString(R.string.s_Not_Used), toast());
		ReaderStart.step(a, "cmd:23");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		PrefManager.setInt(2131624588, PrefManager.getInt(2131624588) | 0x200);
		ReaderStart.step(a, "cmd:9");
		assertEquals(0, AlApp.getScreenMode());
		assertEquals(0, at());
		// auto-scroll: 54 stops it, 45 is refused
		AlApp.setScreenMode(3);
		ReaderStart.step(a, "cmd:45");
		assertEquals(3, AlApp.getScreenMode());
		ReaderStart.step(a, "cmd:54");
		assertEquals(0, AlApp.getScreenMode());
	}

	@Test
	public void historyKeepsTheLast32PositionsAndDropsTheForwardPartOnANewJump() {
		// Forty jumps go to 10, 20 and so on up to 400. The history keeps only 90 to 400, 32
		// entries, so from 400 just 31 back steps reach 90, and one more returns -1.
		AlStack.clearStack();
		for (int i = 1; i <= 40; i++)
			AlStack.gotoPosition(i * 10);
		int back = 0;
		int last = -1;
		while (AlStack.backwardEnable()) {
			last = AlStack.gotoPrev();
			back++;
		}
		assertEquals(31, back);
		assertEquals(90, last);
		assertEquals(-1, AlStack.gotoPrev());
		// One step forward from 90 gives 100. A new jump to 5 from there cuts off 110 to 400, so
		// forward then returns -1.
		assertEquals(100, AlStack.gotoNext());
		AlStack.gotoPosition(5);
		assertEquals(-1, AlStack.gotoNext());
		// fixPosition replaces the current entry instead of adding one: back gives 100, and
		// forward again gives 7, not 5.
		AlStack.fixPosition(7);
		assertEquals(100, AlStack.gotoPrev());
		assertEquals(7, AlStack.gotoNext());
	}

	@Test
	public void gotoDialogCountsPagesByThePageSizeSetting() throws Exception {
		// Position mode 9 gives a page size of 512, and every page number below is counted by it.
		PrefManager.setInt(R.string.pref_posmode, 9);
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		ReaderStart.step(a, "cmd:17");
		int pos = at();
		int size = AlApp.main_book.book_size;
		assertEquals(512, a.getPageSize());
		ReaderStart.step(a, "cmd:31");
		AlertDialog d = dialog(a, 5);
		// The label shows the page count, book_size / 512 + 1, and the page field shows the
		// current page, pos / 512 + 1, both by integer division.
		assertTrue(((TextView) d.findViewById(2131296846)).getText().toString().endsWith(" " + (size / 512 + 1)));
		EditText pg = (EditText) d.findViewById(2131296435);
		EditText pc = (EditText) d.findViewById(2131296434);
		assertEquals(Integer.toString(pos / 512 + 1), pg.getText().toString());
		SeekBar bar = (SeekBar) d.findViewById(2131296801);
		// Moving the bar to 25 fills the percent field with 25 and the page field with the page a
		// quarter of the way through the book.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 25, true);
		assertEquals("25", pc.getText().toString());
		assertEquals(Integer.toString(size / 4 / 512 + 1), pg.getText().toString());
		pg.requestFocus();
		// Text that is not a number is cleared from the page field, and page 0 gives a percent of
		// "0.0".
		pg.setText("3x");
		assertEquals("", pg.getText().toString());
		pg.setText("0");
		assertEquals("0.0", pc.getText().toString());
		// Page 3 starts at (3 - 1) * 512 = 1024. The percent field must be a prefix of the full
		// float text of 1024 * 100 / size, and OK jumps to 1024.
		pg.setText("3");
		assertTrue(Float.toString(1024 * 100.0f / size).startsWith(pc.getText().toString()));
		ok(a, d);
		assertEquals(1024, at());
	}

	/**
	 * Builds a contents entry named "t" plus its position, at that position, with the given type,
	 * which the tree nests by.
	 */
	static AlContent c(int type, int pos) {
		return AlContent.addContent("t" + pos, pos, type);
	}

	@Test
	public void contentsTreeNestsDeeperTitlesAndShowsTheReadingOneExpanded() throws Exception {
		// Types 0 1 2 1 0 2 sit at positions 0 to 50, so entries 0 and 4 are roots and 3 goes
		// under 0. Entry 5 goes under 4 even though it skips type 1.
		ArrayList<AlContent> list = new ArrayList<>(Arrays.asList(c(0, 0), c(1, 10), c(2, 20), c(1, 30), c(0, 40), c(2, 50)));
		ArrayList<AlOneContentNode> roots = AlOneContentNode.initAllNode(list);
		assertEquals(2, roots.size());
		assertEquals(0, AlOneContentNode.getNodeById(roots, 3).parent.nodeId);
		assertEquals(4, AlOneContentNode.getNodeById(roots, 5).parent.nodeId);
		ArrayList<Integer> visible = new ArrayList<>();
		// Opening the path to node 2 shows 0 to 4; 5 stays hidden because node 4 is still closed.
		AlOneContentNode.expantToNodeId(roots, 2);
		AlOneContentNode.setVisibleArray(roots, visible);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), visible);
		// pressNode on the leaf returns false; on node 1 it returns true and closes it, which
		// hides node 2.
		assertFalse(AlOneContentNode.getNodeById(roots, 2).pressNode());
		assertTrue(AlOneContentNode.getNodeById(roots, 1).pressNode());
		AlOneContentNode.setVisibleArray(roots, visible);
		assertEquals(Arrays.asList(0, 1, 3, 4), visible);
		AlOneContentNode.expandAll(roots);
		AlOneContentNode.setVisibleArray(roots, visible);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), visible);

		// on the screen: the reading chapter's parent is open, and its icon closes it
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		ReaderStart.step(a, "cmd:11");
		ReaderStart.step(a, "cmd:6");
		AlReader3TreeContent toc = ReaderStart.started(a, AlReader3TreeContent.class, AlReader3Activity.REQUEST_CONTENT);
		// After one chapter step, entry 2 is the reading one and ttl1 holds the visible rows.
		// init_list(0) leaves only the top level, 0 and 4.
		assertEquals(2, toc.active0);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), toc.ttl1);
		toc.init_list(0);
		assertEquals(Arrays.asList(0, 4), toc.ttl1);
	}

	@Test
	public void plainContentsListMarksTheReadingChapterAndSizesEachByTheNext() throws Exception {
		PrefManager.setInt(R.string.pref_posmode, 9);
		// is_touch is static. False makes command 6 open the plain list instead of the tree, and
		// the finally block sets it back for later tests.
		AlApp.is_touch = false;
		try {
			AlReader3Activity a = ReaderStart.start(SAMPLE);
			ReaderStart.step(a, "cmd:11");
			ReaderStart.step(a, "cmd:6");
			AlReader3Content toc = ReaderStart.started(a, AlReader3Content.class, AlReader3Activity.REQUEST_CONTENT);
			assertEquals(2, toc.active);
			android.view.View row = toc.getListAdapter().getView(1, null, toc.getListView());
			// Row 1's size counts pages up to the next chapter: (713 - 71) >> 9 is 642 / 512 = 1,
			// plus 1 gives 2. Subtraction binds before the shift.
			assertEquals(a.getString(R.string.infoSize, (713 - 71 >> 9) + 1), ((TextView) row.findViewById(R.id.header_size)).getText());
			toc.getListView().performItemClick(null, 3, 3);
			// Picking row 3 returns that chapter's position, 1272, as the POSITION extra.
			assertEquals(1272, shadowOf(toc).getResultIntent().getIntExtra("POSITION", -1));
		} finally {
			AlApp.is_touch = true;
		}
	}

	@Test
	public void chapterStepsStopAtTheBookEnds() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		// On the first page there is no chapter before it, so command 12 stays at 0.
		ReaderStart.step(a, "cmd:12");
		assertEquals(0, at());
		// a chapter that starts where the page ends is the next one
		ReaderStart.step(a, "cmd:17");
		int end = AlApp.main_calc.getEndPoint();
		ReaderStart.step(a, "cmd:11");
		assertEquals(end, at());
		// the last page has no chapter after it
		ReaderStart.step(a, "cmd:10");
		int last = at();
		ReaderStart.step(a, "cmd:11");
		assertEquals(last, at());
		assertTrue(page(), page().contains("Hollin"));
	}

	@Test
	public void anArchiveOpenIsNotReopenedByIntent() throws Exception {
		File z = EngineFormatsTest.zip(tmp.getRoot(), "nav.zip", "inner.fb2", Files.readAllBytes(new File(SAMPLE).toPath()));
		ActivityController<AlReader3Activity> c = ReaderStart.open(z.getPath());
		AlReader3Activity a = c.get();
		ReaderStart.step(a, "cmd:17");
		int pos = at();
		// A view intent for the archive already open keeps the position, and the activity's intent
		// data is cleared.
		c.newIntent(ReaderStart.view(z.getPath()));
		ReaderStart.settle(a);
		assertEquals(pos, at());
		assertNull(a.getIntent().getData());
	}

	@Test
	public void cancelOrBackLeavesASelectionThenBackStepsBackOrAsksOrLeavesByItsSetting() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		shadowOf(a).setIsTaskRoot(true);
		// Cancel in the selection actions leaves selection mode and clears the mark start to -1.
		NavigationTest.selectionActions(a).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ReaderStart.settle(a);
		assertEquals(0, AlApp.getScreenMode());
		assertEquals(-1, AlApp.fMark0.startPos);
		ReaderStart.step(a, "cmd:4");
		// Back in selection mode returns to mode 0 without a new dialog: the last shown dialog is
		// still 14, the selection actions.
		ReaderStart.step(a, "key:BACK");
		assertEquals(0, AlApp.getScreenMode());
		assertEquals(Integer.valueOf(14), shadowOf(a).getLastShownDialogId());
		// With Back setting 1, Back shows dialog 8, and its second item moves the task to back.
		// After a chapter step, Back steps the history back to 0.
		PrefManager.setInt(R.string.pref_BackPressFlag0, 1);
		ReaderStart.step(a, "key:BACK");
		item(a, dialog(a, 8), 1);
		assertTrue(shadowOf(a).isTaskMovedToBack());
		ReaderStart.step(a, "cmd:11");
		ReaderStart.step(a, "key:BACK");
		assertEquals(0, at());
		// With setting 3, Back after a chapter step finishes the activity instead.
		PrefManager.setInt(R.string.pref_BackPressFlag0, 3);
		ReaderStart.step(a, "cmd:11");
		ReaderStart.step(a, "key:BACK");
		assertTrue(a.isFinishing());
	}

	@Test
	public void findNeedsTwoSignsAndUnticksFromStartAfterEachTry() throws Exception {
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		ReaderStart.step(a, "cmd:3");
		AlertDialog d = dialog(a, 9);
		EditText text = (EditText) d.findViewById(2131296434);
		CheckBox fromStart = (CheckBox) d.findViewById(2131296373);
		// The text "a?" is refused with the length toast, and the from-start box is unticked after
		// this try too.
		text.setText("a?");
		fromStart.setChecked(true);
		ok(a, d);
		assertEquals(a.getString(R.string.pref_FindText_Length), toast());
		assertFalse(fromStart.isChecked());
		// next: searched after the page, not from its start
		text.setText("keeper");
		ok(a, d);
		assertTrue(AlApp.fMark0.startPos >= 435);
	}

	@Test
	public void quitsWithoutAskingByDefault() throws Exception {
		// By default, command 33 finishes at once and never shows dialog 11, unlike the run where
		// bit 0x200000 is cleared.
		AlReader3Activity a = ReaderStart.start(SAMPLE);
		ReaderStart.step(a, "cmd:33");
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getDialogById(11));
	}
}
