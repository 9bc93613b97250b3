/*
 * Holds the display settings of the active profile (colors, margins, fonts, interline, brightness,
 * gamma, two-page layout and background skin) as static state loaded from PrefManager for profile
 * index 0 to 3. reinit0 loads the saved profile at start, and changeProfileNext0 and
 * changeProfilePrev0 move the index and call reloadProfile. reloadProfile copies any shared
 * settings from the profile being left, unpacks the packed preference words into the arrays,
 * applies the PrefManager overrides, rebuilds the skin drawables through reload_skin and then
 * calls AlApp.ourInstance.changeProfile. Most getters read only the in-memory arrays, while the
 * inc, dec and set methods change both the arrays and the active profile's keys, so they rely on
 * reloadProfile having run for that profile.
 */
package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static-only holder: the private constructor below blocks instances, so every caller shares one
 * set of loaded values through the class methods.
 */
public class ProfileManager {
	private ProfileManager() {
	}

	/**
	 * Indices into colors. Values 0 to 22 are loaded per profile in reloadProfile and persisted by
	 * setColor; COLOR_MARK and COLOR_SELECT get alpha 0x60 on load, the rest get 0xFF.
	 */
	public final static int COLOR_TEXT = 0;

	public final static int COLOR_BG = 1;

	public final static int COLOR_TITLE = 2;

	public final static int COLOR_LINK = 3;

	public final static int COLOR_BOLD = 4;

	public final static int COLOR_ITALIC = 5;

	public final static int COLOR_BOLDITALIC = 6;

	public final static int COLOR_STATUSTEXT = 7;

	public final static int COLOR_PROGRESSLINE = 8;

	public final static int COLOR_MARK = 9;

	public final static int COLOR_SELECT = 10;

	public final static int COLOR_ASLINE = 11;

	public final static int COLOR_PROGRESSBATTERY = 12;

	public final static int COLOR_CLOCK = 13;

	public final static int COLOR_CUSTOM1 = 14;

	public final static int COLOR_CUSTOM2 = 15;

	public final static int COLOR_CUSTOM3 = 16;

	public final static int COLOR_CUSTOM4 = 17;

	public final static int COLOR_CUSTOM5 = 18;

	public final static int COLOR_SHADOW = 19;

	public final static int COLOR_CODE = 20;

	public final static int COLOR_BUTTONPANEL = 21;

	public final static int COLOR_BUTTON = 22;

	/**
	 * Highest index that getColor and setColor accept; colors has MAX_COLOR + 1 slots, so indices
	 * 23 to 32 are never filled by reloadProfile and read as 0 unless setColor writes them.
	 */
	public final static int MAX_COLOR = 32;

	/**
	 * Slots of the per-font arrays. After reloadProfile, FONT_STATUS (3) is the only font besides
	 * FONT_TEXT whose size is absolute; the others store a signed offset that is added to the
	 * FONT_TEXT size.
	 */
	public final static int FONT_TEXT = 0;

	public final static int FONT_TITLE = 1;

	public final static int FONT_CODE = 2;

	public final static int FONT_STATUS = 3;

	public final static int FONT_FLET = 4;

	public final static int FONT_CUSTOM1 = 5;

	public final static int FONT_CUSTOM2 = 6;

	/**
	 * Length of every per-font array, so font indices 0 to 6 are valid and the getters return a
	 * fallback value outside that range.
	 */
	private final static int MAX_FONT = 7;

	/**
	 * Tile flags passed to getCustomSkin as a bitmask: bit 0 sets X repeat and bit 4 sets Y
	 * repeat, so TILE_XY_REPEAT (17) is both bits together and 0 leaves the bitmap unrepeated.
	 */
	private final static int TILE_NONE = 0;

	private final static int TILE_X_REPEAT = 1;

	private final static int TILE_Y_REPEAT = 16;

	private final static int TILE_XY_REPEAT = 17;

	/**
	 * Font sharing modes decoded from bits 5 and 6 of the sharing word. FACE copies only the font
	 * names to the new profile, SIZE also copies the size byte of each packed font word, and ALL
	 * copies the packed words and the interline word whole.
	 */
	private final static int UNIONFONT_NONE = 0;

	private final static int UNIONFONT_FACE = 1;

	private final static int UNIONFONT_SIZE = 2;

	private final static int UNIONFONT_ALL = 3;

	/**
	 * Presets for toggleMargins, which turns SMALL, NORMAL and BIG into -1, -3 and -7 for all four
	 * sides.
	 */
	public static final int MARGIN_SMALL = 1;

	public static final int MARGIN_NORMAL = 2;

	public static final int MARGIN_BIG = 3;

	/**
	 * Positions in marg read by getMarg; only 0 to 3 are returned even though marg has seven
	 * slots.
	 */
	public static final int MARG_LEFT = 0;

	public static final int MARG_TOP = 1;

	public static final int MARG_RIGHT = 2;

	public static final int MARG_BOTTOM = 3;

	private static boolean is_transpimage = true;

	/**
	 * Mask ANDed into a color by getColor when transparency is requested. -1 has every bit set, so
	 * it leaves colors unchanged until reloadProfile sets 0xE5, 0xCC or 0xB3 as the alpha byte.
	 */
	private static int text_transparent = -1;

	/**
	 * Holds 0 or 1 once reloadProfile has run. A stored value of 2 means automatic mode and is
	 * turned into 1 for a screen wider than tall and 0 otherwise, both in reloadProfile and in
	 * reloadTwoPage.
	 */
	private static int two_pages = 0;

	private static int[] colors = new int[MAX_COLOR+1];

	/**
	 * Margins of the active profile, filled in MARG_LEFT, MARG_TOP, MARG_RIGHT, MARG_BOTTOM order
	 * from four per-profile keys; setMargin and toggleMargins write one value to all four slots.
	 */
	private static int[] marg = new int[4 + 3];

	private static int[] fontsize = new int[MAX_FONT];

	private static String[] fontname = new String[MAX_FONT];

	private static int[] fontweigth = new int[MAX_FONT];

	private static int[] fontwidth = new int[MAX_FONT];

	/**
	 * Raw interline codes. Slots 0 to 6 come from bits 2 to 6 of each packed font word, and slots
	 * 8, 9 and 10 come from three 5-bit fields of the per-profile interline word; getFontInter
	 * turns the codes into signed steps.
	 */
	private static int[] fontinter = new int[3 + MAX_FONT + 1];

	/**
	 * Letter spacing factor. Only FONT_TEXT reads it from preferences; reloadProfile fixes the
	 * other fonts at 1.0.
	 */
	private static float[] fontspace = new float[MAX_FONT];

	private static boolean[] fontbold = new boolean[MAX_FONT];

	private static boolean[] fontitalic = new boolean[MAX_FONT];

	private static boolean clock_under_text = true;

	private static boolean use_cleartype = true;

	private static int first_letter = 0;

	public static boolean classicFirstLetter = false;

	/**
	 * Index of the active profile. Every switch in this class handles 0 to 3. changeProfileNext0,
	 * changeProfilePrev0 and reinit0 persist it under one preference key.
	 */
	private static int profile = 0;

	/**
	 * Packed brightness value of the active profile. getPaintValueString reads its high byte in
	 * slide mode and its low three bits otherwise; it is -1 until reloadProfile runs.
	 */
	private static int brightness = -1;

	/**
	 * Gamma of the active profile. It is one byte of a shared word in which each profile owns a
	 * byte, with profile 0 in the lowest.
	 */
	private static int gamma = 0;

	/**
	 * Snapshot written by saveOnyxStyle and applied back by restoreOnyxStyle; these fields stay
	 * null or 0 until saveOnyxStyle has run.
	 */
	private static String onyxStyleFont;

	private static int onyxStyleIndent;

	private static int onyxStyleMargin;

	private static int onyxStyleSize;

	private static int onyxStyleSpace;

	/**
	 * Allowed validBacklight steps in ascending order. Entries below 100 appear in the slide lists
	 * as negative percentages, and only when enabled. Entries from 101 up appear as percentages
	 * above 100 and are filtered by getMinSlideBacklight. 100 itself is absent.
	 */
	private static final int validBacklight[] = { 30, 50, 60, 70, 80, 85, 90,
			95, 101, 103, 105, 107, 110, 115, 120, 125, 130, 140, 150, 160,
			175, 200 };

	/**
	 * Values of skin_flag0. reloadProfile keeps only 0 and 3 to 7 and maps anything else,
	 * including 1 and 2, to SKIN_NONE.
	 */
	public final static int SKIN_NONE = 0;

	public final static int SKIN_CUSTOM = 3;

	public final static int SKIN_DEFAULT_MOZAIC_WHITE = 4;

	public final static int SKIN_DEFAULT_MOZAIC_BLACK = 5;

	public final static int SKIN_DEFAULT_9PNG_WHITE = 6;

	public final static int SKIN_DEFAULT_9PNG_BLACK = 7;

	/**
	 * Values of skin_flag1, set by reload_skin for SKIN_CUSTOM. ONE means a single mosaic or
	 * whole-page image was found; SELF means the page is built from separate back, text, header
	 * and status images. useBackgroundType0 ORs this flag with skin_flag0.
	 */
	public final static int SKIN_CUSTOM_ONE = 256;

	public final static int SKIN_CUSTOM_SELF = 512;

	/**
	 * Selectors for getPaintValueString and getPaintValueName, which return a formatted value and
	 * its label for the same index.
	 */
	public final static int PAINTVALUE_BACKLIGHT = 1;

	public final static int PAINTVALUE_FONT = 2;

	public final static int PAINTVALUE_AS = 3;

	public final static int PAINTVALUE_WEIGHT = 4;

	public final static int PAINTVALUE_GAMMA = 5;

	public final static int PAINTVALUE_PROFILE = 7;

	public final static int PAINTVALUE_INTERLEAVE = 6;

	public final static int PAINTVALUE_WIDTH = 8;

	public final static int PAINTVALUE_NETSYNC = 9;

	/**
	 * Active skin type. The background getters return null whenever it is SKIN_NONE or a value
	 * they do not list.
	 */
	private static int skin_flag0 = SKIN_NONE;

	private static int skin_flag1 = SKIN_CUSTOM_ONE;

	/**
	 * Folder of the custom skin: the stored name prefixed by a directory from another preference
	 * string and a fixed subfolder, or "None" when no name is stored.
	 */
	private static String skinName = "None";

	/**
	 * Drawables built by reload_skin. Each one is set to null at the start of every reload, so a
	 * skin change never keeps an image from the previous skin.
	 */
	private static Drawable pict_background_back;

	private static Drawable pict_background_header;

	private static Drawable pict_background_status;

	private static Drawable pict_background_main0;

	/**
	 * File names looked up under skinName by reload_skin; the mosaic names are tried first, in the
	 * order bmp, jpg, png.
	 */
	public static final String IMAGE_CUSTOM_MOZAIC1 = "/mozaic.bmp";

	public static final String IMAGE_CUSTOM_MOZAIC2 = "/mozaic.jpg";

	public static final String IMAGE_CUSTOM_MOZAIC3 = "/mozaic.png";

	public static final String IMAGE_CUSTOM_PNGONE2PAGES = "/all2page.9.png";

	public static final String IMAGE_CUSTOM_PNGONE = "/all.9.png";

	public static final String IMAGE_CUSTOM_PNGTEXT2PAGES = "/text2page.9.png";

	public static final String IMAGE_CUSTOM_PNGTEXT = "/text.9.png";

	public static final String IMAGE_CUSTOM_PNGHEADER = "/header.9.png";

	public static final String IMAGE_CUSTOM_PNGSTATUS = "/status.9.png";

	public static final String IMAGE_CUSTOM_PNGBACK1 = "/textback.jpg";

	public static final String IMAGE_CUSTOM_PNGBACK2 = "/textback.png";

	public static final String IMAGE_CUSTOM_PNGBACK3 = "/textback1p.png";

	public static final String IMAGE_CUSTOM_PNGBACK4 = "/textback2p.png";

	/**
	 * Scratch buffer given to BitmapFactory as inTempStorage for every decode in getCustomSkin, so
	 * all custom skin images reuse the same 16 KB array.
	 */
	private static byte[] decodeTempStorage = new byte[16384];

	public static void emptycall() {
		return;
	}

	/**
	 * Moves to the next profile, wrapping to 0 after the last one counted by PrefManager, stores
	 * the new index and reloads. With 3 profiles and profile 2 active, profile becomes 3, which is
	 * not below the count, so it wraps to 0.
	 */
	public static void changeProfileNext0() {
		Log.e("start changeProfile", Integer.toString(profile));

		int profile0 = profile;
		profile++;

		if (profile >= PrefManager.getCountProfiles())
			profile = 0;

		PrefManager.setInt(2131624616, profile);

		// The old index goes to reloadProfile so that shared settings can be copied from the
		// profile being left; profile must already hold the new index at this point.
		reloadProfile(profile0);

		Log.e("end changeProfile", Integer.toString(profile));
	}

	/**
	 * Mirror of changeProfileNext0: steps back and wraps below 0 to the last profile, so with four
	 * profiles counted it goes from 0 to 3.
	 */
	public static void changeProfilePrev0() {
		int profile0 = profile;

		profile--;

		if (profile < 0)
			profile = PrefManager.getCountProfiles() - 1;

		PrefManager.setInt(2131624616, profile);

		reloadProfile(profile0);
	}

