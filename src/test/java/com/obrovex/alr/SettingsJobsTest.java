/*
 * Runs each settings job end to end under Robolectric: a test starts the reader on a book through
 * ReaderStart, issues commands as "cmd:N" or tap steps, then checks the static ProfileManager and
 * PrefManager values and the page as drawn. The lifecycle is driven by hand. openOptions and
 * openBackup pause the reader and build the child screen from the intent the reader started, and
 * closeOptions and resume deliver any result and resume the reader before settling it. The backup
 * helpers press a button, answer the dialog it opens and wait for the task, so the latest toast
 * reports that action.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static com.obrovex.alr.ReaderStart.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings jobs, each run from the program's start as a user would run it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
	/**
	 * Relative to the working directory the tests run in; a test that needs other text builds its
	 * own book instead.
	 */
	static final String BOOK = "src/test/resources/books/sample.fb2";

	/**
	 * The settings are static and outlive a test: each test starts from the defaults, as a fresh
	 * install does, and hands back what it found.
	 */
	@Before
	public void defaults() throws Exception {
		ReaderStart.keepSettings(true);
	}

	@After
	public void handBack() throws Exception {
		ReaderStart.keepSettings(false);
	}

	/**
	 * The reader is paused and resumed through this directly, so each test can choose where its
	 * lifecycle steps fall.
	 */
	static Instrumentation ins() {
		return InstrumentationRegistry.getInstrumentation();
	}

	/** Runs the command that opens the options screen; the reader pauses, as Android pauses it. */
	static ActivityController<AlReader3Options> openOptions(AlReader3Activity a, int cmd) throws Exception {
		// Commands 2 and 76 both reach the options screen in these tests; the intent the reader
		// started with REQUEST_OPTIONS is reused, so the screen is built from exactly what the
		// reader sent.
		ReaderStart.step(a, "cmd:" + cmd);
		ShadowActivity.IntentForResult r = ReaderStart.startedFor(a, AlReader3Options.class, AlReader3Activity.REQUEST_OPTIONS);
		// The reader is paused before the options screen is created, in the order Android uses
		// when one activity starts another.
		ins().callActivityOnPause(a);
		return Robolectric.buildActivity(AlReader3Options.class, r.intent).setup();
	}

	/** Closes the options screen, hands its result back and resumes the reader. */
	static void closeOptions(AlReader3Activity a, ActivityController<AlReader3Options> c) {
		// The result code is read from the shadow after the screen is destroyed, so whatever
		// setResult stored before finishing is what the reader receives.
		if (!c.get().isFinishing())
			c.get().finish();
		c.pause().stop().destroy();
		// The reader gets the result code the options screen left; the request intent names only
		// the options class, and the result carries no data.
		shadowOf(a).receiveResult(new Intent(a, AlReader3Options.class), shadowOf(c.get()).getResultCode(), null);
		// The result arrives before the resume, as on a device, so the reader can act on the code
		// before it lays out again.
		ins().callActivityOnResume(a);
		ReaderStart.settle(a);
	}

	/**
	 * Taps a row of the screen's flat list, so the position is the row index in the root adapter,
	 * not the preference's order; rows are matched by identity.
	 */
	static void click(PreferenceScreen screen, Preference p) {
		ListAdapter ad = screen.getRootAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) == p) {
				screen.onItemClick(null, null, i, 0);
				return;
			}
		// A preference that sits inside a nested screen is not in this adapter and ends up here.
		throw new AssertionError("not on the screen: " + p.getTitle());
	}

	/**
	 * Holds the last backup screen opened, so a test can recreate it while a task runs; each
	 * openBackup replaces it.
	 */
	static ActivityController<AlReader3Backup> backup;

	static AlReader3Backup openBackup(AlReader3Activity a) throws Exception {
		// Command 37 must start the backup screen; getNextStartedActivity takes that intent off
		// the queue, so a later check sees only newer starts.
		ReaderStart.step(a, "cmd:37");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(AlReader3Backup.class.getName(), i.getComponent().getClassName());
		ins().callActivityOnPause(a);
		backup = Robolectric.buildActivity(AlReader3Backup.class, i).setup();
		return backup.get();
	}

	/** Presses a backup button, then the OK or a list item of its dialog. */
	static void pressBackup(AlReader3Backup b, int button, int listItem) {
		b.findViewById(button).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// A non-negative listItem answers a list dialog, such as the choice of file to restore; -1
		// presses OK instead.
		if (listItem >= 0)
			shadowOf(d).clickOnItem(listItem);
		else
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Earlier toasts are cleared after the press and before the looper runs, so the latest
		// toast can only come from what this press set off.
		ShadowToast.reset();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a backup button and its dialog's choice; waits for the task. */
	static String backupAction(AlReader3Backup b, int button, int listItem) throws Exception {
		pressBackup(b, button, listItem);
		// Waits on the backup screen's own task manager; the returned text is null if the task
		// showed no toast.
		ReaderStart.settle(b.mAsyncTaskManager);
		return ShadowToast.getTextOfLatestToast();
	}

	static void resume(AlReader3Activity a) {
		// Resuming is what makes the reader take up settings that a backup or restore changed, as
		// settingsAreWrittenOnPauseAndReadOnResume shows.
		ins().callActivityOnResume(a);
		ReaderStart.settle(a);
	}

	@Test
	public void optionsScreenChangesTakeEffectOnReturn() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		String before = page();
		ActivityController<AlReader3Options> c = openOptions(a, 2);
		AlReader3Options o = c.get();
		((ListPreference) o.findPreference("pref_fnt_par_text_p0")).setValue("32");
		((CheckBoxPreference) o.findPreference("pref_inverse_p0")).setChecked(true);
		closeOptions(a, c);

		assertEquals(32, ProfileManager.getFontSize(0));
		assertEquals(0xFF000000, ProfileManager.getColor(ProfileManager.COLOR_BG, false));
		assertEquals(0xFFFFFFFF, ((TextView) a.findViewById(R.id.vis_page)).getCurrentTextColor());
		// At size 32 fewer characters fit on one page, so the first page's text gets shorter.
		assertTrue(page().length() < before.length());
	}

	@Test
	public void optionsResultCodesRunTheirJobs() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		// Command 76 also opens the options screen; the credits entry leaves result code 2, which
		// the reader answers by starting the backup screen.
		ActivityController<AlReader3Options> c = openOptions(a, 76);
		click(c.get().getPreferenceScreen(), c.get().findPreference("Pref_call_credits"));
		assertEquals(2, shadowOf(c.get()).getResultCode());
		closeOptions(a, c);
		assertEquals(AlReader3Backup.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		c = openOptions(a, 2);
		click(c.get().getPreferenceScreen(), c.get().findPreference("Pref_call_bm"));
		// Result code 1 makes the reader show dialog 0.
		assertEquals(1, shadowOf(c.get()).getResultCode());
		closeOptions(a, c);
		assertEquals(Integer.valueOf(0), shadowOf(a).getLastShownDialogId());
		assertTrue(shadowOf(a).getDialogById(0).isShowing());

		// No book format offers a tune, so its entry is off; its code still opens dialog 20.
		c = openOptions(a, 2);
		assertFalse(c.get().findPreference("Pref_call_tune").isEnabled());
		// The entry is disabled and cannot be clicked, so its code is set directly to reach the
		// same handling.
		c.get().setResult(3);
		closeOptions(a, c);
		assertEquals(Integer.valueOf(20), shadowOf(a).getLastShownDialogId());
	}

	@Test
	public void subScreenActionPreferenceSetsWhatATapDoes() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		int size = ProfileManager.getFontSize(0);
		ActivityController<AlReader3Options> c = openOptions(a, 2);
		PreferenceScreen root = c.get().getPreferenceScreen();
		PreferenceScreen taps = null;
		// Keeps the first nested screen in row order; the ternary never replaces a screen already
		// found.
		for (int i = 0; i < root.getRootAdapter().getCount(); i++)
			if (root.getRootAdapter().getItem(i) instanceof PreferenceScreen)
				taps = taps != null ? taps : (PreferenceScreen) root.getRootAdapter().getItem(i);
		click(root, taps);
		assertTrue(taps.getDialog().isShowing());
		AlActionPreference zone5 = (AlActionPreference) taps.findPreference("pref_tap_5");
		// The value is a command index, and the entry shown is the name string of command 14.
		zone5.setValue("14");
		assertEquals(a.getString(ActionCommand.allName[14]), zone5.getEntry());
		taps.getDialog().dismiss();
		closeOptions(a, c);

		// 180,320 is the middle of the 360×640 dp screen set in @Config, which this test takes to
		// be tap zone 5; command 14 is the one that cmd:14 runs, one font size up.
		ReaderStart.step(a, "tap:180:320");
		assertEquals(size + 1, ProfileManager.getFontSize(0));
	}

	@Test
	public void fontSkinBrightnessAndStylePreferences() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		// A skin is a directory ending in .skin under OReader, so an empty directory is enough to
		// be listed.
		new File(PrefManager.getString(R.string.DIR_ROOT) + "OReader/Wood.skin").mkdirs();
		ActivityController<AlReader3Options> c = openOptions(a, 2);
		AlReader3Options o = c.get();

		AlFontPref font = (AlFontPref) o.findPreference("pref_fnt_name_text_p0");
		click(o.getPreferenceScreen(), font);
		ListView fonts = ((AlertDialog) font.getDialog()).getListView();
		// The Monospace row is drawn in its own face: "i" and "W" measure the same with that row's
		// paint.
		Paint mono = ((TextView) fonts.getAdapter().getView(AlFont.getFontNumber("Monospace"), null, fonts)).getPaint();
		assertEquals(mono.measureText("i"), mono.measureText("W"), 0.01f);
		// Picking a row of the font list is enough to set the face; no OK is pressed.
		shadowOf((AlertDialog) font.getDialog()).clickOnItem(AlFont.getFontNumber("Serif"));

		AlSkinPref skin = (AlSkinPref) o.findPreference("pref_skinname_p0");
		click(o.getPreferenceScreen(), skin);
		AlertDialog sd = (AlertDialog) skin.getDialog();
		// Wood.skin is the only skin created, so it is row 0.
		assertEquals("Wood.skin", sd.getListView().getAdapter().getItem(0));
		shadowOf(sd).clickOnItem(0);
		sd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// slide mode: the value lands in bits 8..15 of the profile's brightness
		((AlBrightPreference) o.findPreference("pref_bright_p0")).setValue("120");
		// title alignment: two bits at 32..33 of a long style word
		((ListPreference) o.findPreference("pref_stl_title")).setValue("1");
		closeOptions(a, c);

		// All four changes are checked only after the screen closes, so each must already be
		// stored by then.
		assertEquals("Serif", ProfileManager.getFontName(0));
		assertEquals("Wood.skin", PrefManager.getString(R.string.pref_skinname_p0));
		assertEquals(120, (ProfileManager.getBrigthness() >> 8) & 0xff);
		assertEquals(1, (PrefManager.getLong(R.string.pref_stl_title) >> 32) & 3);
	}

	@Test
	public void theSkinListIsReadAgainWhenItsDialogReopens() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		String root = PrefManager.getString(R.string.DIR_ROOT) + "OReader/";
		new File(root + "Wood.skin").mkdirs();
		new File(root + "Zinc.skin").mkdirs();
		ActivityController<AlReader3Options> c = openOptions(a, 2);
		AlSkinPref skin = (AlSkinPref) c.get().findPreference("pref_skinname_p0");
		click(c.get().getPreferenceScreen(), skin);
		AlertDialog sd = (AlertDialog) skin.getDialog();
		// Row 0 is recorded, then row 1 is picked and the dialog cancelled, so the pick must not
		// stick.
		Object kept = sd.getListView().getAdapter().getItem(0);
		shadowOf(sd).clickOnItem(1);
		sd.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The skin directories are empty, so delete succeeds and row 1's skin is gone from the
		// disk.
		assertTrue(new File(root + sd.getListView().getAdapter().getItem(1)).delete());

		click(c.get().getPreferenceScreen(), skin);
		sd = (AlertDialog) skin.getDialog();
		// One row means the list was read from the disk again rather than kept from the first
		// opening.
		assertEquals(1, sd.getListView().getCount());
		sd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		closeOptions(a, c);
		// OK pressed without a new pick keeps row 0, the skin recorded before.
		assertEquals(kept, PrefManager.getString(R.string.pref_skinname_p0));
	}

	@Test
	public void nextAndPreviousProfileRecolourAndRelayout() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		int daySize = ProfileManager.getFontSize(0);
		// Command 5 moves to the next profile; the night profile has a font size of its own.
		ReaderStart.step(a, "cmd:5");
		assertEquals(1, ProfileManager.getProfileNumber());
		assertNotEquals(daySize, ProfileManager.getFontSize(0));

		// the options screen shows the night profile's own settings
		ActivityController<AlReader3Options> c = openOptions(a, 2);
		// The screen builds its keys from the current profile, so only the _p1 entries exist here.
		assertNull(c.get().findPreference("pref_inverse_p0"));
		((CheckBoxPreference) c.get().findPreference("pref_inverse_p1")).setChecked(true);
		closeOptions(a, c);
		assertEquals(0xFF000000, ProfileManager.getColor(ProfileManager.COLOR_BG, false));
		assertEquals(0xFFFFFFFF, ((TextView) a.findViewById(R.id.vis_page)).getCurrentTextColor());

		// Command 40 goes back to profile 0, which brings back its size and its day colours.
		ReaderStart.step(a, "cmd:40");
		assertEquals(0, ProfileManager.getProfileNumber());
		assertEquals(daySize, ProfileManager.getFontSize(0));
		assertEquals(0xFFFFFFFF, ProfileManager.getColor(ProfileManager.COLOR_BG, false));
		assertEquals(0xFF000000, ((TextView) a.findViewById(R.id.vis_page)).getCurrentTextColor());
	}

	@Test
	public void fontAndLayoutCommands() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		String before = page();
		int size = ProfileManager.getFontSize(0);
		for (int i = 0; i < 3; i++)
			ReaderStart.step(a, "cmd:14");
		assertEquals(size + 3, ProfileManager.getFontSize(0));
		// The stored word holds the size in bits 8..15: with a size of, for example, 20, three
		// steps give 23, and (word >> 8) & 0xff reads 23.
		assertEquals(size + 3, (PrefManager.getInt(R.string.pref_fnt_par_text_p0) >> 8) & 0xff);
		assertTrue(page().length() < before.length());
		ReaderStart.step(a, "cmd:15");
		assertEquals(size + 2, ProfileManager.getFontSize(0));

		int inter = ProfileManager.getFontInter(8);
		ReaderStart.step(a, "cmd:28");
		// Commands 28 and 29 move the interline by one step each way.
		assertEquals(inter + 1, ProfileManager.getFontInter(8));
		ReaderStart.step(a, "cmd:29");
		assertEquals(inter, ProfileManager.getFontInter(8));
		ReaderStart.step(a, "cmd:85"); // preset code 12: one step below zero
		assertEquals(-2, ProfileManager.getFontInter(8));
		ReaderStart.step(a, "cmd:84");
		// Command 84 sets the interline to 6, the top value that incInterline stops at.
		assertEquals(6, ProfileManager.getFontInter(8));

		int gamma = ProfileManager.getGamma();
		ReaderStart.step(a, "cmd:49");
		// One gamma step is 10.
		assertEquals(gamma + 10, ProfileManager.getGamma());
		ReaderStart.step(a, "cmd:50");
		assertEquals(gamma, ProfileManager.getGamma());
		ReaderStart.step(a, "cmd:51");
		assertEquals(1, ProfileManager.getFontWeight(0));
		ReaderStart.step(a, "cmd:52");
		assertEquals(0, ProfileManager.getFontWeight(0));
		ReaderStart.step(a, "cmd:56");
		// Width steps go 100 to 105 and back.
		assertEquals(105, ProfileManager.getFontWidth(0));
		ReaderStart.step(a, "cmd:57");
		assertEquals(100, ProfileManager.getFontWidth(0));
		boolean bold = ProfileManager.getFontBold(0);
		ReaderStart.step(a, "cmd:86");
		assertEquals(!bold, ProfileManager.getFontBold(0));
		ReaderStart.step(a, "cmd:89");
		assertEquals(1, ProfileManager.isTwoColumn());
		ReaderStart.step(a, "cmd:88");
		assertEquals(0, ProfileManager.isTwoColumn());
		// Each pair is a command and the left margin it sets.
		int[][] margins = {{95, -1}, {96, -3}, {97, -7}};
		for (int[] m : margins) {
			ReaderStart.step(a, "cmd:" + m[0]);
			assertEquals(m[1], ProfileManager.getMarg(ProfileManager.MARG_LEFT));
		}
		int indent = ProfileManager.getIndent();
		ReaderStart.step(a, "cmd:99");
		// Command 99 toggles the indent between two values that add up to 2: 0 becomes 2 and 2
		// becomes 0.
		assertEquals(2 - indent, ProfileManager.getIndent());
	}

	@Test
	public void fontFaceDialogAppliesAPickAndCancelGoesBack() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		String face = ProfileManager.getFontName(0);
		ReaderStart.step(a, "cmd:87");
		// Command 87 shows dialog 21; its list is found by that id.
		assertEquals(Integer.valueOf(21), shadowOf(a).getLastShownDialogId());
		AlertDialog d = (AlertDialog) shadowOf(a).getDialogById(21);
		ListView list = (ListView) d.findViewById(2131296653);
		int serif = AlFont.getFontNumber("Serif");
		shadowOf(list).performItemClick(serif);
		// A click applies the face at once, and Cancel puts back the face the reader had before.
		assertEquals("Serif", ProfileManager.getFontName(0));
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(face, ProfileManager.getFontName(0));
	}

	@Test
	public void aPageInMonospaceHasLettersOfOneWidth() throws Exception {
		// A one-paragraph book, so the first line of the first page holds both runs of letters.
		AlReader3Activity a = ReaderStart.start(LayoutPageTest.book("<section><p>iiiii WWWWW</p></section>"));
		ReaderStart.step(a, "cmd:87");
		AlertDialog d = (AlertDialog) shadowOf(a).getDialogById(21);
		shadowOf((ListView) d.findViewById(2131296653)).performItemClick(AlFont.getFontNumber("Monospace"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderStart.settle(a);
		calcVisual.OneItem line = AlApp.main_calc.firstPage.items.get(0);
		String text = new String(line.text, 0, line.count);
		assertTrue(text, text.contains("iiiii WWWWW"));
		// The per-character widths of the laid-out line must match, so the face reached the layout
		// and not only the dialog.
		assertEquals(line.width[text.indexOf('i')], line.width[text.indexOf('W')], 0.01f);
	}

	@Test
	public void brightnessCommandsAndBacklightDialog() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		ReaderStart.step(a, "cmd:20");
		// With the reader's own brightness off, command 20 asks first through dialog 3.
		assertEquals(Integer.valueOf(3), shadowOf(a).getLastShownDialogId());
		((AlertDialog) shadowOf(a).getDialogById(3)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderStart.settle(a);
		// After OK the stored brightness is negative while the reader drives the window
		// brightness; command 38 turns it positive again and gives the window back to the system
		// setting.
		assertTrue(ProfileManager.getBrigthness() < 0);
		float on = a.getWindow().getAttributes().screenBrightness;
		ReaderStart.step(a, "cmd:20");
		float up = a.getWindow().getAttributes().screenBrightness;
		assertTrue(up > on);
		ReaderStart.step(a, "cmd:21");
		ReaderStart.step(a, "cmd:21");
		assertTrue(a.getWindow().getAttributes().screenBrightness < up);
		ReaderStart.step(a, "cmd:38");
		assertTrue(ProfileManager.getBrigthness() > 0);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, a.getWindow().getAttributes().screenBrightness, 0f);
	}

	@Test
	public void einkRefreshDialogSetsTheInterval() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		ReaderStart.step(a, "cmd:90");
		AlertDialog d = (AlertDialog) shadowOf(a).getDialogById(22);
		String[] values = a.getResources().getStringArray(R.array.eink_refresh_values);
		// The checked row is the one whose value matches the current interval.
		assertEquals(Integer.toString(PrefManager.getEINKMax()), values[d.getListView().getCheckedItemPosition()]);
		shadowOf(d).clickOnItem(2);
		assertEquals(Integer.parseInt(values[2]), PrefManager.getEINKMax());
		// A single click both stores the value and closes the dialog.
		assertFalse(d.isShowing());
	}

	@Test
	public void settingsAreWrittenOnPauseAndReadOnResume() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		int size = ProfileManager.getFontSize(0);
		ReaderStart.step(a, "cmd:14");
		// Pausing writes the settings: the size raised by command 14 is in the stored word.
		ins().callActivityOnPause(a);
		android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		int word = sp.getInt("pref_fnt_par_text_p0", 0);
		assertEquals(size + 1, (word >> 8) & 0xff);

		// what is stored is what the next start reads, over what the program holds
		sp.edit().putInt("pref_fnt_par_text_p0", (word & ~0xff00) | (40 << 8)).putString("pref_eink_max", "14").commit();
		resume(a);
		assertEquals(40, ProfileManager.getFontSize(0));
		assertEquals(14, PrefManager.getEINKMax());
	}

	@Test
	public void backupAndRestoreAllSettings() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		int size = ProfileManager.getFontSize(0);
		AlReader3Backup b = openBackup(a);
		// the screen turns while the backup is written: the new screen takes the task and reports it
		List<Runnable> held = ReaderStart.holdTasks();
		pressBackup(b, R.id.btnAllSave, -1);
		// The recreated screen must see the task still working, then take its result once the held
		// runnables run.
		b = backup.recreate().get();
		assertTrue(b.mAsyncTaskManager.isWorking());
		ReaderStart.runHeld(held);
		ReaderStart.settle(b.mAsyncTaskManager);
		assertEquals(a.getString(R.string.msg_SuccessOp), ShadowToast.getTextOfLatestToast());
		resume(a);
		ReaderStart.step(a, "cmd:14");
		ReaderStart.step(a, "cmd:14");

		b = openBackup(a);
		b.findViewById(R.id.btnAllLoad).performClick();
		CharSequence[] items = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems();
		// The restore list may have another row first; the test uses the first row whose name
		// starts with "pref_".
		int pos = items[0].toString().startsWith("pref_") ? 0 : 1;
		assertTrue(items[pos].toString().startsWith("pref_"));
		// This dialog only showed the choices; the real restore presses the button again and picks
		// that row.
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(a.getString(R.string.msg_SuccessOp), backupAction(b, R.id.btnAllLoad, pos));
		resume(a);
		// The backup was taken before the two size steps, so restoring brings back the first size.
		assertEquals(size, ProfileManager.getFontSize(0));
	}

	@Test
	public void backupAndRestoreProfileAndStyle() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		// Setting bit 0x02000000 in this word is what makes the style save button visible, as
		// checked below.
		PrefManager.setInt(R.string.viewAppearanceKey_b, PrefManager.getInt(R.string.viewAppearanceKey_b) | 0x02000000);
		ReaderStart.step(a, "cmd:14");
		int daySize = ProfileManager.getFontSize(0);
		long title = PrefManager.getLong(R.string.pref_stl_title);
		AlReader3Backup b = openBackup(a);
		assertEquals(android.view.View.VISIBLE, b.findViewById(R.id.btnStyleSave).getVisibility());
		backupAction(b, R.id.btnProfileSave, -1);
		backupAction(b, R.id.btnStyleSave, -1);
		resume(a);

		// a profile restore lands in the profile that is current
		ReaderStart.step(a, "cmd:5");
		assertNotEquals(daySize, ProfileManager.getFontSize(0));
		b = openBackup(a);
		assertEquals(a.getString(R.string.msg_SuccessOp), backupAction(b, R.id.btnProfileLoad, 0));
		// the built-in style comes first in the list, then the saved one
		backupAction(b, R.id.btnStyleLoad, 0);
		assertNotEquals(title, PrefManager.getLong(R.string.pref_stl_title));
		backupAction(b, R.id.btnStyleLoad, 1);
		assertEquals(title, PrefManager.getLong(R.string.pref_stl_title));
		resume(a);
		// The restore must not switch profiles: profile 1 stays current and takes the day size.
		assertEquals(1, ProfileManager.getProfileNumber());
		assertEquals(daySize, ProfileManager.getFontSize(0));
	}

	@Test
	public void restoreDefaults() throws Exception {
		AlReader3Activity a = ReaderStart.start(BOOK);
		int size = ProfileManager.getFontSize(0);
		int margin = ProfileManager.getMarg(ProfileManager.MARG_LEFT);
		String base = PrefManager.getString(R.string.DIR_ROOT);
		ReaderStart.step(a, "cmd:14");
		ReaderStart.step(a, "cmd:97");
		// The e-ink dialog's row 0 leaves an interval of 0, which must survive the profile reset.
		ReaderStart.step(a, "cmd:90");
		shadowOf((AlertDialog) shadowOf(a).getDialogById(22)).clickOnItem(0);

		AlReader3Backup b = openBackup(a);
		// A profile reset restores size and margin but leaves the e-ink interval alone.
		backupAction(b, R.id.btnProfileDefault, -1);
		resume(a);
		assertEquals(size, ProfileManager.getFontSize(0));
		assertEquals(margin, ProfileManager.getMarg(ProfileManager.MARG_LEFT));
		assertEquals(0, PrefManager.getEINKMax());

		b = openBackup(a);
		// A full reset brings the interval back to 6 and keeps DIR_ROOT.
		backupAction(b, R.id.btnAllDefault, -1);
		resume(a);
		assertEquals(6, PrefManager.getEINKMax());
		assertEquals(base, PrefManager.getString(R.string.DIR_ROOT));
	}
}
