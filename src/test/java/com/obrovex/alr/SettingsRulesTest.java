/*
 * Tests the rules under the settings jobs without running the reader. It checks how PrefOne parses
 * value texts, how PrefManager keeps each key to one value kind, and how preferences write into
 * shared bit words. It also checks the ranges ProfileManager enforces, how profiles switch and
 * share, the byte format that makeRestore and makeRestoreProfile read, and how read_all treats
 * stored values. Some tests build a bare AlReader3Options screen, whose preferences write to the
 * default SharedPreferences read by stored(); backup files are written byte by byte with rec and
 * file.
 */
package com.obrovex.alr;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the settings jobs rest on: value kinds, bit fields, bounds, profiles, backup files, read_all. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SettingsRulesTest {

	@Before
	public void defaults() throws Exception {
		ReaderStart.keepSettings(true);
		// keepSettings alone does not rebuild the profile state; reinit0 does it from the settings
		// as they now stand.
		ProfileManager.reinit0();
	}

	@After
	public void handBack() throws Exception {
		ReaderStart.keepSettings(false);
	}

	static SharedPreferences stored() {
		// The store that the options screen's preferences write to and that read_all reads.
		return PreferenceManager.getDefaultSharedPreferences(AlApp.main_context);
	}

	/**
	 * Packs weight from bit 24, width in bits 16..23, size in bits 8..15 and bit 0 set, the bit
	 * the bold checkbox toggles; word(140, 7, 150) stores 0x07968C01. reinit0 makes ProfileManager
	 * see it.
	 */
	static void word(int size, int weight, int width) {
		PrefManager.setInt(R.string.pref_fnt_par_text_p0, weight << 24 | width << 16 | size << 8 | 1);
		ProfileManager.reinit0();
	}

	@Test
	public void valueTextsParseByKindAndTheStoreKeepsEachKeyToItsKind() {
		// A style integer accepts hex: "0x1F" is 31, and setDefault returns to that text's value
		// after a restore.
		PrefOne i = new PrefOne(PrefOne.PREF_STYLE | PrefOne.PREF_TYPE_INTEGER, "0x1F");
		assertEquals(31, i.getInt());
		i.setRestoreValue("7");
		assertEquals(7, i.getInt());
		i.setDefault();
		assertEquals(31, i.getInt());
		// 0x100000000 is 2^32, so this works only as a long.
		PrefOne l = new PrefOne(PrefOne.PREF_TYPE_LONG, "0x100000000");
		assertEquals(1L << 32, l.getLong());
		l.setRestoreValue("12");
		assertEquals(12, l.getLong());
		// "TRUE" reads as true and "yes" as false.
		PrefOne b = new PrefOne(PrefOne.PREF_TYPE_BOOLEAN, "TRUE");
		assertTrue(b.getBool());
		b.setRestoreValue("yes");
		assertFalse(b.getBool());
		PrefOne s = new PrefOne(PrefOne.PREF_TYPE_STRING, "Serif");
		// A null restore value leaves an empty string, not null.
		s.setRestoreValue(null);
		assertEquals("", s.getString());
		try {
			new PrefOne(PrefOne.PREF_TYPE_LISTINT, "0x10");
			fail("a list int has no hex form");
		} catch (NumberFormatException e) {
		}

		// the store takes and gives a value only in the kind its key was registered with
		assertFalse(PrefManager.setInt(R.string.pref_eink, 5));
		assertFalse(PrefManager.getBool(R.string.pref_eink));
		assertTrue(PrefManager.setInt(R.string.pref_eink_max, 9));
		assertEquals(9, PrefManager.getInt(R.string.pref_eink_max));
		// A key registered as int gives null as a string and 0 as a long; an unregistered key such
		// as app_name refuses a set and reads 0.
		assertNull(PrefManager.getString(R.string.pref_eink_max));
		assertEquals(0, PrefManager.getLong(R.string.pref_eink_max));
		assertFalse(PrefManager.setString(R.string.app_name, "x"));
		assertEquals(0, PrefManager.getInt(R.string.app_name));
	}

	@Test
	public void bitFieldPreferencesKeepTheOtherBits() {
		AlReader3Options o = Robolectric.buildActivity(AlReader3Options.class).setup().get();
		int word = stored().getInt("pref_fnt_par_text_p0", 0);
		((ListPreference) o.findPreference("pref_fnt_par_text_p0")).setValue("32");
		// Size 32 lands in bits 8..15 (32 << 8 is 0x2000), and every other bit of the word is
		// kept.
		assertEquals((word & ~0xff00) | 32 << 8, stored().getInt("pref_fnt_par_text_p0", 0));
		CheckBoxPreference bold = null;
		for (Preference p : all(o.getPreferenceScreen()))
			if (p instanceof AlIntCheckBoxPreference && "pref_fnt_par_text_p0".equals(p.getKey()))
				bold = (CheckBoxPreference) p;
		bold.setChecked(!bold.isChecked());
		// The bold checkbox shares this key and flips only bit 0.
		assertEquals(((word & ~0xff00) | 32 << 8) ^ 1, stored().getInt("pref_fnt_par_text_p0", 0));

		int flags = stored().getInt("key_view_mode", 0);
		((ListPreference) o.findPreference("key_view_mode")).setValue("2");
		// The view mode list owns the low two bits.
		assertEquals((flags & ~3) | 2, stored().getInt("key_view_mode", 0));

		long style = stored().getLong("pref_stl_title", 0);
		((ListPreference) o.findPreference("pref_stl_title")).setValue("2");
		// The title alignment sits in bits 32..33 of a long; the list still shows "2".
		assertEquals((style & ~(3L << 32)) | 2L << 32, stored().getLong("pref_stl_title", 0));
		assertEquals("2", ((ListPreference) o.findPreference("pref_stl_title")).getValue());
		for (Preference p : all(o.getPreferenceScreen()))
			if (p instanceof AlLongCheckBoxPreference) // bit 34, past the int range
				((CheckBoxPreference) p).setChecked(!((CheckBoxPreference) p).isChecked());
		assertEquals(((style & ~(3L << 32)) | 2L << 32) ^ 1L << 34, stored().getLong("pref_stl_title", 0));

		// an action list holds only the commands of its kind; an unknown stored code shows the first
		AlActionPreference zone = (AlActionPreference) o.findPreference("pref_tap_1");
		AlActionPreference slide = (AlActionPreference) o.findPreference("key_leftright_actionA");
		// A tap zone lists the IS_KEY commands and a slide lists the IS_SLIDE ones, and the two
		// counts differ.
		assertEquals(ActionCommand.getCount(ActionCommand.IS_KEY), zone.getEntries().length);
		assertEquals(ActionCommand.getCount(ActionCommand.IS_SLIDE), slide.getEntries().length);
		assertTrue(zone.getEntries().length != slide.getEntries().length);
		assertEquals(0, zone.findIndexOfValue("250"));
	}

	/**
	 * Depth first: each group comes before its children, and groups are in the list themselves.
	 */
	static java.util.List<Preference> all(PreferenceGroup g) {
		java.util.List<Preference> r = new java.util.ArrayList<Preference>();
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			r.add(g.getPreference(i));
			if (g.getPreference(i) instanceof PreferenceGroup)
				r.addAll(all((PreferenceGroup) g.getPreference(i)));
		}
		return r;
	}

	/** Each layout's preferences store the kind read_all reads back for their key. */
	@Test
	public void everyOptionsLayoutStoresWhatReadAllReads() {
		// Three simple modes (bits 24..25 of viewAppearanceKey_b) by two profiles make six
		// layouts; write_all runs before each build so the screen reads them.
		for (int simple = 0; simple < 3; simple++)
			for (int profile = 0; profile < 2; profile++) {
				PrefManager.setInt(R.string.viewAppearanceKey_b, (PrefManager.getInt(R.string.viewAppearanceKey_b) & ~0x03000000) | simple << 24);
				PrefManager.setInt(R.string.pref_profile_key, profile);
				PrefManager.write_all();
				AlReader3Options o = Robolectric.buildActivity(AlReader3Options.class).setup().get();
				int n = 0;
				for (Preference p : all(o.getPreferenceScreen())) {
					if (p.getKey() == null)
						continue;
					if (p instanceof CheckBoxPreference)
						((CheckBoxPreference) p).setChecked(!((CheckBoxPreference) p).isChecked());
					else if (p instanceof ListPreference)
						((ListPreference) p).setValue(((ListPreference) p).getEntryValues()[1].toString());
					else if (p instanceof EditTextPreference)
						((EditTextPreference) p).setText(((EditTextPreference) p).getText());
					else
						continue;
					n++;
				}
				// More than three changes shows that the layout really had settings on it.
				assertTrue(n > 3);
				PrefManager.read_all();
				for (Preference p : all(o.getPreferenceScreen()))
					if (p.getClass() == CheckBoxPreference.class)
						assertEquals(p.getKey(), ((CheckBoxPreference) p).isChecked(), PrefManager.getBool(
								o.getResources().getIdentifier(p.getKey(), "string", o.getPackageName())));
			}
	}

	@Test
	public void fontSizeWeightAndWidthStayInTheirRanges() {
		word(140, 7, 150);
		// 140, 7 and 150 are the tops of size, weight and width, so nothing rises further.
		assertFalse(ProfileManager.incFont());
		assertFalse(ProfileManager.incWeight());
		assertFalse(ProfileManager.incWidth());
		assertTrue(ProfileManager.decWeight());
		// One weight step down gives 6 in bits 24..26.
		assertEquals(6, PrefManager.getInt(R.string.pref_fnt_par_text_p0) >> 24 & 7);
		// Sizes run from 5 to 140, both ends included.
		assertFalse(ProfileManager.setFontSize(141));
		assertFalse(ProfileManager.setFontSize(4));
		assertTrue(ProfileManager.setFontSize(5));
		assertFalse(ProfileManager.decFont());
		assertEquals(5, PrefManager.getInt(R.string.pref_fnt_par_text_p0) >> 8 & 0xff);

		word(20, 0, 50);
		// 0 and 50 are the floors of weight and width.
		assertFalse(ProfileManager.decWeight());
		assertFalse(ProfileManager.decWidth());
		word(20, 0, 103); // off the ladder
		// A width off the step ladder moves to the step 100; from 130 one step up is 140, and the
		// size in the same word stays 20.
		assertTrue(ProfileManager.incWidth());
		assertEquals(100, ProfileManager.getFontWidth(0));
		word(20, 0, 130);
		assertTrue(ProfileManager.incWidth());
		assertEquals(140, ProfileManager.getFontWidth(0));
		assertEquals(140, PrefManager.getInt(R.string.pref_fnt_par_text_p0) >> 16 & 0xff);
		assertEquals(20, ProfileManager.getFontSize(0));
	}

	@Test
	public void gammaInterlineMarginsAndIndentStayInTheirRanges() {
		PrefManager.setInt(R.string.pref_gamma, 0x64C8); // profile 0: 200, profile 1: 100
		assertFalse(ProfileManager.incGamma());
		assertTrue(ProfileManager.decGamma());
		// Only the low byte changes: 200 becomes 190 (0xBE), and the high byte 0x64 is kept. 50
		// (0x32) is the floor.
		assertEquals(0x64BE, PrefManager.getInt(R.string.pref_gamma));
		PrefManager.setInt(R.string.pref_gamma, 0x6432);
		assertFalse(ProfileManager.decGamma());

		int inter = PrefManager.getInt(R.string.pref_interline_p0);
		ProfileManager.setInterline(6);
		// A stored interline of 6 is the top; a stored 19 reads as -9 and is the bottom.
		assertFalse(ProfileManager.incInterline(true));
		ProfileManager.setInterline(19);
		assertEquals(-9, ProfileManager.getFontInter(8));
		assertFalse(ProfileManager.incInterline(false));
		ProfileManager.setInterline(11);
		assertTrue(ProfileManager.incInterline(true));
		// From a stored 11 one step up reads 0, stored as 0 in the low five bits with the rest of
		// the word kept.
		assertEquals(0, ProfileManager.getFontInter(8));
		assertEquals(inter & ~31, PrefManager.getInt(R.string.pref_interline_p0));
		// a saved style gives the interline back in its stored form
		ProfileManager.setInterline(19);
		ProfileManager.saveOnyxStyle();
		ProfileManager.setInterline(11);
		ProfileManager.restoreOnyxStyle();
		assertEquals(inter & ~31 | 19, PrefManager.getInt(R.string.pref_interline_p0));

		// setMargin(true) refuses at a stored 33 and at -25; from 1 one setMargin(false) works and
		// a second is refused, and toggleMargins(4) leaves the left margin at 0.
		ProfileManager.setMargin(33);
		assertFalse(ProfileManager.setMargin(true));
		ProfileManager.setMargin(-25);
		assertFalse(ProfileManager.setMargin(true));
		ProfileManager.setMargin(1);
		assertTrue(ProfileManager.setMargin(false));
		assertFalse(ProfileManager.setMargin(false));
		assertFalse(ProfileManager.toggleMargins(4));
		assertEquals(0, PrefManager.getInt(R.string.pref_marg_left_p0));

		int indent = ProfileManager.getIndent();
		ProfileManager.toggleIndent();
		// Bits 16..23 of pref_indent1 become 104 when the indent was 0 and 100 otherwise; a second
		// toggle goes back.
		assertEquals(indent == 0 ? 104 : 100, PrefManager.getInt(R.string.pref_indent1) >> 16 & 0xff);
		ProfileManager.toggleIndent();
		assertEquals(indent, ProfileManager.getIndent());
	}

	@Test
	public void profilesWrapAndShareWhatTheFlagsSay() {
		// Two profiles, so previous from 0 and next from 1 both wrap.
		ProfileManager.changeProfilePrev0();
		assertEquals(1, ProfileManager.getProfileNumber());
		ProfileManager.changeProfileNext0();
		assertEquals(0, ProfileManager.getProfileNumber());
		assertEquals(0, PrefManager.getInt(R.string.pref_profile_key));
		// A stored profile 3 is out of range and reinit0 sets it back to 0.
		PrefManager.setInt(R.string.pref_profile_key, 3);
		ProfileManager.reinit0();
		assertEquals(0, PrefManager.getInt(R.string.pref_profile_key));

		// nothing shared: each profile keeps its own
		ProfileManager.setMargin(-9);
		ProfileManager.changeProfileNext0();
		int nightSize = ProfileManager.getFontSize(0);
		assertTrue(ProfileManager.getMargins() != -9);
		ProfileManager.changeProfileNext0();

		// bit 8 margins, bit 7 brightness, bits 5-6 = 2 font size only
		PrefManager.setInt(R.string.viewAppearanceKey_b, (PrefManager.getInt(R.string.viewAppearanceKey_b) & ~0x1e0) | 0x180 | 2 << 5);
		ProfileManager.setBrigthness(0x80007800);
		ProfileManager.setFontSize(nightSize + 7);
		ProfileManager.changeProfileNext0();
		assertEquals(-9, ProfileManager.getMargins());
		assertEquals(0x80007800, ProfileManager.getBrigthness());
		assertEquals(nightSize + 7, ProfileManager.getFontSize(0));
		assertTrue(ProfileManager.getFontBold(0)); // the night word keeps its own bits
	}

	static final String BACKUP = "OReader/backup/";

	/** One record as the program writes it: the check, key=value, CR LF, in the given UTF-16 form. */
	static void rec(ByteArrayOutputStream out, String key, String val, int check, String cs) throws Exception {
		// Example: key "PREF_EINK_MAX" (13) and value "9" (1) give the check 13 ^ 1 = 12, so the
		// record reads "12PREF_EINK_MAX=9\r\n".
		String s = check + key + "=" + val + "\r\n";
		// Java's "UTF-16" writes big-endian text with a byte order mark for each call; for
		// little-endian the mark is added by hand.
		out.write(cs.equals("UTF-16LE") ? ("\ufeff" + s).getBytes(cs) : s.getBytes(cs));
	}

	static void rec(ByteArrayOutputStream out, String key, String val, String cs) throws Exception {
		rec(out, key, val, key.length() ^ val.length(), cs);
	}

	static String file(String name, ByteArrayOutputStream out) throws Exception {
		// Files go under DIR_ROOT in OReader/backup/; the name without its extension is what the
		// restore calls take, so "t.alrbackup" becomes "t".
		File f = new File(PrefManager.getString(R.string.DIR_ROOT) + BACKUP + name);
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(f);
		o.write(out.toByteArray());
		o.close();
		return name.substring(0, name.lastIndexOf('.'));
	}

	@Test
	public void backupRecordsPassTheirCheckInEitherByteOrder() throws Exception {
		for (String cs : new String[] {"UTF-16", "UTF-16LE"}) {
			PrefManager.setDefaultAll();
			PrefManager.setInt(R.string.pref_version, 2);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			rec(out, "PREF_EINK_MAX", "9", cs);
			// "pref_posmode" (12) and "11" (2) need the check 14; with 3 the record is dropped and
			// the default 10 stays.
			rec(out, "pref_posmode", "11", 3, cs); // wrong check: dropped
			rec(out, "pref_profile_key", "1", cs); // never restored
			rec(out, "pref_version", "0", cs);
			rec(out, "pref_clock_p0", "true", cs);
			// The star ends the records.
			out.write("*".getBytes(cs));
			assertTrue(cs, PrefManager.makeRestore(file("t.alrbackup", out)));
			assertEquals(cs, 9, PrefManager.getEINKMax());
			// The key is matched whatever its case, and a restore also writes the value to the
			// store.
			assertEquals(10, PrefManager.getInt(R.string.pref_posmode));
			assertEquals(0, PrefManager.getInt(R.string.pref_profile_key));
			assertEquals(2, PrefManager.getInt(R.string.pref_version));
			assertTrue(PrefManager.getBool(R.string.pref_clock_p0));
			assertEquals("9", stored().getString("pref_eink_max", null));
		}
	}

	@Test
	public void aCorruptOrMissingBackupIsRefusedAndNothingSaved() throws Exception {
		String saved = stored().getString("pref_eink_max", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rec(out, "pref_eink_max", "9", "UTF-16");
		// A valid record comes first, yet the failed block refuses the whole file and the store
		// keeps its old value.
		out.write("4.5STOREFONT=/a.ttf;".getBytes("UTF-16")); // a block length that is no number
		out.write(new byte[] {1, 2, 3, 4});
		assertFalse(PrefManager.makeRestore(file("bad.alrbackup", out)));
		assertEquals(saved, stored().getString("pref_eink_max", null));
		assertFalse(PrefManager.makeRestore("none"));
		assertFalse(PrefManager.makeRestoreProfile("none"));
	}

	@Test
	public void profileBackupRescalesFontsAndKeepsImagesInsideTheFolder() throws Exception {
		String base = PrefManager.getString(R.string.DIR_ROOT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rec(out, "INDPI", "320", "UTF-16");
		rec(out, "ADD2", "Test.skin", "UTF-16");
		// The size byte is 0x28 (40) at 320 dpi; at this mdpi screen (160 dpi) it becomes 40 × 160
		// / 320 = 20.
		rec(out, "FNT_PAR0", Integer.toString(0x642801), "UTF-16"); // size 40 at 320 dpi
		byte[] odd = {1, 2, 3, 4, 5};
		// The leading 5 is the length of the bytes that follow the semicolon; the image goes into
		// the skin named by ADD2.
		out.write("5STOREIMAGE=/textback.png;".getBytes("UTF-16"));
		out.write(odd);
		out.write(0); // an odd block is padded so that the text after it stays aligned
		out.write("4STOREIMAGE=/../../evil.png;".getBytes("UTF-16"));
		out.write(new byte[] {9, 9, 9, 9});
		rec(out, "CLRINV0", "true", "UTF-16");
		out.write("*".getBytes("UTF-16"));
		assertTrue(PrefManager.makeRestoreProfile(file("p.alrprofile", out)));

		assertEquals(20, PrefManager.getInt(R.string.pref_fnt_par_text_p0) >> 8 & 0xff);
		assertEquals("Test.skin", PrefManager.getString(R.string.pref_skinname_p0));
		File img = new File(base + "OReader/Test.skin/textback.png");
		assertEquals(5, img.length());
		// The path that climbs out of the folder writes nothing at the root.
		assertFalse(new File(base + "evil.png").exists());
		assertTrue(PrefManager.getBool(R.string.pref_inverse_p0));
	}

	@Test
	public void readAllKeepsHeldValuesForAbsentKeysAndMendsPaths() throws Exception {
		// The key is absent after the store is cleared, so the held 3 must stay.
		PrefManager.setInt(R.string.pref_eink_max, 3);
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "reader");
		dir.mkdirs();
		stored().edit().clear().putString("DIR_ROOT", " " + dir.getPath() + " ").putString("pref_path_cache", "")
				.putInt("pref_version", 0).putInt("pref_animator", 0x10241).putString("pref_posmode", "12").commit();
		PrefManager.read_all();
		assertEquals(3, PrefManager.getEINKMax());
		assertEquals(12, PrefManager.getInt(R.string.pref_posmode));
		// The root path is trimmed, gets a trailing slash, and its backup folder is made.
		assertEquals(dir.getPath() + "/", PrefManager.getString(R.string.DIR_ROOT));
		assertTrue(new File(dir, "OReader/backup").isDirectory());
		// An empty cache path falls back to external storage.
		assertEquals(AlApp.ExtStorage + "/", PrefManager.getString(R.string.pref_path_cache));
		assertEquals(2, PrefManager.getInt(R.string.pref_version));
		// At stored version 0, read_all raises the version to 2 and turns the animator 0x10241
		// into 0x10281: the low byte goes from 0x41 to 0x81 and the rest is kept.
		assertEquals(0x10281, PrefManager.getAnimator());
	}
}