	// profile0 is the previously active profile, or -1 on first load;
	// shared settings are copied from it into the new profile
	private static void reloadProfile(int profile0) {
		// On the first load (profile0 == -1) the share flags stay false and 0, so nothing is
		// copied between profiles.
		boolean share_margin = false, share_brightness = false;
		int share_fonts = 0;

		// Sharing word: bit 7 shares brightness, bit 8 shares margins, and bits 5 and 6 select the
		// UNIONFONT mode. For 0x1E0 all three are set and the font mode is 3, UNIONFONT_ALL.
		if (profile0 != -1) {
			share_brightness = (PrefManager.getInt(2131624588) & 0x80) != 0;
			share_margin = (PrefManager.getInt(2131624588) & 0x100) != 0;
			share_fonts = (PrefManager.getInt(2131624588) >> 5) & 3;
		}

		// Packed font words, one per font slot, read from the active profile's keys and unpacked
		// after the switch. skin keeps the raw stored value for the second check after the switch.
		int fm_a = 0, fm_b = 0, fm_c = 0, fm_d = 0, fm_e = 0, fm_h = 0, fm_g = 0;
		int skin = 0;
		int inter;

		// The four cases perform the same steps, with keys offset by the profile number and the
		// gamma byte shifted by 8 per profile; a change to one case has to be repeated in the
		// other three.
		switch (profile) {
		case 0:
			// Stored colors are 24-bit RGB, and adding the alpha byte makes them opaque: stored
			// 0x123456 becomes 0xFF123456.
			colors[COLOR_TEXT] = 0xFF000000 + PrefManager.getInt(2131624381);
			colors[COLOR_BG] = 0xFF000000 + PrefManager.getInt(2131624385);
			colors[COLOR_TITLE] = 0xFF000000 + PrefManager.getInt(2131624389);
			colors[COLOR_LINK] = 0xFF000000 + PrefManager.getInt(2131624393);
			colors[COLOR_BOLD] = 0xFF000000 + PrefManager.getInt(2131624397);
			colors[COLOR_ITALIC] = 0xFF000000 + PrefManager.getInt(2131624401);
			colors[COLOR_BOLDITALIC] = 0xFF000000 + PrefManager.getInt(2131624405);
			colors[COLOR_STATUSTEXT] = 0xFF000000 + PrefManager.getInt(2131624409);
			colors[COLOR_PROGRESSLINE] = 0xFF000000 + PrefManager.getInt(2131624413);
			// Marker and selection colors get alpha 0x60 instead of 0xFF, so they are drawn partly
			// transparent over the page.
			colors[COLOR_MARK] = 0x60000000 + PrefManager.getInt(2131624417);
			colors[COLOR_SELECT] = 0x60000000 + PrefManager.getInt(2131624421);
			colors[COLOR_ASLINE] = 0xFF000000 + PrefManager.getInt(2131624425);
			colors[COLOR_PROGRESSBATTERY] = 0xFF000000 + PrefManager.getInt(2131624429);

			colors[COLOR_CLOCK] = 0xFF000000 + PrefManager.getInt(2131624433);
			colors[COLOR_CUSTOM1] = 0xFF000000 + PrefManager.getInt(2131624437);
			colors[COLOR_CUSTOM2] = 0xFF000000 + PrefManager.getInt(2131624441);
			colors[COLOR_CUSTOM3] = 0xFF000000 + PrefManager.getInt(2131624445);
			colors[COLOR_CUSTOM4] = 0xFF000000 + PrefManager.getInt(2131624449);
			colors[COLOR_CUSTOM5] = 0xFF000000 + PrefManager.getInt(2131624453);
			colors[COLOR_SHADOW] = 0xFF000000 + PrefManager.getInt(2131624457);
			colors[COLOR_CODE] = 0xFF000000 + PrefManager.getInt(2131624461);
			colors[COLOR_BUTTONPANEL] = 0xFF000000 + PrefManager.getInt(2131624465);
			colors[COLOR_BUTTON] = 0xFF000000 + PrefManager.getInt(2131624469);

			// Shared margins: the four keys of the profile being left are copied into this
			// profile's keys before they are read. The nested conditional picks the old profile's
			// key and falls to its last choice for any other number.
			if (share_margin && profile != profile0) {
				PrefManager.setInt(2131624645, PrefManager.getInt(profile0 == 1 ? 2131624646 : profile0 == 2 ? 2131624647 : 2131624648));
				PrefManager.setInt(2131624637, PrefManager.getInt(profile0 == 1 ? 2131624638 : profile0 == 2 ? 2131624639 : 2131624640));
				PrefManager.setInt(2131624641, PrefManager.getInt(profile0 == 1 ? 2131624642 : profile0 == 2 ? 2131624643 : 2131624644));
				PrefManager.setInt(2131624633, PrefManager.getInt(profile0 == 1 ? 2131624634 : profile0 == 2 ? 2131624635 : 2131624636));
			}

			marg[0] = PrefManager.getInt(2131624637);
			marg[1] = PrefManager.getInt(2131624645);
			marg[2] = PrefManager.getInt(2131624641);
			marg[3] = PrefManager.getInt(2131624633);

			// In every sharing mode except NONE, the in-memory names, which still belong to the
			// profile being left, are written into this profile's name keys and then read back.
			if (share_fonts != UNIONFONT_NONE && profile != profile0) {
				PrefManager.setString(2131624479, fontname[0]);
				PrefManager.setString(2131624483, fontname[1]);
				PrefManager.setString(2131624487, fontname[2]);
				PrefManager.setString(2131624491, fontname[3]);
				PrefManager.setString(2131624495, fontname[4]);
				PrefManager.setString(2131624499, fontname[5]);
				PrefManager.setString(2131624503, fontname[6]);
			}

			fontname[0] = PrefManager.getString(2131624479);
			fontname[1] = PrefManager.getString(2131624483);
			fontname[2] = PrefManager.getString(2131624487);
			fontname[3] = PrefManager.getString(2131624491);
			fontname[4] = PrefManager.getString(2131624495);
			fontname[5] = PrefManager.getString(2131624499);
			fontname[6] = PrefManager.getString(2131624503);

			// ALL copies each packed font word whole. SIZE keeps this profile's word and takes
			// only the old size byte (bits 8 to 15): own 0x00641400 with old 0x00641800 gives
			// 0x00641800.
			if (share_fonts == UNIONFONT_ALL && profile != profile0) {
				PrefManager.setInt(2131624507, PrefManager.getInt(profile0 == 1 ? 2131624508 : profile0 == 2 ? 2131624509 : 2131624510));
				PrefManager.setInt(2131624511, PrefManager.getInt(profile0 == 1 ? 2131624512 : profile0 == 2 ? 2131624513 : 2131624514));
				PrefManager.setInt(2131624515, PrefManager.getInt(profile0 == 1 ? 2131624516 : profile0 == 2 ? 2131624517 : 2131624518));
				PrefManager.setInt(2131624519, PrefManager.getInt(profile0 == 1 ? 2131624520 : profile0 == 2 ? 2131624521 : 2131624522));
				PrefManager.setInt(2131624523, PrefManager.getInt(profile0 == 1 ? 2131624524 : profile0 == 2 ? 2131624525 : 2131624526));
				PrefManager.setInt(2131624527, PrefManager.getInt(profile0 == 1 ? 2131624528 : profile0 == 2 ? 2131624529 : 2131624530));
				PrefManager.setInt(2131624531, PrefManager.getInt(profile0 == 1 ? 2131624532 : profile0 == 2 ? 2131624533 : 2131624534));
			} else if (share_fonts == UNIONFONT_SIZE && profile != profile0) {
				PrefManager.setInt(2131624507, (PrefManager.getInt(2131624507) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 1 ? 2131624508 : profile0 == 2 ? 2131624509 : 2131624510) & 0x0000ff00));
				PrefManager.setInt(2131624511, (PrefManager.getInt(2131624511) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 1 ? 2131624512 : profile0 == 2 ? 2131624513 : 2131624514) & 0x0000ff00));
				PrefManager.setInt(2131624515, (PrefManager.getInt(2131624515) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 1 ? 2131624516 : profile0 == 2 ? 2131624517 : 2131624518) & 0x0000ff00));
				PrefManager.setInt(2131624519, (PrefManager.getInt(2131624519) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 1 ? 2131624520 : profile0 == 2 ? 2131624521 : 2131624522) & 0x0000ff00));
				PrefManager.setInt(2131624523, (PrefManager.getInt(2131624523) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 1 ? 2131624524 : profile0 == 2 ? 2131624525 : 2131624526) & 0x0000ff00));
				PrefManager.setInt(2131624527, (PrefManager.getInt(2131624527) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 1 ? 2131624528 : profile0 == 2 ? 2131624529 : 2131624530) & 0x0000ff00));
				PrefManager.setInt(2131624531, (PrefManager.getInt(2131624531) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 1 ? 2131624532 : profile0 == 2 ? 2131624533 : 2131624534) & 0x0000ff00));
			}

			fm_a = PrefManager.getInt(2131624507);
			fm_b = PrefManager.getInt(2131624511);
			fm_c = PrefManager.getInt(2131624515);
			fm_d = PrefManager.getInt(2131624519);
			fm_e = PrefManager.getInt(2131624523);
			fm_h = PrefManager.getInt(2131624527);
			fm_g = PrefManager.getInt(2131624531);

			// The interline word is shared only in ALL mode, so SIZE and FACE keep this profile's
			// own line spacing.
			if (share_fonts == UNIONFONT_ALL && profile != profile0) {
				PrefManager.setInt(2131624608, PrefManager.getInt(profile0 == 1 ? 2131624609 : profile0 == 2 ? 2131624610 : 2131624611));
			}

			inter = PrefManager.getInt(2131624608);

			// Bits 0-4, 5-9 and 10-14 of the interline word feed fontinter slots 8, 9 and 10. For
			// 0x8443, slot 8 gets 3, slot 9 gets 2, slot 10 gets 1, and inter >> 15 is 1.
			fontinter[8] = (inter & 31);
			fontinter[9] = ((inter >> 5) & 31);
			fontinter[10] = ((inter >> 10) & 31);
			// Bits 15 and up set the alpha of text_transparent: 1, 2 and 3 give 0xE5, 0xCC and
			// 0xB3 (about 90, 80 and 70 percent); any other value leaves it opaque.
			text_transparent = 0xFFFFFFFF;
			switch (inter >> 15) {
			case 1:
				text_transparent = 0xE5FFFFFF;
				break;
			case 2:
				text_transparent = 0xCCFFFFFF;
				break;
			case 3:
				text_transparent = 0xB3FFFFFF;
				break;
			default:
				break;
			}

			// skin_flag0 is checked here and again by the switch on skin after this one; both
			// checks map 1, 2 and values above 7 to SKIN_NONE.
			skin = PrefManager.getInt(2131624617);
			skin_flag0 = skin;

			if ((skin_flag0 != SKIN_NONE && skin_flag0 < SKIN_CUSTOM)
					|| skin_flag0 > SKIN_DEFAULT_9PNG_BLACK)
				skin_flag0 = SKIN_NONE;

			skinName = PrefManager.getString(2131624621);
			if (skinName == null)
				skinName = "None";
			else
				skinName = PrefManager.getString(2131624572)
						+ "OReader/" + skinName;

			// These layout values are per profile and never shared. two_pages may still be 2 here
			// and is resolved after the switch.
			clock_under_text = PrefManager.getBool(2131624600);
			two_pages = PrefManager.getInt(2131624629);
			use_cleartype = PrefManager.getBool(2131624475);
			first_letter = PrefManager.getInt(2131624604);
			is_transpimage = PrefManager.getBool(2131624625);

			// With shared brightness the old profile's value is copied into this profile's key, so
			// afterwards both profiles hold the same value.
			if (share_brightness && profile != profile0) {
				PrefManager.setInt(2131624596, PrefManager.getInt(profile0 == 1 ? 2131624597 : profile0 == 2 ? 2131624598 : 2131624599));
			}

			brightness = PrefManager.getInt(2131624596);
			// All profiles keep gamma in one word. Profile 0 uses the low byte, so 0x6E5A6478
			// gives 0x78 (120) here, while the other cases shift by 8, 16 or 24 first.
			gamma = PrefManager.getInt(2131624593);
			gamma = gamma & 0xFF;

			break;

		case 1:
			colors[COLOR_TEXT] = 0xFF000000 + PrefManager.getInt(2131624382);
			colors[COLOR_BG] = 0xFF000000 + PrefManager.getInt(2131624386);
			colors[COLOR_TITLE] = 0xFF000000 + PrefManager.getInt(2131624390);
			colors[COLOR_LINK] = 0xFF000000 + PrefManager.getInt(2131624394);
			colors[COLOR_BOLD] = 0xFF000000 + PrefManager.getInt(2131624398);
			colors[COLOR_ITALIC] = 0xFF000000 + PrefManager.getInt(2131624402);
			colors[COLOR_BOLDITALIC] = 0xFF000000 + PrefManager.getInt(2131624406);
			colors[COLOR_STATUSTEXT] = 0xFF000000 + PrefManager.getInt(2131624410);
			colors[COLOR_PROGRESSLINE] = 0xFF000000 + PrefManager.getInt(2131624414);
			colors[COLOR_MARK] = 0x60000000 + PrefManager.getInt(2131624418);
			colors[COLOR_SELECT] = 0x60000000 + PrefManager.getInt(2131624422);
			colors[COLOR_ASLINE] = 0xFF000000 + PrefManager.getInt(2131624426);
			colors[COLOR_PROGRESSBATTERY] = 0xFF000000 + PrefManager.getInt(2131624430);

			colors[COLOR_CLOCK] = 0xFF000000 + PrefManager.getInt(2131624434);
			colors[COLOR_CUSTOM1] = 0xFF000000 + PrefManager.getInt(2131624438);
			colors[COLOR_CUSTOM2] = 0xFF000000 + PrefManager.getInt(2131624442);
			colors[COLOR_CUSTOM3] = 0xFF000000 + PrefManager.getInt(2131624446);
			colors[COLOR_CUSTOM4] = 0xFF000000 + PrefManager.getInt(2131624450);
			colors[COLOR_CUSTOM5] = 0xFF000000 + PrefManager.getInt(2131624454);
			colors[COLOR_SHADOW] = 0xFF000000 + PrefManager.getInt(2131624458);
			colors[COLOR_CODE] = 0xFF000000 + PrefManager.getInt(2131624462);
			colors[COLOR_BUTTONPANEL] = 0xFF000000 + PrefManager.getInt(2131624466);
			colors[COLOR_BUTTON] = 0xFF000000 + PrefManager.getInt(2131624470);

			if (share_margin && profile != profile0) {
				PrefManager.setInt(2131624646, PrefManager.getInt(profile0 == 0 ? 2131624645 : profile0 == 2 ? 2131624647 : 2131624648));
				PrefManager.setInt(2131624638, PrefManager.getInt(profile0 == 0 ? 2131624637 : profile0 == 2 ? 2131624639 : 2131624640));
				PrefManager.setInt(2131624642, PrefManager.getInt(profile0 == 0 ? 2131624641 : profile0 == 2 ? 2131624643 : 2131624644));
				PrefManager.setInt(2131624634, PrefManager.getInt(profile0 == 0 ? 2131624633 : profile0 == 2 ? 2131624635 : 2131624636));
			}

			marg[0] = PrefManager.getInt(2131624638);
			marg[1] = PrefManager.getInt(2131624646);
			marg[2] = PrefManager.getInt(2131624642);
			marg[3] = PrefManager.getInt(2131624634);

			if (share_fonts != UNIONFONT_NONE && profile != profile0) {
				PrefManager.setString(2131624480, fontname[0]);
				PrefManager.setString(2131624484, fontname[1]);
				PrefManager.setString(2131624488, fontname[2]);
				PrefManager.setString(2131624492, fontname[3]);
				PrefManager.setString(2131624496, fontname[4]);
				PrefManager.setString(2131624500, fontname[5]);
				PrefManager.setString(2131624504, fontname[6]);
			}

			fontname[0] = PrefManager.getString(2131624480);
			fontname[1] = PrefManager.getString(2131624484);
			fontname[2] = PrefManager.getString(2131624488);
			fontname[3] = PrefManager.getString(2131624492);
			fontname[4] = PrefManager.getString(2131624496);
			fontname[5] = PrefManager.getString(2131624500);
			fontname[6] = PrefManager.getString(2131624504);

			if (share_fonts == UNIONFONT_ALL && profile != profile0) {
				PrefManager.setInt(2131624508, PrefManager.getInt(profile0 == 0 ? 2131624507 : profile0 == 2 ? 2131624509 : 2131624510));
				PrefManager.setInt(2131624512, PrefManager.getInt(profile0 == 0 ? 2131624511 : profile0 == 2 ? 2131624513 : 2131624514));
				PrefManager.setInt(2131624516, PrefManager.getInt(profile0 == 0 ? 2131624515 : profile0 == 2 ? 2131624517 : 2131624518));
				PrefManager.setInt(2131624520, PrefManager.getInt(profile0 == 0 ? 2131624519 : profile0 == 2 ? 2131624521 : 2131624522));
				PrefManager.setInt(2131624524, PrefManager.getInt(profile0 == 0 ? 2131624523 : profile0 == 2 ? 2131624525 : 2131624526));
				PrefManager.setInt(2131624528, PrefManager.getInt(profile0 == 0 ? 2131624527 : profile0 == 2 ? 2131624529 : 2131624530));
				PrefManager.setInt(2131624532, PrefManager.getInt(profile0 == 0 ? 2131624531 : profile0 == 2 ? 2131624533 : 2131624534));
			} else if (share_fonts == UNIONFONT_SIZE && profile != profile0) {
				PrefManager.setInt(2131624508, (PrefManager.getInt(2131624508) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624507 : profile0 == 2 ? 2131624509 : 2131624510) & 0x0000ff00));
				PrefManager.setInt(2131624512, (PrefManager.getInt(2131624512) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624511 : profile0 == 2 ? 2131624513 : 2131624514) & 0x0000ff00));
				PrefManager.setInt(2131624516, (PrefManager.getInt(2131624516) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624515 : profile0 == 2 ? 2131624517 : 2131624518) & 0x0000ff00));
				PrefManager.setInt(2131624520, (PrefManager.getInt(2131624520) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624519 : profile0 == 2 ? 2131624521 : 2131624522) & 0x0000ff00));
				PrefManager.setInt(2131624524, (PrefManager.getInt(2131624524) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624523 : profile0 == 2 ? 2131624525 : 2131624526) & 0x0000ff00));
				PrefManager.setInt(2131624528, (PrefManager.getInt(2131624528) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624527 : profile0 == 2 ? 2131624529 : 2131624530) & 0x0000ff00));
				PrefManager.setInt(2131624532, (PrefManager.getInt(2131624532) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624531 : profile0 == 2 ? 2131624533 : 2131624534) & 0x0000ff00));
			}

			fm_a = PrefManager.getInt(2131624508);
			fm_b = PrefManager.getInt(2131624512);
			fm_c = PrefManager.getInt(2131624516);
			fm_d = PrefManager.getInt(2131624520);
			fm_e = PrefManager.getInt(2131624524);
			fm_h = PrefManager.getInt(2131624528);
			fm_g = PrefManager.getInt(2131624532);

			if (share_fonts == UNIONFONT_ALL && profile != profile0) {
				PrefManager.setInt(2131624609, PrefManager.getInt(profile0 == 0 ? 2131624608 : profile0 == 2 ? 2131624610 : 2131624611));
			}

			inter = PrefManager.getInt(2131624609);

			fontinter[8] = (inter & 31);
			fontinter[9] = ((inter >> 5) & 31);
			fontinter[10] = ((inter >> 10) & 31);
			text_transparent = 0xFFFFFFFF;
			switch (inter >> 15) {
			case 1:
				text_transparent = 0xE5FFFFFF;
				break;
			case 2:
				text_transparent = 0xCCFFFFFF;
				break;
			case 3:
				text_transparent = 0xB3FFFFFF;
				break;
			default:
				break;
			}

			skin = PrefManager.getInt(2131624618);
			skin_flag0 = skin;

			if ((skin_flag0 != SKIN_NONE && skin_flag0 < SKIN_CUSTOM)
					|| skin_flag0 > SKIN_DEFAULT_9PNG_BLACK)
				skin_flag0 = SKIN_NONE;

			skinName = PrefManager.getString(2131624622);
			if (skinName == null)
				skinName = "None";
			else
				skinName = PrefManager.getString(2131624572)
						+ "OReader/" + skinName;

			clock_under_text = PrefManager.getBool(2131624601);
			two_pages = PrefManager.getInt(2131624630);
			use_cleartype = PrefManager.getBool(2131624476);
			first_letter = PrefManager.getInt(2131624605);
			is_transpimage = PrefManager.getBool(2131624626);

			if (share_brightness && profile != profile0) {
				PrefManager.setInt(2131624597, PrefManager.getInt(profile0 == 0 ? 2131624596 : profile0 == 2 ? 2131624598 : 2131624599));
			}

			brightness = PrefManager.getInt(2131624597);
			gamma = PrefManager.getInt(2131624593);
			// Profile 1's gamma is the second byte of the shared word: 0x6E5A6478 gives 0x64
			// (100).
			gamma = (gamma >> 8);
			gamma = gamma & 0xFF;

			break;

		case 2:
			colors[COLOR_TEXT] = 0xFF000000 + PrefManager.getInt(2131624383);
			colors[COLOR_BG] = 0xFF000000 + PrefManager.getInt(2131624387);
			colors[COLOR_TITLE] = 0xFF000000 + PrefManager.getInt(2131624391);
			colors[COLOR_LINK] = 0xFF000000 + PrefManager.getInt(2131624395);
			colors[COLOR_BOLD] = 0xFF000000 + PrefManager.getInt(2131624399);
			colors[COLOR_ITALIC] = 0xFF000000 + PrefManager.getInt(2131624403);
			colors[COLOR_BOLDITALIC] = 0xFF000000 + PrefManager.getInt(2131624407);
			colors[COLOR_STATUSTEXT] = 0xFF000000 + PrefManager.getInt(2131624411);
			colors[COLOR_PROGRESSLINE] = 0xFF000000 + PrefManager.getInt(2131624415);
			colors[COLOR_MARK] = 0x60000000 + PrefManager.getInt(2131624419);
			colors[COLOR_SELECT] = 0x60000000 + PrefManager.getInt(2131624423);
			colors[COLOR_ASLINE] = 0xFF000000 + PrefManager.getInt(2131624427);
			colors[COLOR_PROGRESSBATTERY] = 0xFF000000 + PrefManager.getInt(2131624431);

			colors[COLOR_CLOCK] = 0xFF000000 + PrefManager.getInt(2131624435);
			colors[COLOR_CUSTOM1] = 0xFF000000 + PrefManager.getInt(2131624439);
			colors[COLOR_CUSTOM2] = 0xFF000000 + PrefManager.getInt(2131624443);
			colors[COLOR_CUSTOM3] = 0xFF000000 + PrefManager.getInt(2131624447);
			colors[COLOR_CUSTOM4] = 0xFF000000 + PrefManager.getInt(2131624451);
			colors[COLOR_CUSTOM5] = 0xFF000000 + PrefManager.getInt(2131624455);
			colors[COLOR_SHADOW] = 0xFF000000 + PrefManager.getInt(2131624459);
			colors[COLOR_CODE] = 0xFF000000 + PrefManager.getInt(2131624463);
			colors[COLOR_BUTTONPANEL] = 0xFF000000 + PrefManager.getInt(2131624467);
			colors[COLOR_BUTTON] = 0xFF000000 + PrefManager.getInt(2131624471);

			if (share_margin && profile != profile0) {
				PrefManager.setInt(2131624647, PrefManager.getInt(profile0 == 0 ? 2131624645 : profile0 == 1 ? 2131624646 : 2131624648));
				PrefManager.setInt(2131624639, PrefManager.getInt(profile0 == 0 ? 2131624637 : profile0 == 1 ? 2131624638 : 2131624640));
				PrefManager.setInt(2131624643, PrefManager.getInt(profile0 == 0 ? 2131624641 : profile0 == 1 ? 2131624642 : 2131624644));
				PrefManager.setInt(2131624635, PrefManager.getInt(profile0 == 0 ? 2131624633 : profile0 == 1 ? 2131624634 : 2131624636));
			}

			marg[0] = PrefManager.getInt(2131624639);
			marg[1] = PrefManager.getInt(2131624647);
			marg[2] = PrefManager.getInt(2131624643);
			marg[3] = PrefManager.getInt(2131624635);

			if (share_fonts != UNIONFONT_NONE && profile != profile0) {
				PrefManager.setString(2131624481, fontname[0]);
				PrefManager.setString(2131624485, fontname[1]);
				PrefManager.setString(2131624489, fontname[2]);
				PrefManager.setString(2131624493, fontname[3]);
				PrefManager.setString(2131624497, fontname[4]);
				PrefManager.setString(2131624501, fontname[5]);
				PrefManager.setString(2131624505, fontname[6]);
			}

			fontname[0] = PrefManager.getString(2131624481);
			fontname[1] = PrefManager.getString(2131624485);
			fontname[2] = PrefManager.getString(2131624489);
			fontname[3] = PrefManager.getString(2131624493);
			fontname[4] = PrefManager.getString(2131624497);
			fontname[5] = PrefManager.getString(2131624501);
			fontname[6] = PrefManager.getString(2131624505);

			if (share_fonts == UNIONFONT_ALL && profile != profile0) {
				PrefManager.setInt(2131624509, PrefManager.getInt(profile0 == 0 ? 2131624507 : profile0 == 1 ? 2131624508 : 2131624510));
				PrefManager.setInt(2131624513, PrefManager.getInt(profile0 == 0 ? 2131624511 : profile0 == 1 ? 2131624512 : 2131624514));
				PrefManager.setInt(2131624517, PrefManager.getInt(profile0 == 0 ? 2131624515 : profile0 == 1 ? 2131624516 : 2131624518));
				PrefManager.setInt(2131624521, PrefManager.getInt(profile0 == 0 ? 2131624519 : profile0 == 1 ? 2131624520 : 2131624522));
				PrefManager.setInt(2131624525, PrefManager.getInt(profile0 == 0 ? 2131624523 : profile0 == 1 ? 2131624524 : 2131624526));
				PrefManager.setInt(2131624529, PrefManager.getInt(profile0 == 0 ? 2131624527 : profile0 == 1 ? 2131624528 : 2131624530));
				PrefManager.setInt(2131624533, PrefManager.getInt(profile0 == 0 ? 2131624531 : profile0 == 1 ? 2131624532 : 2131624534));
			} else if (share_fonts == UNIONFONT_SIZE && profile != profile0) {
				PrefManager.setInt(2131624509, (PrefManager.getInt(2131624509) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624507 : profile0 == 1 ? 2131624508 : 2131624510) & 0x0000ff00));
				PrefManager.setInt(2131624513, (PrefManager.getInt(2131624513) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624511 : profile0 == 1 ? 2131624512 : 2131624514) & 0x0000ff00));
				PrefManager.setInt(2131624517, (PrefManager.getInt(2131624517) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624515 : profile0 == 1 ? 2131624516 : 2131624518) & 0x0000ff00));
				PrefManager.setInt(2131624521, (PrefManager.getInt(2131624521) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624519 : profile0 == 1 ? 2131624520 : 2131624522) & 0x0000ff00));
				PrefManager.setInt(2131624525, (PrefManager.getInt(2131624525) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624523 : profile0 == 1 ? 2131624524 : 2131624526) & 0x0000ff00));
				PrefManager.setInt(2131624529, (PrefManager.getInt(2131624529) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624527 : profile0 == 1 ? 2131624528 : 2131624530) & 0x0000ff00));
				PrefManager.setInt(2131624533, (PrefManager.getInt(2131624533) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624531 : profile0 == 1 ? 2131624532 : 2131624534) & 0x0000ff00));
			}

			fm_a = PrefManager.getInt(2131624509);
			fm_b = PrefManager.getInt(2131624513);
			fm_c = PrefManager.getInt(2131624517);
			fm_d = PrefManager.getInt(2131624521);
			fm_e = PrefManager.getInt(2131624525);
			fm_h = PrefManager.getInt(2131624529);
			fm_g = PrefManager.getInt(2131624533);

			if (share_fonts == UNIONFONT_ALL && profile != profile0) {
				PrefManager.setInt(2131624610, PrefManager.getInt(profile0 == 0 ? 2131624608 : profile0 == 1 ? 2131624609 : 2131624611));
			}

			inter = PrefManager.getInt(2131624610);

			fontinter[8] = (inter & 31);
			fontinter[9] = ((inter >> 5) & 31);
			fontinter[10] = ((inter >> 10) & 31);
			text_transparent = 0xFFFFFFFF;
			switch (inter >> 15) {
			case 1:
				text_transparent = 0xE5FFFFFF;
				break;
			case 2:
				text_transparent = 0xCCFFFFFF;
				break;
			case 3:
				text_transparent = 0xB3FFFFFF;
				break;
			default:
				break;
			}

			skin = PrefManager.getInt(2131624619);
			skin_flag0 = skin;

			if ((skin_flag0 != SKIN_NONE && skin_flag0 < SKIN_CUSTOM)
					|| skin_flag0 > SKIN_DEFAULT_9PNG_BLACK)
				skin_flag0 = SKIN_NONE;

			skinName = PrefManager.getString(2131624623);
			if (skinName == null)
				skinName = "None";
			else
				skinName = PrefManager.getString(2131624572)
						+ "OReader/" + skinName;

			clock_under_text = PrefManager.getBool(2131624602);
			two_pages = PrefManager.getInt(2131624631);
			use_cleartype = PrefManager.getBool(2131624477);
			first_letter = PrefManager.getInt(2131624606);
			is_transpimage = PrefManager.getBool(2131624627);

			if (share_brightness && profile != profile0) {
				PrefManager.setInt(2131624598, PrefManager.getInt(profile0 == 0 ? 2131624596 : profile0 == 1 ? 2131624597 : 2131624599));
			}

			brightness = PrefManager.getInt(2131624598);
			gamma = PrefManager.getInt(2131624593);
			gamma = (gamma >> 16);
			gamma = gamma & 0xFF;

			break;

		case 3:
			colors[COLOR_TEXT] = 0xFF000000 + PrefManager.getInt(2131624384);
			colors[COLOR_BG] = 0xFF000000 + PrefManager.getInt(2131624388);
			colors[COLOR_TITLE] = 0xFF000000 + PrefManager.getInt(2131624392);
			colors[COLOR_LINK] = 0xFF000000 + PrefManager.getInt(2131624396);
			colors[COLOR_BOLD] = 0xFF000000 + PrefManager.getInt(2131624400);
			colors[COLOR_ITALIC] = 0xFF000000 + PrefManager.getInt(2131624404);
			colors[COLOR_BOLDITALIC] = 0xFF000000 + PrefManager.getInt(2131624408);
			colors[COLOR_STATUSTEXT] = 0xFF000000 + PrefManager.getInt(2131624412);
			colors[COLOR_PROGRESSLINE] = 0xFF000000 + PrefManager.getInt(2131624416);
			colors[COLOR_MARK] = 0x60000000 + PrefManager.getInt(2131624420);
			colors[COLOR_SELECT] = 0x60000000 + PrefManager.getInt(2131624424);
			colors[COLOR_ASLINE] = 0xFF000000 + PrefManager.getInt(2131624428);
			colors[COLOR_PROGRESSBATTERY] = 0xFF000000 + PrefManager.getInt(2131624432);

			colors[COLOR_CLOCK] = 0xFF000000 + PrefManager.getInt(2131624436);
			colors[COLOR_CUSTOM1] = 0xFF000000 + PrefManager.getInt(2131624440);
			colors[COLOR_CUSTOM2] = 0xFF000000 + PrefManager.getInt(2131624444);
			colors[COLOR_CUSTOM3] = 0xFF000000 + PrefManager.getInt(2131624448);
			colors[COLOR_CUSTOM4] = 0xFF000000 + PrefManager.getInt(2131624452);
			colors[COLOR_CUSTOM5] = 0xFF000000 + PrefManager.getInt(2131624456);
			colors[COLOR_SHADOW] = 0xFF000000 + PrefManager.getInt(2131624460);
			colors[COLOR_CODE] = 0xFF000000 + PrefManager.getInt(2131624464);
			colors[COLOR_BUTTONPANEL] = 0xFF000000 + PrefManager.getInt(2131624468);
			colors[COLOR_BUTTON] = 0xFF000000 + PrefManager.getInt(2131624472);

			if (share_margin && profile != profile0) {
				PrefManager.setInt(2131624648, PrefManager.getInt(profile0 == 0 ? 2131624645 : profile0 == 1 ? 2131624646 : 2131624647));
				PrefManager.setInt(2131624640, PrefManager.getInt(profile0 == 0 ? 2131624637 : profile0 == 1 ? 2131624638 : 2131624639));
				PrefManager.setInt(2131624644, PrefManager.getInt(profile0 == 0 ? 2131624641 : profile0 == 1 ? 2131624642 : 2131624643));
				PrefManager.setInt(2131624636, PrefManager.getInt(profile0 == 0 ? 2131624633 : profile0 == 1 ? 2131624634 : 2131624635));
			}

			marg[0] = PrefManager.getInt(2131624640);
			marg[1] = PrefManager.getInt(2131624648);
			marg[2] = PrefManager.getInt(2131624644);
			marg[3] = PrefManager.getInt(2131624636);

			if (share_fonts != UNIONFONT_NONE && profile != profile0) {
				PrefManager.setString(2131624482, fontname[0]);
				PrefManager.setString(2131624486, fontname[1]);
				PrefManager.setString(2131624490, fontname[2]);
				PrefManager.setString(2131624494, fontname[3]);
				PrefManager.setString(2131624498, fontname[4]);
				PrefManager.setString(2131624502, fontname[5]);
				PrefManager.setString(2131624506, fontname[6]);
			}

			fontname[0] = PrefManager.getString(2131624482);
			fontname[1] = PrefManager.getString(2131624486);
			fontname[2] = PrefManager.getString(2131624490);
			fontname[3] = PrefManager.getString(2131624494);
			fontname[4] = PrefManager.getString(2131624498);
			fontname[5] = PrefManager.getString(2131624502);
			fontname[6] = PrefManager.getString(2131624506);

			if (share_fonts == UNIONFONT_ALL && profile != profile0) {
				PrefManager.setInt(2131624510, PrefManager.getInt(profile0 == 0 ? 2131624507 : profile0 == 1 ? 2131624508 : 2131624509));
				PrefManager.setInt(2131624514, PrefManager.getInt(profile0 == 0 ? 2131624511 : profile0 == 1 ? 2131624512 : 2131624513));
				PrefManager.setInt(2131624518, PrefManager.getInt(profile0 == 0 ? 2131624515 : profile0 == 1 ? 2131624516 : 2131624517));
				PrefManager.setInt(2131624522, PrefManager.getInt(profile0 == 0 ? 2131624519 : profile0 == 1 ? 2131624520 : 2131624521));
				PrefManager.setInt(2131624526, PrefManager.getInt(profile0 == 0 ? 2131624523 : profile0 == 1 ? 2131624524 : 2131624525));
				PrefManager.setInt(2131624530, PrefManager.getInt(profile0 == 0 ? 2131624527 : profile0 == 1 ? 2131624528 : 2131624529));
				PrefManager.setInt(2131624534, PrefManager.getInt(profile0 == 0 ? 2131624531 : profile0 == 1 ? 2131624532 : 2131624533));
			} else if (share_fonts == UNIONFONT_SIZE && profile != profile0) {
				PrefManager.setInt(2131624510, (PrefManager.getInt(2131624510) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624507 : profile0 == 1 ? 2131624508 : 2131624509) & 0x0000ff00));
				PrefManager.setInt(2131624514, (PrefManager.getInt(2131624514) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624511 : profile0 == 1 ? 2131624512 : 2131624513) & 0x0000ff00));
				PrefManager.setInt(2131624518, (PrefManager.getInt(2131624518) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624515 : profile0 == 1 ? 2131624516 : 2131624517) & 0x0000ff00));
				PrefManager.setInt(2131624522, (PrefManager.getInt(2131624522) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624519 : profile0 == 1 ? 2131624520 : 2131624521) & 0x0000ff00));
				PrefManager.setInt(2131624526, (PrefManager.getInt(2131624526) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624523 : profile0 == 1 ? 2131624524 : 2131624525) & 0x0000ff00));
				PrefManager.setInt(2131624530, (PrefManager.getInt(2131624530) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624527 : profile0 == 1 ? 2131624528 : 2131624529) & 0x0000ff00));
				PrefManager.setInt(2131624534, (PrefManager.getInt(2131624534) & 0xffff00ff)
						| (PrefManager.getInt(profile0 == 0 ? 2131624531 : profile0 == 1 ? 2131624532 : 2131624533) & 0x0000ff00));
			}

			fm_a = PrefManager.getInt(2131624510);
			fm_b = PrefManager.getInt(2131624514);
			fm_c = PrefManager.getInt(2131624518);
			fm_d = PrefManager.getInt(2131624522);
			fm_e = PrefManager.getInt(2131624526);
			fm_h = PrefManager.getInt(2131624530);
			fm_g = PrefManager.getInt(2131624534);

			if (share_fonts == UNIONFONT_ALL && profile != profile0) {
				PrefManager.setInt(2131624611, PrefManager.getInt(profile0 == 0 ? 2131624608 : profile0 == 1 ? 2131624609 : 2131624610));
			}

			inter = PrefManager.getInt(2131624611);

			fontinter[8] = (inter & 31);
			fontinter[9] = ((inter >> 5) & 31);
			fontinter[10] = ((inter >> 10) & 31);
			text_transparent = 0xFFFFFFFF;
			switch (inter >> 15) {
			case 1:
				text_transparent = 0xE5FFFFFF;
				break;
			case 2:
				text_transparent = 0xCCFFFFFF;
				break;
			case 3:
				text_transparent = 0xB3FFFFFF;
				break;
			default:
				break;
			}

			skin = PrefManager.getInt(2131624620);
			skin_flag0 = skin;

			if ((skin_flag0 != SKIN_NONE && skin_flag0 < SKIN_CUSTOM)
					|| skin_flag0 > SKIN_DEFAULT_9PNG_BLACK)
				skin_flag0 = SKIN_NONE;

			skinName = PrefManager.getString(2131624624);
			if (skinName == null)
				skinName = "None";
			else
				skinName = PrefManager.getString(2131624572)
						+ "OReader/" + skinName;

			clock_under_text = PrefManager.getBool(2131624603);
			two_pages = PrefManager.getInt(2131624632);
			use_cleartype = PrefManager.getBool(2131624478);
			first_letter = PrefManager.getInt(2131624607);
			is_transpimage = PrefManager.getBool(2131624628);

			if (share_brightness && profile != profile0) {
				PrefManager.setInt(2131624599, PrefManager.getInt(profile0 == 0 ? 2131624596 : profile0 == 1 ? 2131624597 : 2131624598));
			}

			brightness = PrefManager.getInt(2131624599);
			gamma = PrefManager.getInt(2131624593);
			gamma = (gamma >> 24);
			gamma = gamma & 0xFF;

			break;

		default:
			break;
		}

		// Second check of the stored skin value. For profile numbers outside 0 to 3, skin stays 0
		// and this yields SKIN_NONE.
		switch (skin) {
		case SKIN_CUSTOM:
		case SKIN_DEFAULT_MOZAIC_WHITE:
		case SKIN_DEFAULT_MOZAIC_BLACK:
		case SKIN_DEFAULT_9PNG_WHITE:
		case SKIN_DEFAULT_9PNG_BLACK:
			skin_flag0 = skin;
			break;

		default:
			skin_flag0 = SKIN_NONE;
			break;

		}

		// Bit 2 of the first-letter setting drives classicFirstLetter; the full value stays
		// available through isMarkFirstLetter.
		classicFirstLetter = ((first_letter & 4) != 0);
		// Stored value 2 means automatic: a 1280x800 screen, wider than tall, gives two pages, and
		// 800x1280 gives one.
		if (two_pages == 2)
			two_pages = AlApp.main_metrics.widthPixels > AlApp.main_metrics.heightPixels ? 1
					: 0;

		// These overrides run after the per-profile values, so they win over whatever the profile
		// stored.
		if (PrefManager.isNeedWhiteTheme())
			skin_flag0 = SKIN_NONE;

		// When PrefManager.isEink0() is true, the stored colors are replaced by a fixed
		// black-on-white palette. Marks and selection become opaque grays, and COLOR_CLOCK gets
		// alpha 0.
		if (PrefManager.isEink0()) {

			colors[COLOR_TEXT] = 0xFF000000;
			colors[COLOR_BG] = 0xFFffffff;
			colors[COLOR_TITLE] = 0xFF000000;
			colors[COLOR_LINK] = 0xFF000000;
			colors[COLOR_BOLD] = 0xFF000000;
			colors[COLOR_ITALIC] = 0xFF000000;
			colors[COLOR_BOLDITALIC] = 0xFF000000;
			colors[COLOR_STATUSTEXT] = 0xFF000000;
			colors[COLOR_PROGRESSLINE] = 0xFF000000;
			colors[COLOR_MARK] = 0xFF808080;
			colors[COLOR_SELECT] = 0xFFa0a0a0;
			colors[COLOR_ASLINE] = 0xFF808080;
			colors[COLOR_PROGRESSBATTERY] = 0xFF000000;

			colors[COLOR_CLOCK] = 0x00000000;
			colors[COLOR_CUSTOM1] = 0xFF000000;
			colors[COLOR_CUSTOM2] = 0xFF000000;
			colors[COLOR_CUSTOM3] = 0xFF000000;
			colors[COLOR_CUSTOM4] = 0xFF000000;
			colors[COLOR_CUSTOM5] = 0xFF000000;
			colors[COLOR_SHADOW] = 0xFF000000;
			colors[COLOR_CODE] = 0xFF000000;
			colors[COLOR_BUTTONPANEL] = 0xFFffffff;
			colors[COLOR_BUTTON] = 0xFF000000;

			// Inversion flips only the RGB bits, so 0xFF000000 ^ 0xFFFFFF is 0xFFFFFFFF. The
			// button panel uses 0x808080 instead, which turns 0xFFFFFFFF into 0xFF7F7F7F.
			if (isInverseProfile()) {
				colors[COLOR_TEXT] = colors[COLOR_TEXT] ^ 0xffffff;
				colors[COLOR_BG] = colors[COLOR_BG] ^ 0xffffff;
				colors[COLOR_TITLE] = colors[COLOR_TITLE] ^ 0xffffff;
				colors[COLOR_LINK] = colors[COLOR_LINK] ^ 0xffffff;
				colors[COLOR_BOLD] = colors[COLOR_BOLD] ^ 0xffffff;
				colors[COLOR_ITALIC] = colors[COLOR_ITALIC] ^ 0xffffff;
				colors[COLOR_BOLDITALIC] = colors[COLOR_BOLDITALIC] ^ 0xffffff;
				colors[COLOR_STATUSTEXT] = colors[COLOR_STATUSTEXT] ^ 0xffffff;
				colors[COLOR_PROGRESSLINE] = colors[COLOR_PROGRESSLINE] ^ 0xffffff;
				colors[COLOR_MARK] = colors[COLOR_MARK] ^ 0xffffff;
				colors[COLOR_SELECT] = colors[COLOR_SELECT] ^ 0xffffff;
				colors[COLOR_ASLINE] = colors[COLOR_ASLINE] ^ 0xffffff;
				colors[COLOR_PROGRESSBATTERY] = colors[COLOR_PROGRESSBATTERY] ^ 0xffffff;

				colors[COLOR_CLOCK] = colors[COLOR_CLOCK] ^ 0xffffff;
				colors[COLOR_CUSTOM1] = colors[COLOR_CUSTOM1] ^ 0xffffff;
				colors[COLOR_CUSTOM2] = colors[COLOR_CUSTOM2] ^ 0xffffff;
				colors[COLOR_CUSTOM3] = colors[COLOR_CUSTOM3] ^ 0xffffff;
				colors[COLOR_CUSTOM4] = colors[COLOR_CUSTOM4] ^ 0xffffff;
				colors[COLOR_CUSTOM5] = colors[COLOR_CUSTOM5] ^ 0xffffff;
				colors[COLOR_SHADOW] = colors[COLOR_SHADOW] ^ 0xffffff;
				colors[COLOR_CODE] = colors[COLOR_CODE] ^ 0xffffff;
				colors[COLOR_BUTTONPANEL] = colors[COLOR_BUTTONPANEL] ^ 0x808080;
				colors[COLOR_BUTTON] = colors[COLOR_BUTTON]
						^ 0xffffff;
			}
		}

		// Packed font word: bit 0 bold, bit 1 italic, bits 2-6 interline, bits 8-15 size, bits
		// 16-23 width in percent, bits 24-26 weight, and bits 27-30 a spacing step that only the
		// text font reads.
		fontsize[0] = (fm_a & 0xff00) >> 8;
		fontwidth[0] = (fm_a & 0x00ff0000) >> 16;
		fontbold[0] = (fm_a & 0x01) != 0;
		fontitalic[0] = (fm_a & 0x02) != 0;
		fontweigth[0] = (fm_a & 0x07000000) >> 24;
		// Each spacing step removes 5 percent: step 2 gives (100 - 10) / 100 = 0.9, and step 0
		// gives 1.0.
		fontspace[0] = (100.0f - 5 * ((fm_a & 0x78000000) >> 27)) / 100.f;
		fontinter[0] = (fm_a & 0x0000007c) >> 2;

		// For the derived fonts bit 15 is a sign, so the size is a signed offset from FONT_TEXT:
		// 0x8300 gives -3.
		fontsize[1] = (fm_b & 0x7f00) >> 8;
		if ((fm_b & 0x8000) != 0)
			fontsize[1] *= -1;
		fontwidth[1] = (fm_b & 0x00ff0000) >> 16;
		fontbold[1] = (fm_b & 0x01) != 0;
		fontitalic[1] = (fm_b & 0x02) != 0;
		fontweigth[1] = (fm_b & 0x07000000) >> 24;
		fontspace[1] = 1.0f;
		fontinter[1] = (fm_b & 0x0000007c) >> 2;

		fontsize[2] = (fm_c & 0x7f00) >> 8;
		if ((fm_c & 0x8000) != 0)
			fontsize[2] *= -1;
		fontwidth[2] = (fm_c & 0x00ff0000) >> 16;
		fontbold[2] = (fm_c & 0x01) != 0;
		fontitalic[2] = (fm_c & 0x02) != 0;
		fontweigth[2] = (fm_c & 0x07000000) >> 24;
		fontspace[2] = 1.0f;
		fontinter[2] = (fm_c & 0x0000007c) >> 2;

		// FONT_STATUS reads the full byte as its own size and is left out of the offset step
		// below.
		fontsize[3] = (fm_d & 0xff00) >> 8;
		fontwidth[3] = (fm_d & 0x00ff0000) >> 16;
		fontbold[3] = (fm_d & 0x01) != 0;
		fontitalic[3] = (fm_d & 0x02) != 0;
		fontweigth[3] = (fm_d & 0x07000000) >> 24;
		fontspace[3] = 1.0f;
		fontinter[3] = (fm_d & 0x0000007c) >> 2;

		fontsize[4] = (fm_e & 0x7f00) >> 8;
		if ((fm_e & 0x8000) != 0)
			fontsize[4] *= -1;
		fontwidth[4] = (fm_e & 0x00ff0000) >> 16;
		fontbold[4] = (fm_e & 0x01) != 0;
		fontitalic[4] = (fm_e & 0x02) != 0;
		fontweigth[4] = (fm_e & 0x07000000) >> 24;
		fontspace[4] = 1.0f;
		fontinter[4] = (fm_e & 0x0000007c) >> 2;

		fontsize[5] = (fm_h & 0x7f00) >> 8;
		if ((fm_h & 0x8000) != 0)
			fontsize[5] *= -1;
		fontwidth[5] = (fm_h & 0x00ff0000) >> 16;
		fontbold[5] = (fm_h & 0x01) != 0;
		fontitalic[5] = (fm_h & 0x02) != 0;
		fontweigth[5] = (fm_h & 0x07000000) >> 24;
		fontspace[5] = 1.0f;
		fontinter[5] = (fm_h & 0x0000007c) >> 2;

		fontsize[6] = (fm_g & 0x7f00) >> 8;
		if ((fm_g & 0x8000) != 0)
			fontsize[6] *= -1;
		fontwidth[6] = (fm_g & 0x00ff0000) >> 16;
		fontbold[6] = (fm_g & 0x01) != 0;
		fontitalic[6] = (fm_g & 0x02) != 0;
		fontweigth[6] = (fm_g & 0x07000000) >> 24;
		fontspace[6] = 1.0f;
		fontinter[6] = (fm_g & 0x0000007c) >> 2;

		// Offsets become absolute sizes with a floor of 5. Text size 20 with offset -3 gives 17,
		// and offset -18 gives 2, which is raised to 5.
		fontsize[1] += fontsize[0];
		if (fontsize[1] < 5)
			fontsize[1] = 5;
		fontsize[2] += fontsize[0];
		if (fontsize[2] < 5)
			fontsize[2] = 5;
		fontsize[4] += fontsize[0];
		if (fontsize[4] < 5)
			fontsize[4] = 5;
		fontsize[5] += fontsize[0];
		if (fontsize[5] < 5)
			fontsize[5] = 5;

		fontsize[6] += fontsize[0];
		if (fontsize[6] < 5)
			fontsize[6] = 5;

		// Skin images depend on skin_flag0, skinName and two_pages, so the reload has to come
		// after all three are final; AlApp.ourInstance.changeProfile is called last so it sees the
		// complete new state.
		reload_skin();

		AlApp.ourInstance.changeProfile();
	}

	/**
	 * Startup entry. It reads the saved profile, resets an index beyond the current profile count
	 * to 0 and writes that back, then loads with -1 so that no settings are shared on the first
	 * load.
	 */
	public static void reinit0() {

		profile = PrefManager.getInt(2131624616);
		if (profile >= PrefManager.getCountProfiles()) {
			profile = 0;
			PrefManager.setInt(2131624616, profile);
		}

		reloadProfile(-1);
	}

	/**
	 * Re-resolves automatic two-page mode against the current screen metrics. It rebuilds the skin
	 * and notifies the app only when the result differs from two_pages, so repeated calls with the
	 * same metrics do nothing.
	 */
	public static void reloadTwoPage() {
		if (getAutoTwoPageMode()) {
			if (two_pages != (AlApp.main_metrics.widthPixels > AlApp.main_metrics.heightPixels ? 1
					: 0)) {
				two_pages = AlApp.main_metrics.widthPixels > AlApp.main_metrics.heightPixels ? 1
						: 0;
				reload_skin();
				AlApp.ourInstance.changeProfile();
			}
		}
	}

	/**
	 * Rebuilds the four background drawables from skin_flag0. Dropping the old ones and calling
	 * System.gc first lets their bitmaps be freed before new ones are decoded. When
	 * PrefManager.isEink0() is true, or AlApp.isDevice0() returns non-zero, every drawable stays
	 * null.
	 */
	private static void reload_skin() {

		pict_background_main0 = null;
		pict_background_back = null;
		pict_background_header = null;
		pict_background_status = null;
		System.gc();

		if (PrefManager.isEink0()) {
			return;
		}

		if (AlApp.isDevice0() != 0) {
			return;
		}

		switch (skin_flag0) {
		// A custom skin is searched in the skin folder. A mosaic tiled over the whole page wins
		// first, then a single nine-patch for the page, with the two-page variant tried first when
		// two_pages is 1. Only when none of these exists does it switch to SKIN_CUSTOM_SELF and
		// load the parts separately.
		case SKIN_CUSTOM: {
			File ff;
			skin_flag1 = SKIN_CUSTOM_ONE;

			ff = new File(skinName + IMAGE_CUSTOM_MOZAIC1);
			if (ff.exists()) {
				pict_background_main0 = getCustomSkin(ff.getPath(),
						TILE_XY_REPEAT);
				break;
			}

			ff = new File(skinName + IMAGE_CUSTOM_MOZAIC2);
			if (ff.exists()) {
				pict_background_main0 = getCustomSkin(ff.getPath(),
						TILE_XY_REPEAT);
				break;
			}

			ff = new File(skinName + IMAGE_CUSTOM_MOZAIC3);
			if (ff.exists()) {
				pict_background_main0 = getCustomSkin(ff.getPath(),
						TILE_XY_REPEAT);
				break;
			}

			if (two_pages == 1) {
				ff = new File(skinName + IMAGE_CUSTOM_PNGONE2PAGES);
				if (ff.exists()) {
					pict_background_main0 = getCustomSkin(ff.getPath(),
							TILE_NONE);
					break;
				}
			}

			ff = new File(skinName + IMAGE_CUSTOM_PNGONE);
			if (ff.exists()) {
				pict_background_main0 = getCustomSkin(ff.getPath(),
						TILE_NONE);
				break;
			}

			// From here the page is assembled from separate pieces; any of them stays null if its
			// file is missing.
			skin_flag1 = SKIN_CUSTOM_SELF;

			// A back image made for the current column count is used without tiling. If it is
			// absent, textback.jpg and then textback.png are tiled in both directions.
			if (two_pages == 1) {
				ff = new File(skinName + IMAGE_CUSTOM_PNGBACK4);
				if (ff.exists()) {
					pict_background_back = getCustomSkin(ff.getPath(),
							TILE_NONE);
				}
			} else {
				ff = new File(skinName + IMAGE_CUSTOM_PNGBACK3);
				if (ff.exists()) {
					pict_background_back = getCustomSkin(ff.getPath(),
							TILE_NONE);
				}
			}

			if (pict_background_back == null) {
				ff = new File(skinName + IMAGE_CUSTOM_PNGBACK1);
				if (ff.exists()) {
					pict_background_back = getCustomSkin(ff.getPath(),
							TILE_XY_REPEAT);
				} else {
					ff = new File(skinName + IMAGE_CUSTOM_PNGBACK2);
					if (ff.exists())
						pict_background_back = getCustomSkin(ff.getPath(),
								TILE_XY_REPEAT);
				}
			}

			// Text frame: the two-page nine-patch when two columns are shown, otherwise
			// text.9.png.
			if (two_pages == 1) {
				ff = new File(skinName + IMAGE_CUSTOM_PNGTEXT2PAGES);
				if (ff.exists()) {
					pict_background_main0 = getCustomSkin(ff.getPath(),
							TILE_NONE);
				}
			}

			if (pict_background_main0 == null) {
				ff = new File(skinName + IMAGE_CUSTOM_PNGTEXT);
				if (ff.exists()) {
					pict_background_main0 = getCustomSkin(ff.getPath(),
							TILE_NONE);
				}
			}

			// Header and status strips repeat horizontally. When only one of them exists, the
			// header and status getters return that one for both.
			ff = new File(skinName + IMAGE_CUSTOM_PNGHEADER);
			if (ff.exists()) {
				pict_background_header = getCustomSkin(ff.getPath(), TILE_X_REPEAT);
			}

			ff = new File(skinName + IMAGE_CUSTOM_PNGSTATUS);
			if (ff.exists()) {
				pict_background_status = getCustomSkin(ff.getPath(), TILE_X_REPEAT);
			}

		}
			break;

		// Built-in mosaic skins pick the white or black resource by skin_flag0 and set the
		// BitmapDrawable to repeat in both directions.
		case SKIN_DEFAULT_MOZAIC_WHITE:
		case SKIN_DEFAULT_MOZAIC_BLACK:
			pict_background_main0 = AlApp.main_resource
					.getDrawable(skin_flag0 == SKIN_DEFAULT_MOZAIC_WHITE ? 2131230871
							: 2131230872);
			if (pict_background_main0 != null) {
				((BitmapDrawable) pict_background_main0).setTileModeXY(
						Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			break;

		// Built-in nine-patch skins use one resource for one or two columns, a tiled back image,
		// and the same resource for header and status.
		case SKIN_DEFAULT_9PNG_WHITE:
		case SKIN_DEFAULT_9PNG_BLACK:
			pict_background_main0 = AlApp.main_resource
					.getDrawable(two_pages == 1 ? (skin_flag0 == SKIN_DEFAULT_9PNG_WHITE ? 2131230866
							: 2131230868)
							: (skin_flag0 == SKIN_DEFAULT_9PNG_WHITE ? 2131230865
									: 2131230867));
			// Bounds start empty, so the drawing code has to set real bounds before any of these
			// drawables shows anything.
			pict_background_main0.setBounds(0, 0, 0, 0);

			pict_background_back = AlApp.main_resource
					.getDrawable(skin_flag0 == SKIN_DEFAULT_9PNG_WHITE ? 2131230861
							: 2131230862);
			((BitmapDrawable) pict_background_back).setTileModeXY(
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			pict_background_status = AlApp.main_resource
					.getDrawable(skin_flag0 == SKIN_DEFAULT_9PNG_WHITE ? 2131230869
							: 2131230870);

			pict_background_header = AlApp.main_resource
					.getDrawable(skin_flag0 == SKIN_DEFAULT_9PNG_WHITE ? 2131230869
							: 2131230870);

			pict_background_status.setBounds(0, 0, 0, 0);
			pict_background_header.setBounds(0, 0, 0, 0);
			break;

		default:
			break;

		}

		System.gc();
	}

	/**
	 * Decodes one skin file. A bitmap carrying a nine-patch chunk becomes a NinePatchDrawable with
	 * zero padding; any other bitmap becomes a BitmapDrawable tiled per flags, so TILE_X_REPEAT
	 * gives REPEAT across and CLAMP down. Returns null when decoding yields no bitmap or any
	 * exception is thrown.
	 */
	private static Drawable getCustomSkin(String fileName, int flags) {
		Drawable result = null;
		Bitmap bi = null;
		Rect rc = null;
		byte[] ninepatch = null;

		rc = new Rect();
		rc.right = 0;
		rc.top = 0;
		rc.left = 0;
		rc.bottom = 0;

		BitmapFactory.Options local_bfo = new BitmapFactory.Options();
		// Bit 0 of this preference selects 32-bit ARGB_8888; otherwise the smaller RGB_565 format,
		// which has no alpha, is used.
		local_bfo.inPreferredConfig = (PrefManager
				.getInt(2131624594) & 1) != 0 ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		local_bfo.inTempStorage = decodeTempStorage;
		local_bfo.inDither = false;
		local_bfo.inPurgeable = true;
		local_bfo.inInputShareable = true;
		result = null;

		try {

			bi = BitmapFactory.decodeFile(fileName, local_bfo);
			if (bi != null) {
				ninepatch = bi.getNinePatchChunk();

				if (ninepatch != null) {
					result = new NinePatchDrawable(AlApp.main_resource, bi,
							ninepatch, rc, null);
					result.setBounds(0, 0, 0, 0);
				}

				if (result == null) {
					result = new BitmapDrawable(AlApp.main_resource, bi);

					// flags 0 leaves the default tile mode; any other value sets each axis from
					// its own bit.
					if (flags != 0) {
						((BitmapDrawable) result)
								.setTileModeXY((flags & TILE_X_REPEAT) != 0 ? Shader.TileMode.REPEAT
										: Shader.TileMode.CLAMP,
										(flags & TILE_Y_REPEAT) != 0 ? Shader.TileMode.REPEAT
												: Shader.TileMode.CLAMP);
					}
					result.setBounds(0, 0, 0, 0);

				}

			}
		} catch (Exception e) {
			// The failure is logged with the file name and this part stays null, while reload_skin
			// goes on with its other files.
			Log.e("error load skin image", fileName);
			result = null;
		}

		return result;
	}

	/**
	 * Main page image, or null when no skin is active.
	 */
	public static final Drawable getBackgroundPicture() {
		if (skin_flag0 != SKIN_NONE)
			return pict_background_main0;
		return null;
	}

	/**
	 * The back image is returned only for custom and built-in nine-patch skins; mosaic skins get
	 * null here.
	 */
	public static final Drawable getBackgroundBackPicture() {
		switch (skin_flag0) {
		case SKIN_CUSTOM:
		case SKIN_DEFAULT_9PNG_WHITE:
		case SKIN_DEFAULT_9PNG_BLACK:
			return pict_background_back;
		default:
			return null;
		}
	}

	/**
	 * For custom skins a missing header falls back to the status image; built-in nine-patch skins
	 * already use one resource for both.
	 */
	public static final Drawable getBackgroundHeaderPicture() {
		switch (skin_flag0) {
		case SKIN_CUSTOM:
			if (pict_background_header == null && pict_background_status != null)
				return pict_background_status;
			return pict_background_header;
		case SKIN_DEFAULT_9PNG_WHITE:
		case SKIN_DEFAULT_9PNG_BLACK:
			return pict_background_header;
		default:
			return null;
		}
	}

	/**
	 * The same fallback in the other direction: a custom skin without a status image reuses its
	 * header image.
	 */
	public static final Drawable getBackgroundStatusPicture() {
		switch (skin_flag0) {
		case SKIN_CUSTOM:
			if (pict_background_status == null && pict_background_header != null)
				return pict_background_header;
			return pict_background_status;
		case SKIN_DEFAULT_9PNG_WHITE:
		case SKIN_DEFAULT_9PNG_BLACK:
			return pict_background_status;
		default:
			return null;
		}
	}

	public static final boolean isTransparentImage() {
		return is_transpimage;
	}

	/**
	 * Returns 0 or 1, because reloadProfile and reloadTwoPage resolve the automatic value 2 before
	 * it reaches the field.
	 */
	public static final int isTwoColumn() {
		return two_pages;
	}

	public static final boolean isClearType() {
		return use_cleartype;
	}

	/**
	 * With transparency requested, the color is ANDed with text_transparent, which keeps RGB and
	 * can only lower alpha: 0xFF123456 with 0xCCFFFFFF gives 0xCC123456. Out-of-range indices give
	 * 0.
	 */
	public static final int getColor(int index, boolean useTransparence) {
		if (index >= 0 && index <= MAX_COLOR)
			return useTransparence ? colors[index] & text_transparent
					: colors[index];
		else
			return 0;
	}

	/**
	 * Updates memory for any index up to MAX_COLOR but persists only the 23 loaded colors, and
	 * only for profiles 0 to 3. The alpha byte is dropped when saving, so after reloadProfile the
	 * color gets 0xFF again (0x60 for mark and select).
	 */
	public static final void setColor(int index, int color) {
		if (index < 0 || index > MAX_COLOR)
			return;

		colors[index] = color;

		if (index > COLOR_BUTTON || profile < 0 || profile > 3)
			return;

		// each color has one key per profile, the colors are four keys apart
		PrefManager.setInt(2131624381 + index * 4 + profile, color & 0xffffff);
	}

	/**
	 * Values can be negative; toggleMargins stores -1, -3 or -7.
	 */
	public static final int getMarg(int index) {
		if (index >= 0 && index < 4)
			return marg[index];
		else
			return 0;
	}

	public static final String getFontName(int index) {
		if (index >= 0 && index < MAX_FONT)
			return fontname[index];
		else
			return null;
	}

	public static final boolean getFontBold(int index) {
		if (index >= 0 && index < MAX_FONT)
			return fontbold[index];
		else
			return false;
	}

	public static final boolean getFontItalic(int index) {
		if (index >= 0 && index < MAX_FONT)
			return fontitalic[index];
		else
			return false;
	}

	/**
	 * Out-of-range indices fall back to 5, the smallest size this class allows; getFontWidth falls
	 * back to 100 and getFontSpace to 0.
	 */
	public static final int getFontSize(int index) {
		if (index >= 0 && index < MAX_FONT)
			return fontsize[index];
		else
			return 5;
	}

	public static final int getFontWeight(int index) {
		if (index >= 0 && index < MAX_FONT)
			return fontweigth[index];
		else
			return 0;
	}

	public static final int getFontWidth(int index) {
		if (index >= 0 && index < MAX_FONT)
			return fontwidth[index];
		else
			return 100;
	}

	public static final float getFontSpace(int index) {
		if (index >= 0 && index < MAX_FONT)
			return fontspace[index];
		else
			return 0;
	}

	public static int getFontSize() {
		return fontsize[0];
	}

	/**
	 * Returns five sizes centered on the text size, shifted to stay within 5 to 140: size 20 gives
	 * 18 to 22, size 7 gives 5 to 9, and size 139 gives 136 to 140.
	 */
	public static ArrayList<Integer> getFontSizeArray() {
		ArrayList<Integer> al = new ArrayList<Integer>(5);

		int sz = getFontSize();

		if (sz < 9) {
			al.add(5);
			al.add(6);
			al.add(7);
			al.add(8);
			al.add(9);
		} else if (sz > 136) {
			al.add(136);
			al.add(137);
			al.add(138);
			al.add(139);
			al.add(140);
		} else {
			al.add(sz - 2);
			al.add(sz - 1);
			al.add(sz);
			al.add(sz + 1);
			al.add(sz + 2);
		}

		return al;
	}

	/**
	 * Weight is a 3-bit field (0 to 7) at bits 24-26 of the text font word. The mask 0xF8FFFFFF
	 * clears it before the new value is ORed in, so going from weight 3 to 4 leaves 0x04000000 in
	 * those bits.
	 */
	public static boolean incWeight() {
		if (fontweigth[0] >= 7)
			return false;

		fontweigth[0]++;

		int fm_a = 0;

		switch (profile) {
		case 0:
			fm_a = PrefManager.getInt(2131624507);
			fm_a = (fm_a & 0xf8ffffff) | (fontweigth[0] << 24);
			PrefManager.setInt(2131624507, fm_a);
			break;

		case 1:
			fm_a = PrefManager.getInt(2131624508);
			fm_a = (fm_a & 0xf8ffffff) | (fontweigth[0] << 24);
			PrefManager.setInt(2131624508, fm_a);
			break;

		case 2:
			fm_a = PrefManager.getInt(2131624509);
			fm_a = (fm_a & 0xf8ffffff) | (fontweigth[0] << 24);
			PrefManager.setInt(2131624509, fm_a);
			break;

		case 3:
			fm_a = PrefManager.getInt(2131624510);
			fm_a = (fm_a & 0xf8ffffff) | (fontweigth[0] << 24);
			PrefManager.setInt(2131624510, fm_a);
			break;

		default:
			break;
		}

		return true;
	}

	public static boolean decWeight() {
		if (fontweigth[0] <= 0)
			return false;

		fontweigth[0]--;

		int fm_a = 0;

		switch (profile) {
		case 0:
			fm_a = PrefManager.getInt(2131624507);
			fm_a = (fm_a & 0xf8ffffff) | (fontweigth[0] << 24);
			PrefManager.setInt(2131624507, fm_a);
			break;

		case 1:
			fm_a = PrefManager.getInt(2131624508);
			fm_a = (fm_a & 0xf8ffffff) | (fontweigth[0] << 24);
			PrefManager.setInt(2131624508, fm_a);
			break;

		case 2:
			fm_a = PrefManager.getInt(2131624509);
			fm_a = (fm_a & 0xf8ffffff) | (fontweigth[0] << 24);
			PrefManager.setInt(2131624509, fm_a);
			break;

		case 3:
			fm_a = PrefManager.getInt(2131624510);
			fm_a = (fm_a & 0xf8ffffff) | (fontweigth[0] << 24);
			PrefManager.setInt(2131624510, fm_a);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Width steps through a fixed ladder: 50, 60, 70, then 75 to 130 in steps of 5, then 140 and
	 * 150. A value not on the ladder is reset to 100. Only the text font width changes, and it is
	 * saved in bits 16-23 of its word.
	 */
	public static boolean incWidth() {
		if (fontwidth[0] == 150)
			return false;

		switch (fontwidth[0]) {
		case 50:
			fontwidth[0] = 60;
			break;

		case 60:
			fontwidth[0] = 70;
			break;
		case 70:
			fontwidth[0] = 75;
			break;
		case 75:
			fontwidth[0] = 80;
			break;
		case 80:
			fontwidth[0] = 85;
			break;
		case 85:
			fontwidth[0] = 90;
			break;
		case 90:
			fontwidth[0] = 95;
			break;
		case 95:
			fontwidth[0] = 100;
			break;
		case 100:
			fontwidth[0] = 105;
			break;
		case 105:
			fontwidth[0] = 110;
			break;
		case 110:
			fontwidth[0] = 115;
			break;
		case 115:
			fontwidth[0] = 120;
			break;
		case 120:
			fontwidth[0] = 125;
			break;
		case 125:
			fontwidth[0] = 130;
			break;
		case 130:
			fontwidth[0] = 140;
			break;
		case 140:
			fontwidth[0] = 150;
			break;
		default:
			fontwidth[0] = 100;
			break;
		}

		int fm_a = 0;

		switch (profile) {
		case 0:

			fm_a = PrefManager.getInt(2131624507) & 0xff00ffff;
			fm_a |= (fontwidth[0] << 16);
			PrefManager.setInt(2131624507, fm_a);
			break;

		case 1:

			fm_a = PrefManager.getInt(2131624508) & 0xff00ffff;
			fm_a |= (fontwidth[0] << 16);
			PrefManager.setInt(2131624508, fm_a);
			break;

		case 2:

			fm_a = PrefManager.getInt(2131624509) & 0xff00ffff;
			fm_a |= (fontwidth[0] << 16);
			PrefManager.setInt(2131624509, fm_a);
			break;

		case 3:

			fm_a = PrefManager.getInt(2131624510) & 0xff00ffff;
			fm_a |= (fontwidth[0] << 16);
			PrefManager.setInt(2131624510, fm_a);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Walks the same ladder downwards, so 60 goes to 50; an off-ladder value is also reset to 100.
	 */
	public static boolean decWidth() {
		if (fontwidth[0] == 50)
			return false;

		switch (fontwidth[0]) {
		case 150:
			fontwidth[0] = 140;
			break;
		case 140:
			fontwidth[0] = 130;
			break;
		case 130:
			fontwidth[0] = 125;
			break;
		case 125:
			fontwidth[0] = 120;
			break;
		case 120:
			fontwidth[0] = 115;
			break;
		case 115:
			fontwidth[0] = 110;
			break;
		case 110:
			fontwidth[0] = 105;
			break;
		case 105:
			fontwidth[0] = 100;
			break;
		case 100:
			fontwidth[0] = 95;
			break;
		case 95:
			fontwidth[0] = 90;
			break;
		case 90:
			fontwidth[0] = 85;
			break;
		case 85:
			fontwidth[0] = 80;
			break;
		case 80:
			fontwidth[0] = 75;
			break;
		case 75:
			fontwidth[0] = 70;
			break;
		case 70:
			fontwidth[0] = 60;
			break;
		case 60:
			fontwidth[0] = 50;
			break;
		default:
			fontwidth[0] = 100;
			break;
		}

		int fm_a = 0;

		switch (profile) {
		case 0:

			fm_a = PrefManager.getInt(2131624507) & 0xff00ffff;
			fm_a |= (fontwidth[0] << 16);
			PrefManager.setInt(2131624507, fm_a);
			break;

		case 1:

			fm_a = PrefManager.getInt(2131624508) & 0xff00ffff;
			fm_a |= (fontwidth[0] << 16);
			PrefManager.setInt(2131624508, fm_a);
			break;

		case 2:

			fm_a = PrefManager.getInt(2131624509) & 0xff00ffff;
			fm_a |= (fontwidth[0] << 16);
			PrefManager.setInt(2131624509, fm_a);
			break;

		case 3:

			fm_a = PrefManager.getInt(2131624510) & 0xff00ffff;
			fm_a |= (fontwidth[0] << 16);
			PrefManager.setInt(2131624510, fm_a);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Raises the text size by one, up to 140, and keeps the derived fonts in step in memory, since
	 * their stored values are offsets and stay valid. FONT_STATUS in slot 3 is absolute and is
	 * left alone. Only bits 8-15 of the text font word are rewritten.
	 */
	public static boolean incFont() {
		if (fontsize[0] >= 140)
			return false;

		fontsize[0]++;

		fontsize[0 + 1]++;
		fontsize[0 + 2]++;
		fontsize[0 + 4]++;
		fontsize[0 + 5]++;
		fontsize[0 + 6]++;

		int fm_a = 0;

		switch (profile) {
		case 0:

			fm_a = PrefManager.getInt(2131624507) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624507, fm_a);
			break;

		case 1:

			fm_a = PrefManager.getInt(2131624508) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624508, fm_a);
			break;

		case 2:

			fm_a = PrefManager.getInt(2131624509) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624509, fm_a);
			break;

		case 3:

			fm_a = PrefManager.getInt(2131624510) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624510, fm_a);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Derived fonts shrink only while above 5, matching the floor in reloadProfile: text 6 with a
	 * title at 5 gives text 5 and leaves the title at 5.
	 */
	public static boolean decFont() {
		if (fontsize[0] <= 5)
			return false;

		fontsize[0]--;

		if (fontsize[0 + 1] > 5)
			fontsize[0 + 1]--;
		if (fontsize[0 + 2] > 5)
			fontsize[0 + 2]--;
		if (fontsize[0 + 4] > 5)
			fontsize[0 + 4]--;
		if (fontsize[0 + 5] > 5)
			fontsize[0 + 5]--;
		if (fontsize[0 + 6] > 5)
			fontsize[0 + 6]--;

		int fm_a = 0;

		switch (profile) {
		case 0:

			fm_a = PrefManager.getInt(2131624507) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624507, fm_a);
			break;

		case 1:

			fm_a = PrefManager.getInt(2131624508) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624508, fm_a);
			break;

		case 2:

			fm_a = PrefManager.getInt(2131624509) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624509, fm_a);
			break;

		case 3:

			fm_a = PrefManager.getInt(2131624510) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624510, fm_a);
			break;

		default:
			break;
		}

		return true;
	}

	public static final int getGamma() {
		return gamma;
	}

	/**
	 * Re-reads this profile's byte of the shared gamma word, adds 10 while the value is below 200,
	 * and writes the byte back without touching the other profiles' bytes. 195 becomes 205; 200 or
	 * more returns false.
	 */
	public static boolean incGamma() {

		int gamma0 = PrefManager.getInt(2131624593);

		switch (profile) {
		case 0:
			gamma = gamma0 & 0xFF;
			break;

		case 1:
			gamma = (gamma0 >> 8) & 0xFF;
			break;

		case 2:
			gamma = (gamma0 >> 16) & 0xFF;
			break;

		case 3:
			gamma = (gamma0 >> 24) & 0xFF;
			break;

		default:
			break;
		}

		if (gamma < 200) {
			gamma += 10;
		} else {
			return false;
		}

		switch (profile) {
		case 0:
			gamma0 = (gamma0 & 0xFFFFFF00) | gamma;
			break;

		case 1:
			gamma0 = (gamma0 & 0xFFFF00FF) | (gamma << 8);
			break;

		case 2:
			gamma0 = (gamma0 & 0xFF00FFFF) | (gamma << 16);
			break;

		case 3:
			gamma0 = (gamma0 & 0x00FFFFFF) | (gamma << 24);
			break;

		default:
			break;
		}

		PrefManager.setInt(2131624593, gamma0);

		return true;
	}

	/**
	 * Lowers gamma by 10 while it is above 50, so 55 becomes 45 and 50 is refused.
	 */
	public static boolean decGamma() {

		int gamma0 = PrefManager.getInt(2131624593);

		switch (profile) {
		case 0:
			gamma = gamma0 & 0xFF;
			break;

		case 1:
			gamma = (gamma0 >> 8) & 0xFF;
			break;

		case 2:
			gamma = (gamma0 >> 16) & 0xFF;
			break;

		case 3:
			gamma = (gamma0 >> 24) & 0xFF;
			break;

		default:
			break;
		}

		if (gamma > 50) {
			gamma -= 10;
		} else {
			return false;
		}

		switch (profile) {
		case 0:
			gamma0 = (gamma0 & 0xFFFFFF00) | gamma;
			break;

		case 1:
			gamma0 = (gamma0 & 0xFFFF00FF) | (gamma << 8);
			break;

		case 2:
			gamma0 = (gamma0 & 0xFF00FFFF) | (gamma << 16);
			break;

		case 3:
			gamma0 = (gamma0 & 0x00FFFFFF) | (gamma << 24);
			break;

		default:
			break;
		}

		PrefManager.setInt(2131624593, gamma0);

		return true;
	}

	/**
	 * Converts raw interline codes to signed steps. Slot 10 maps codes 1 to 16 onto 16 down to 1
	 * and codes above 16 onto negatives: 1 gives 16, 16 gives 1, 20 gives -4. Slots 0-6, 8 and 9
	 * use 0 to 10 as they are and 11 to 21 as -1 to -11, so 13 gives -3; codes above 21 give 0.
	 */
	public static final int getFontInter(int index) {
		int ii = 0;

		if (index == 10) {
			ii = fontinter[index];
			if (ii > 16)
				ii = 16 - ii;
			else if (ii > 0)
				ii = 17 - ii;
			else
				ii = 0;

			return ii;

		} else if (index >= 0 && index < MAX_FONT || index == 8 || index == 9) {
			ii = fontinter[index];

			if (ii > 10 && ii <= 21) {
				ii = (ii - 10) * -1;

				return ii;
			} else {
				if (ii < 0 || ii > 10)
					return 0;
				else
					return ii;
			}

		} else
			return 0;
	}

	/**
	 * Flips bit 0 of the stored text font word and the in-memory flag together; the result is
	 * always true.
	 */
	public static boolean toggleBold() {
		int fm_a = 0;

		switch (profile) {
		case 0:
			fm_a = PrefManager.getInt(2131624507);

			if ((fm_a & 0x1) == 0)
				fm_a = fm_a | 0x1;
			else
				fm_a = fm_a & 0xFFFFFFFE;

			PrefManager.setInt(2131624507, fm_a);
			break;

		case 1:
			fm_a = PrefManager.getInt(2131624508);

			if ((fm_a & 0x1) == 0)
				fm_a = fm_a | 0x1;
			else
				fm_a = fm_a & 0xFFFFFFFE;

			PrefManager.setInt(2131624508, fm_a);
			break;

		case 2:
			fm_a = PrefManager.getInt(2131624509);

			if ((fm_a & 0x1) == 0)
				fm_a = fm_a | 0x1;
			else
				fm_a = fm_a & 0xFFFFFFFE;

			PrefManager.setInt(2131624509, fm_a);
			break;

		case 3:
			fm_a = PrefManager.getInt(2131624510);

			if ((fm_a & 0x1) == 0)
				fm_a = fm_a | 0x1;
			else
				fm_a = fm_a & 0xFFFFFFFE;

			PrefManager.setInt(2131624510, fm_a);
			break;

		default:
			break;
		}

		fontbold[0] = !fontbold[0];
		return true;
	}

	/**
	 * Reads the stored word rather than fontbold, so it reflects the saved setting of the active
	 * profile.
	 */
	public static boolean isBold() {
		int fm_a = 0;

		switch (profile) {
		case 0:
			fm_a = PrefManager.getInt(2131624507);
			break;
		case 1:
			fm_a = PrefManager.getInt(2131624508);
			break;

		case 2:
			fm_a = PrefManager.getInt(2131624509);
			break;

		case 3:
			fm_a = PrefManager.getInt(2131624510);
			break;

		default:
			break;
		}

		return (fm_a & 1) != 0;
	}

	/**
	 * Steps slot 8 one code up (order true) or down and saves it into the low 5 bits of the
	 * profile's interline word, keeping the higher fields. Returns false when the step leaves the
	 * code unchanged, which happens at either end of the range.
	 */
	public static boolean incInterline(boolean order) {
		int fm_a = 0;
		int ii = 0;

		switch (profile) {
		case 0: {
			int fm0 = PrefManager.getInt(2131624608);
			fm0 = fm0 & 0xFFFFFFe0;

			ii = order ? getII(fontinter[8]) : getDI(fontinter[8]);

			if (ii == fontinter[8])
				return false;

			fontinter[8] = ii;
			fm_a = ii;
			PrefManager.setInt(2131624608, fm0 | fm_a);
		}
			break;

		case 1: {
			int fm0 = PrefManager.getInt(2131624609);
			fm0 = fm0 & 0xFFFFFFe0;

			ii = order ? getII(fontinter[8]) : getDI(fontinter[8]);

			if (ii == fontinter[8])
				return false;

			fontinter[8] = ii;
			fm_a = ii;
			PrefManager.setInt(2131624609, fm0 | fm_a);
		}
			break;

		case 2: {
			int fm0 = PrefManager.getInt(2131624610);
			fm0 = fm0 & 0xFFFFFFe0;

			ii = order ? getII(fontinter[8]) : getDI(fontinter[8]);

			if (ii == fontinter[8])
				return false;

			fontinter[8] = ii;
			fm_a = ii;
			PrefManager.setInt(2131624610, fm0 | fm_a);
		}
			break;

		case 3: {
			int fm0 = PrefManager.getInt(2131624611);
			fm0 = fm0 & 0xFFFFFFe0;

			ii = order ? getII(fontinter[8]) : getDI(fontinter[8]);

			if (ii == fontinter[8])
				return false;

			fontinter[8] = ii;
			fm_a = ii;
			PrefManager.setInt(2131624611, fm0 | fm_a);
		}
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * One step down in code space. Positive codes drop toward 0, 0 goes to 11 (which getFontInter
	 * reads as -1), and 11 to 18 rise to 12 to 19, so the floor is 19 (-9). Any other code comes
	 * back unchanged.
	 */
	private static final int getDI(int ii) {
		switch (ii) {
		case 0:
			return 11;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return (ii - 1);
		default:
			switch (ii) {
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				return (ii + 1);
			default:
				return ii;
			}
		}
	}

	/**
	 * Reverse of getDI: 11 (-1) returns to 0, codes 0 to 5 rise to at most 6, and 12 to 19 fall by
	 * one, so increases stop at 6.
	 */
	private static final int getII(int ii) {
		switch (ii) {
		case 11:
			return 0;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return (ii + 1);
		default:
			switch (ii) {
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				return (ii - 1);
			default:
				return ii;
			}
		}
	}

	/**
	 * Text for the quick-setting selectors. In slide mode the backlight is the high byte minus 100
	 * as a percentage (0x7800 gives "20%"); otherwise it is the low three bits plus one (1 to 8).
	 * Interline is five percent per step, so -3 gives "-15%"; gamma 110 gives "1.1" and width 95
	 * gives "0.95".
	 */
	public static final String getPaintValueString(int index) {
		switch (index) {
		case PAINTVALUE_BACKLIGHT:
			return ProfileManager.isBrightnessSlide() ? String.format("%d%%",
					((ProfileManager.getBrigthness() & 0xff00) >> 8) - 100)
					: Integer
							.toString((ProfileManager.getBrigthness() & 7) + 1);
		case PAINTVALUE_FONT:
			return Integer.toString(ProfileManager.getFontSize(0));
		case PAINTVALUE_AS:
			// The low 24 bits of this preference divided by 1000, so 1500 shows as "1.5".
			return String
					.format("%.1f",
							(PrefManager.getInt(2131624571) & 16777215) / 1000.0f);
		case PAINTVALUE_WEIGHT:
			return Integer.toString(ProfileManager.getFontWeight(0));

		case PAINTVALUE_INTERLEAVE:
			return String.format("%d%%", ProfileManager.getFontInter(8) * 5);

		case PAINTVALUE_GAMMA:
			return String.format("%.1f", ProfileManager.getGamma() / 100.0f);

		case PAINTVALUE_PROFILE:
			return Integer.toString(ProfileManager.getProfileNumber() + 1);

		case PAINTVALUE_WIDTH:
			return String.format("%.2f", ProfileManager.getFontWidth(0) / 100.0f);
			
		case PAINTVALUE_NETSYNC:
			// Shows "+" only when the low two bits of the flag word equal 2.
			return (PrefManager.getInt(2131624589) & 3) == 2 ? "+" : "-";

		default:
			return null;
		}
	}

	/**
	 * Labels for the same selectors, read from app string resources; unknown indices give null, as
	 * in getPaintValueString.
	 */
	public static final String getPaintValueName(int index) {
		switch (index) {
		case PAINTVALUE_BACKLIGHT:
			return AlApp.main_resource.getString(2131625217);
		case PAINTVALUE_FONT:
			return AlApp.main_resource.getString(2131625218);
		case PAINTVALUE_AS:
			return AlApp.main_resource.getString(2131625216);
		case PAINTVALUE_WEIGHT:
			return AlApp.main_resource.getString(2131625223);

		case PAINTVALUE_INTERLEAVE:
			return AlApp.main_resource.getString(2131625215);

		case PAINTVALUE_GAMMA:
			return AlApp.main_resource.getString(2131625219);

		case PAINTVALUE_PROFILE:
			return AlApp.main_resource.getString(2131625220);

		case PAINTVALUE_WIDTH:
			return AlApp.main_resource.getString(2131625224);

		case PAINTVALUE_NETSYNC:
			return AlApp.main_resource.getString(2131625221);

		default:
			return null;
		}
	}

	public static final int getBrigthness() {
		 return brightness;
	}

	/**
	 * Writes memory and the active profile's key only; nothing else is applied by this method.
	 */
	public static final void setBrigthness(int value) {
		brightness = value;

		switch (profile) {
		case 0:
			PrefManager.setInt(2131624596, brightness);
			break;
		case 1:
			PrefManager.setInt(2131624597, brightness);
			break;
		case 2:
			PrefManager.setInt(2131624598, brightness);
			break;
		case 3:
			PrefManager.setInt(2131624599, brightness);
			break;
		default:
			break;
		}
	}

	/**
	 * Combined skin code: SKIN_CUSTOM with a single whole-page image gives 3 | 256 = 259.
	 * skin_flag1 changes only in the SKIN_CUSTOM branch of reload_skin, so for other skins it
	 * keeps its last value.
	 */
	public final static int useBackgroundType0() {
		return skin_flag0 | skin_flag1;
	}

	public final static boolean useClockUnderText() {
		return clock_under_text;
	}

	/**
	 * Sets the raw code of slot 8 directly. val is ORed in without masking, so it has to lie in 0
	 * to 31 to leave the upper fields of the interline word intact. Returns false when val equals
	 * the current code.
	 */
	public static boolean setInterline(int val) {
		int fm_a = 0;

		switch (profile) {
		case 0: {
			int fm0 = PrefManager.getInt(2131624608);
			fm0 = fm0 & 0xFFFFFFe0;

			if (val == fontinter[8])
				return false;

			fontinter[8] = val;
			fm_a = val;
			PrefManager.setInt(2131624608, fm0 | fm_a);
		}
			break;

		case 1: {
			int fm0 = PrefManager.getInt(2131624609);
			fm0 = fm0 & 0xFFFFFFe0;

			if (val == fontinter[8])
				return false;

			fontinter[8] = val;
			fm_a = val;
			PrefManager.setInt(2131624609, fm0 | fm_a);
		}
			break;

		case 2: {
			int fm0 = PrefManager.getInt(2131624610);
			fm0 = fm0 & 0xFFFFFFe0;

			if (val == fontinter[8])
				return false;

			fontinter[8] = val;
			fm_a = val;
			PrefManager.setInt(2131624610, fm0 | fm_a);
		}
			break;

		case 3: {
			int fm0 = PrefManager.getInt(2131624611);
			fm0 = fm0 & 0xFFFFFFe0;

			if (val == fontinter[8])
				return false;

			fontinter[8] = val;
			fm_a = val;
			PrefManager.setInt(2131624611, fm0 | fm_a);
		}
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Moves the text size to val (5 to 140) and shifts the derived fonts by the same delta,
	 * clamped at 5: going from 20 to 12, a title at 24 becomes 16 and a font at 8 becomes 5. Only
	 * the text size is persisted.
	 */
	public static boolean setFontSize(int val) {
		int fm_a = 0;

		if (fontsize[0] == val)
			return false;

		if (val < 5 || val > 140)
			return false;

		int sz = val - fontsize[0];

		fontsize[0] += sz;
		fontsize[0 + 1] = Math.max(5, fontsize[0 + 1] + sz);
		fontsize[0 + 2] = Math.max(5, fontsize[0 + 2] + sz);
		fontsize[0 + 4] = Math.max(5, fontsize[0 + 4] + sz);
		fontsize[0 + 5] = Math.max(5, fontsize[0 + 5] + sz);
		fontsize[0 + 6] = Math.max(5, fontsize[0 + 6] + sz);

		switch (profile) {
		case 0:

			fm_a = PrefManager.getInt(2131624507) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624507, fm_a);
			break;

		case 1:

			fm_a = PrefManager.getInt(2131624508) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624508, fm_a);
			break;

		case 2:

			fm_a = PrefManager.getInt(2131624509) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624509, fm_a);
			break;

		case 3:

			fm_a = PrefManager.getInt(2131624510) & 0xffff00ff;
			fm_a |= (fontsize[0] << 8);
			PrefManager.setInt(2131624510, fm_a);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Stores 0 or 1, which replaces a stored automatic value of 2, so getAutoTwoPageMode returns
	 * false afterwards.
	 */
	public static void setTwoPage(boolean twoPage) {

		two_pages = twoPage ? 1 : 0;
		switch (profile) {
		case 0:
			PrefManager.setInt(2131624629, two_pages);
			break;
		case 1:
			PrefManager.setInt(2131624630, two_pages);
			break;

		case 2:
			PrefManager.setInt(2131624631, two_pages);
			break;

		case 3:
			PrefManager.setInt(2131624632, two_pages);
			break;

		default:
			break;
		}

	}

	/**
	 * Toggles only when the wanted state differs from the in-memory flag, so repeated calls with
	 * the same value change nothing.
	 */
	public static void setBold(boolean newbold_) {
		if (fontbold[0] != newbold_)
			toggleBold();
	}

	/**
	 * Lowest slide step above 100, chosen by bits 18-20 of the flag word: 1 gives 101 and so on up
	 * to 5, which gives 110; 0, 6 and 7 give 115.
	 */
	public static final int getMinSlideBacklight() {
		switch ((PrefManager.getInt(2131624589) >> 18) & 7) {
		case 1:
			return 101;
		case 2:
			return 103;
		case 3:
			return 105;
		case 4:
			return 107;
		case 5:
			return 110;
		default:
			return 115;
		}
	}

	/**
	 * Labels for the validBacklight list, highest first. Values below 100 show as "-N %" (85 gives
	 * "-15 %") and appear only when bit 21 of the flag word is clear. Values above 100 show as "N
	 * %" (120 gives "20 %") from getMinSlideBacklight up. getSlideEntryValues uses the same filter
	 * and order, so the two arrays line up index by index and have to be changed together.
	 */
	public final static CharSequence[] getSlideEntries(String format) {
		int i;
		int skipmin = getMinSlideBacklight();
		boolean doredu = (PrefManager.getInt(2131624589) & 0x200000) == 0;

		List<CharSequence> entr = new ArrayList<CharSequence>();
		for (i = validBacklight.length - 1; i >= 0; i--) {
			if ((validBacklight[i] < 100 && doredu || validBacklight[i] >= skipmin)) {
				entr.add(validBacklight[i] > 100 ? Integer.toString(validBacklight[i] - 100) + " %"
						: "-"
								+ Integer.toString(100
										- validBacklight[i]) + " %");
			}
		}

		return entr.toArray(new CharSequence[entr.size()]);
	}

	/**
	 * Stored values that match the getSlideEntries labels entry for entry, so "120" sits beside
	 * "20 %".
	 */
	public final static CharSequence[] getSlideEntryValues(String format) {
		int i;
		int skipmin = getMinSlideBacklight();
		boolean doredu = (PrefManager.getInt(2131624589) & 0x200000) == 0;

		List<CharSequence> entrv = new ArrayList<CharSequence>();
		for (i = validBacklight.length - 1; i >= 0; i--) {
			if ((validBacklight[i] < 100 && doredu || validBacklight[i] >= skipmin)) {
				entrv.add(Integer.toString(validBacklight[i]));
			}
		}

		return entrv.toArray(new CharSequence[entrv.size()]);

	}

	/**
	 * Next allowed step above is, scanning upward; orish admits the steps below 100. With the
	 * minimum at 115, is = 101 and orish false gives 115. When nothing qualifies, the top step 200
	 * is returned.
	 */
	public static final int getValidNextBackLight(int is, boolean orish) {
		int retvalue = -1;
		int maxretv = validBacklight[validBacklight.length - 1];

		for (int i = 0; i < validBacklight.length; i++) {
			if (validBacklight[i] > is
					&& (validBacklight[i] < 100 && orish || validBacklight[i] >= getMinSlideBacklight())) {
				retvalue = validBacklight[i];
				break;
			}
		}

		if (retvalue == -1)
			retvalue = maxretv;

		return retvalue;
	}

	/**
	 * Next allowed step below is, scanning downward. When none qualifies it falls back to the
	 * lowest step 30 if orish is true, otherwise to the slide minimum. With is = 115, a minimum of
	 * 115 and orish true, the result is 95.
	 */
	public static final int getValidPrevBackLight(int is, boolean orish) {
		int retvalue = -1;
		int maxretv = orish ? validBacklight[0] : getMinSlideBacklight();

		for (int i = validBacklight.length - 1; i >= 0; i--) {
			if (validBacklight[i] < is
					&& (validBacklight[i] < 100 && orish || validBacklight[i] >= getMinSlideBacklight())) {
				retvalue = validBacklight[i];
				break;
			}
		}

		if (retvalue == -1)
			retvalue = maxretv;

		return retvalue;
	}

	/**
	 * Reads the stored value rather than two_pages, because the field only ever holds the resolved
	 * 0 or 1.
	 */
	public static boolean getAutoTwoPageMode() {
		boolean ret = false;

		switch (profile) {
		case 0:
			ret = PrefManager.getInt(2131624629) == 2;
			break;
		case 1:
			ret = PrefManager.getInt(2131624630) == 2;
			break;

		case 2:
			ret = PrefManager.getInt(2131624631) == 2;
			break;

		case 3:
			ret = PrefManager.getInt(2131624632) == 2;
			break;

		default:
			break;
		}

		return ret;
	}

	/**
	 * Profile numbers outside 0 to 3 use profile 0's key, because default shares the case 0 label.
	 */
	public static boolean isInverseProfile() {
		boolean ret = false;

		switch (profile) {
		default:
		case 0:
			ret = PrefManager.getBool(2131624612);
			break;
		case 1:
			ret = PrefManager.getBool(2131624613);
			break;

		case 2:
			ret = PrefManager.getBool(2131624614);
			break;

		case 3:
			ret = PrefManager.getBool(2131624615);
			break;
		}

		return ret;
	}

	public final static int isMarkFirstLetter() {
		return first_letter;
	}

	/**
	 * Sets all four sides to one value in memory and in the active profile's four margin keys.
	 */
	public static boolean setMargin(int val) {
		marg[0] = marg[1] = marg[2] = marg[3] = val;

		switch (profile) {
		case 0:
			PrefManager.setInt(2131624637, val);
			PrefManager.setInt(2131624645, val);
			PrefManager.setInt(2131624641, val);
			PrefManager.setInt(2131624633, val);
			break;
		case 1:
			PrefManager.setInt(2131624638, val);
			PrefManager.setInt(2131624646, val);
			PrefManager.setInt(2131624642, val);
			PrefManager.setInt(2131624634, val);
			break;

		case 2:
			PrefManager.setInt(2131624639, val);
			PrefManager.setInt(2131624647, val);
			PrefManager.setInt(2131624643, val);
			PrefManager.setInt(2131624635, val);
			break;

		case 3:
			PrefManager.setInt(2131624640, val);
			PrefManager.setInt(2131624648, val);
			PrefManager.setInt(2131624644, val);
			PrefManager.setInt(2131624636, val);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Steps the margin read from the second margin key of the profile, then writes the result to
	 * all four sides. Negative values range from -25 back up to -1, and non-negative ones from 0
	 * to 33. So -3 with increase gives -4, 5 with decrease gives 4, and -1 with decrease is
	 * refused.
	 */
	public static boolean setMargin(boolean increase) {
		int val;

		switch (profile) {
		case 0:
			val = PrefManager.getInt(2131624645);
			break;
		case 1:
			val = PrefManager.getInt(2131624646);
			break;
		case 2:
			val = PrefManager.getInt(2131624647);
			break;
		case 3:
			val = PrefManager.getInt(2131624648);
			break;
		default:
			val = 0;
			break;
		}

		// negative margins grow away from zero, positive ones towards larger values
		int step = -1;
		if (val < 0) {
			if (increase && val < -24)
				return false;
			if (!increase && val > -2)
				return false;
			if (!increase)
				step = 1;
		} else {
			if (increase && val > 32)
				return false;
			if (!increase && val <= 0)
				return false;
			if (increase)
				step = 1;
		}

		val += step;

		marg[0] = marg[1] = marg[2] = marg[3] = val;

		switch (profile) {
		case 0:
			PrefManager.setInt(2131624645, val);
			PrefManager.setInt(2131624637, val);
			PrefManager.setInt(2131624641, val);
			PrefManager.setInt(2131624633, val);
			break;
		case 1:
			PrefManager.setInt(2131624646, val);
			PrefManager.setInt(2131624638, val);
			PrefManager.setInt(2131624642, val);
			PrefManager.setInt(2131624634, val);
			break;
		case 2:
			PrefManager.setInt(2131624647, val);
			PrefManager.setInt(2131624639, val);
			PrefManager.setInt(2131624643, val);
			PrefManager.setInt(2131624635, val);
			break;
		case 3:
			PrefManager.setInt(2131624648, val);
			PrefManager.setInt(2131624640, val);
			PrefManager.setInt(2131624644, val);
			PrefManager.setInt(2131624636, val);
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Applies a preset to all four sides; any value other than the three MARGIN constants returns
	 * false and changes nothing.
	 */
	public static boolean toggleMargins(int mar) {
		int val;

		switch (mar) {
		case MARGIN_SMALL:
			val = -1;
			break;

		case MARGIN_NORMAL:
			val = -3;
			break;

		case MARGIN_BIG:
			val = -7;
			break;

		default:
			return false;
		}

		marg[0] = marg[1] = marg[2] = marg[3] = val;
		switch (profile) {
		case 0:
			PrefManager.setInt(2131624645, val);
			PrefManager.setInt(2131624637, val);
			PrefManager.setInt(2131624641, val);
			PrefManager.setInt(2131624633, val);
			break;
		case 1:
			PrefManager.setInt(2131624646, val);
			PrefManager.setInt(2131624638, val);
			PrefManager.setInt(2131624642, val);
			PrefManager.setInt(2131624634, val);
			break;

		case 2:
			PrefManager.setInt(2131624647, val);
			PrefManager.setInt(2131624639, val);
			PrefManager.setInt(2131624643, val);
			PrefManager.setInt(2131624635, val);
			break;

		case 3:
			PrefManager.setInt(2131624648, val);
			PrefManager.setInt(2131624640, val);
			PrefManager.setInt(2131624644, val);
			PrefManager.setInt(2131624636, val);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * The indent is kept in bits 16-23 of its word as 100 or 104 (0x64 or 0x68). This call flips
	 * between the two, treating any value other than 100 as on and writing 100 for it.
	 */
	public static void toggleIndent() {
		boolean newv = false;
		int vnow = 0;

		vnow = PrefManager.getInt(2131624654);
		newv = ((vnow & 0x00ff0000) >> 16) == 100;

		vnow = (vnow & 0xff00ffff) | (!newv ? 0x640000 : 0x680000);

		PrefManager.setInt(2131624654, vnow);
	}

	/**
	 * A byte of 100 reads as no indent (0); any other byte reads as 2.
	 */
	public static int getIndent() {
		return ((PrefManager.getInt(2131624654) >> 16) & 255) == 100 ? 0
				: 2;
	}

	/**
	 * Any non-zero indent writes 104, which getIndent reports as 2. Returns false when the
	 * reported value already equals indent.
	 */
	public static boolean setIndent(int indent) {
		if (getIndent() == indent) {
			return false;
		} else {
			PrefManager
					.setInt(2131624654,
							(PrefManager.getInt(2131624654) & 0xff00ffff)
									| (indent != 0 ? 0x680000 : 0x640000));

			return true;
		}
	}

	/**
	 * Reads the margin from preferences rather than marg, using the same key that
	 * setMargin(boolean) steps.
	 */
	public static int getMargins() {
		int ii = 0;

		switch (profile) {
		case 0:
			ii = PrefManager.getInt(2131624645);
			break;
		case 1:
			ii = PrefManager.getInt(2131624646);
			break;

		case 2:
			ii = PrefManager.getInt(2131624647);
			break;

		case 3:
			ii = PrefManager.getInt(2131624648);
			break;

		default:
			ii = 0;
			break;
		}

		return ii;
	}

	public static final boolean isBrightnessSlide() {
		return PrefManager.getBool(2131624659);
	}

	/**
	 * Applies the snapshot through the normal setters, which also persist it to the active
	 * profile. Before saveOnyxStyle has run, the font is null and the size is 0, which setFontName
	 * and setFontSize reject; the indent, interline and margin are still written.
	 */
	public static void restoreOnyxStyle() {
		setFontName(0, onyxStyleFont);
		setFontSize(onyxStyleSize);
		setIndent(onyxStyleIndent);
		setInterline(onyxStyleSpace);
		setMargin(onyxStyleMargin);
	}

	/**
	 * Captures the text font name and size, the indent, the raw slot 8 code and the margin of the
	 * active profile.
	 */
	public static void saveOnyxStyle() { 
		onyxStyleSize = getFontSize();
		onyxStyleFont = getFontName(0);
		onyxStyleIndent = getIndent();
		onyxStyleSpace = fontinter[8];
		onyxStyleMargin = getMargins();
	}

	/**
	 * Ignores null, empty or out-of-range input. Name keys are four apart per font and one apart
	 * per profile, like the color keys, so font 2 of profile 1 uses the base key plus 9.
	 */
	public static final void setFontName(int index, String font) {
		if (font == null || font.length() <= 0 || index < 0
				|| index >= MAX_FONT)
			return;

		switch (index) {
		case 0:
			fontname[0] = font;
			break;
		case 1:
			fontname[1] = font;
			break;
		case 2:
			fontname[2] = font;
			break;
		case 3:
			fontname[3] = font;
			break;
		case 4:
			fontname[4] = font;
			break;
		case 5:
			fontname[5] = font;
			break;
		case 6:
			fontname[6] = font;
			break;
		default:
			break;
		}

		switch (profile) {
		case 0:
			switch (index) {
			case 0:
				PrefManager.setString(2131624479, font);
				break;
			case 1:
				PrefManager.setString(2131624483, font);
				break;
			case 2:
				PrefManager.setString(2131624487, font);
				break;
			case 3:
				PrefManager.setString(2131624491, font);
				break;
			case 4:
				PrefManager.setString(2131624495, font);
				break;
			case 5:
				PrefManager.setString(2131624499, font);
				break;
			case 6:
				PrefManager.setString(2131624503, font);
				break;
			default:
				break;
			}

			break;
		case 1:
			switch (index) {
			case 0:
				PrefManager.setString(2131624480, font);
				break;
			case 1:
				PrefManager.setString(2131624484, font);
				break;
			case 2:
				PrefManager.setString(2131624488, font);
				break;
			case 3:
				PrefManager.setString(2131624492, font);
				break;
			case 4:
				PrefManager.setString(2131624496, font);
				break;
			case 5:
				PrefManager.setString(2131624500, font);
				break;
			case 6:
				PrefManager.setString(2131624504, font);
				break;
			default:
				break;
			}

			break;
		case 2:
			switch (index) {
			case 0:
				PrefManager.setString(2131624481, font);
				break;
			case 1:
				PrefManager.setString(2131624485, font);
				break;
			case 2:
				PrefManager.setString(2131624489, font);
				break;
			case 3:
				PrefManager.setString(2131624493, font);
				break;
			case 4:
				PrefManager.setString(2131624497, font);
				break;
			case 5:
				PrefManager.setString(2131624501, font);
				break;
			case 6:
				PrefManager.setString(2131624505, font);
				break;
			default:
				break;
			}

			break;
		case 3:
			switch (index) {
			case 0:
				PrefManager.setString(2131624482, font);
				break;
			case 1:
				PrefManager.setString(2131624486, font);
				break;
			case 2:
				PrefManager.setString(2131624490, font);
				break;
			case 3:
				PrefManager.setString(2131624494, font);
				break;
			case 4:
				PrefManager.setString(2131624498, font);
				break;
			case 5:
				PrefManager.setString(2131624502, font);
				break;
			case 6:
				PrefManager.setString(2131624506, font);
				break;
			default:
				break;
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Zero-based; getPaintValueString adds one for display.
	 */
	public static int getProfileNumber() {
		return profile;
	}
}
