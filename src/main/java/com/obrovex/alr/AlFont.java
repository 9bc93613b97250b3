/*
 * Maps a packed long font descriptor onto Android Paint settings and keeps the list of selectable
 * font families. reinitExternalFont fills allfonts with three built-in families, then system
 * fonts, then fonts from external folders; several methods read entries 0..2 directly, so it must
 * run first. modifyPaint decodes the descriptor's slot, style, size, color and shadow bits. It
 * gets a typeface through the getTPF cache, which addTPF builds from profile settings and font
 * files, and writes measured widths and line metrics into an AlFontParameters. reCreateAll empties
 * that cache so typefaces are rebuilt from current profile settings.
 */
package com.obrovex.alr;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AlFont {

	/**
	 * The name lookups that start at index 3 treat entries 0..2 as the built-in families added
	 * first by reinitExternalFont; each later entry groups up to four style files of one family.
	 */
	public static ArrayList<FontInfo> allfonts = new ArrayList<>();

	private static final String spaceString = " ";
	private static final String hyphenString = "-";

	/**
	 * Filled by each modifyPaint call and read right after within that same call.
	 */
	private final static Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
	/**
	 * Number of entries (built-ins plus system fonts) present after the first scan; only entries
	 * from this index on are re-stamped and pruned by rescans.
	 */
	private static int internalFontCount = 0;

	/**
	 * Pass counter for mark-and-sweep: each rescan increments it, files found again get the new
	 * value in aShtamp, and files still holding an older value are cleared.
	 */
	private static int fontStamp = 0;

	/**
	 * Keyed by the descriptor masked with 0x7000003L, so descriptors that differ only in size or
	 * color share one typeface.
	 */
	private final static HashMap<Long, MyTypefaces> collTPF = new HashMap<>();

	/**
	 * Builds the typeface for one slot and style, falling back to the serif family when the
	 * configured name has no usable file; emul_bold and emul_italic mark styles that modifyPaint
	 * must fake because no matching face is used.
	 */
	private static MyTypefaces addTPF(long vFont) {
		MyTypefaces currentSet = null;
		String fName = null;
		int curFonst = -1;

		// font slot is kept in bits 24..26
		int ss = (int) ((vFont & 0x7000000L) >> 24);

		// bit 0 - bold, bit 1 - italic
		long style = vFont & 3L;
		// Profile style for the slot, in the same bit layout as the descriptor's style bits.
		long tempStyle = ((ProfileManager.getFontBold(ss)) ? 1 : 0)
				| (ProfileManager.getFontItalic(ss) ? 2 : 0);

		// With styleSumm the two are ORed, otherwise XOR toggles: descriptor bold (1) with profile
		// bold (1) gives 1 under OR but 0 under XOR, so bold text in a bold profile renders
		// regular.
		style = PrefManager.styleSumm ? style | tempStyle : style ^ tempStyle;

		// The system's family names are lower case; font files are matched ignoring case.
		fName = ProfileManager.getFontName(ss).toLowerCase();

		// Serif only gets an empty set here; its typeface is created with the full style at the
		// end of the method.
		if (fName.equalsIgnoreCase("serif"))
			currentSet = new MyTypefaces();
		else if (fName.equalsIgnoreCase("sans-serif")) {
			currentSet = new MyTypefaces();
			// Only the bold bit reaches Typeface.create for sans-serif; italic is emulated with
			// skew.
			currentSet.tpf = Typeface.create(fName, (int) (style & 1L));
			if ((style & 2L) != 0)
				currentSet.emul_italic = true;
			return currentSet;
		} else if (fName.equalsIgnoreCase("monospace")) {
			currentSet = new MyTypefaces();
			// Monospace is created plain, with both bold and italic emulated.
			currentSet.tpf = Typeface.create(fName, 0);
			if ((style & 2L) != 0)
				currentSet.emul_italic = true;
			if ((style & 1L) != 0)
				currentSet.emul_bold = true;
			return currentSet;
		} else {
			// Case-insensitive search of the scanned families, skipping the three built-ins.
			for (int ii = 3; ii < allfonts.size(); ii++) {

				FontInfo name = allfonts.get(ii);

				if (name.aName.equalsIgnoreCase(fName)) {
					curFonst = ii;
					break;
				}
			}
			if (curFonst != -1) {
				File use2 = null;
				boolean emulB = false, emulI = false;

				// aFile: 0 - regular, 1 - bold, 2 - italic, 3 - bold italic
				switch ((int) style) {
					case 0: {
						use2 = allfonts.get(curFonst).aFile[0];
					}
					break;
					case 1: {
						use2 = allfonts.get(curFonst).aFile[1];
						if (use2 == null) {
							use2 = allfonts.get(curFonst).aFile[0];
							emulB = true;
						}
					}
					break;
					case 2: {
						use2 = allfonts.get(curFonst).aFile[2];
						if (use2 == null) {
							use2 = allfonts.get(curFonst).aFile[0];
							emulI = true;
						}
					}
					break;
					// With no bold-italic file, prefers the italic file with fake bold, then the
					// bold file with skew, then the regular file with both emulated.
					case 3: {
						use2 = allfonts.get(curFonst).aFile[3];
						if (use2 == null) {
							if (allfonts.get(curFonst).aFile[2] != null) {
								use2 = allfonts.get(curFonst).aFile[2];
								emulB = true;
							} else if (allfonts.get(curFonst).aFile[1] != null) {
								use2 = allfonts.get(curFonst).aFile[1];
								emulI = true;
							} else {
								use2 = allfonts.get(curFonst).aFile[0];
								emulB = true;
								emulI = true;
							}
						}
					}
					break;
				}

				// Reached when the requested style and its fallbacks are empty, e.g. regular
				// requested but only a bold file exists; the loop keeps the last non-null file, so
				// the highest style index wins, without emulation flags.
				if (use2 == null) {
					for (int ii = 0; ii < 4; ii++)
						if (allfonts.get(curFonst).aFile[ii] != null)
							use2 = allfonts.get(curFonst).aFile[ii];
				}

				// A file that throws or yields a null typeface drops to the serif fallback below.
				try {
					if (use2 != null) {
						currentSet = new MyTypefaces();
						currentSet.tpf = Typeface.createFromFile(use2);
						currentSet.emul_bold = emulB;
						currentSet.emul_italic = emulI;

						if (currentSet.tpf != null)
							return currentSet;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			currentSet = new MyTypefaces();
			fName = "serif";
		}

		// Serif and every fallback get a platform typeface with both style bits, which Typeface
		// reads as NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC 3.
		currentSet.tpf = Typeface.create(fName, (int) style);

		return currentSet;
	}

	/**
	 * Adds one scanned file under its family name: a family already present from index 3 on gets
	 * the file merged by style type, otherwise a new entry is appended; both carry the current
	 * fontStamp.
	 */
	private static void addToCollection(TTFInfo tn, File what) {
		if (tn == null)
			return;

		if (tn.Name == null)
			return;

		if (tn.Name.equalsIgnoreCase("droid sans")) // не используем
			return;

		if (tn.Name.equalsIgnoreCase("droid serif")) // не используем
			return;

		if (tn.Name.equalsIgnoreCase("droid sans mono")) // не используем
			return;

		for (int i = 3; i < allfonts.size(); i++) {
			FontInfo name = allfonts.get(i);

			if (name.aName.equalsIgnoreCase(tn.Name)) {
				FontInfo.addFontInfo(name, tn.Type, what, fontStamp);
				return;
			}
		}

		FontInfo f = new FontInfo(tn.Name, tn.Type, what, fontStamp);
		allfonts.add(f);
	}

	/**
	 * Names of all entries in list order, built-ins included.
	 */
	public final static String[] getAllFont() {
		String[] s = new String[AlFont.allfonts.size()];

		for (int i = 0; i < AlFont.allfonts.size(); i++) {
			FontInfo ffi = allfonts.get(i);

			s[i] = ffi.aName;
		}

		return s;
	}

	/**
	 * Preview typeface for a family name: built-ins come from the platform in normal style; a
	 * scanned family loads its regular file, or else the last non-null of style files 0..2. Null
	 * for unknown names or when loading throws, which is only logged.
	 */
	public static Typeface getExample(String in) {
		Typeface currentSet = null;
		File use = null;

		if (in.equalsIgnoreCase("sans-serif") || in.equalsIgnoreCase("serif")
				|| in.equalsIgnoreCase("monospace"))
			return Typeface.create(in.toLowerCase(), 0);


		for (int ii = 3; ii < allfonts.size(); ii++) {
			FontInfo fontInfo = allfonts.get(ii);

			if (fontInfo.aName.equalsIgnoreCase(in)) {

				use = fontInfo.aFile[0];

				if (use == null) {
					for (int i = 0; i < 3; i++)
						if (fontInfo.aFile[i] != null)
							use = fontInfo.aFile[i];
				}

				if (use != null) {
					try {
						currentSet = Typeface.createFromFile(use);
					} catch (Exception e) {
						Log.e("font create", use.getPath());
					}
				}
				return currentSet;
			}
		}

		return null;
	}

	public final static String getExtFontPath1() {
		return PrefManager.getString(R.string.DIR_ROOT) + "adobe/resources/fonts";
	}

	/**
	 * Case-insensitive position in allfonts; -1 for null or absent, which setNextFont and
	 * setPrevFont turn into null.
	 */
	public final static int getFontIndex(String vFace) {
		if (vFace == null)
			return -1;

		for (int i = 0; i < allfonts.size(); i++) {
			FontInfo name = allfonts.get(i);

			if (name.aName.equalsIgnoreCase(vFace)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Out-of-range indexes fall back to entry 0's name rather than throwing, so allfonts must not
	 * be empty.
	 */
	public final static String getFontNameByNumber(int vIndex) {

		FontInfo name = allfonts.get(0);

		if ((vIndex >= 0) && (vIndex < allfonts.size()))
			name = allfonts.get(vIndex);

		return name.aName;
	}

	public final static FontInfo getFontNum(String vFace) {
		if (vFace == null)
			return null;

		for (int i = 0; i < allfonts.size(); i++) {
			FontInfo name = allfonts.get(i);

			if (name.aName.equalsIgnoreCase(vFace)) {
				return name;
			}
		}

		return null;
	}

	/**
	 * Like getFontIndex but returns 0 for null or unknown names.
	 */
	public final static int getFontNumber(String vFace) {
		if (vFace == null)
			return 0;

		for (int i = 0; i < allfonts.size(); i++) {
			FontInfo name = allfonts.get(i);

			if (name.aName.equalsIgnoreCase(vFace))
				return i;
		}

		return 0;
	}

	/**
	 * 0x3000000 passes the slot mask as slot 3 with style bits 0, so this is the cached regular
	 * typeface of profile slot 3.
	 */
	public final static Typeface getStatusTPF() {
		MyTypefaces mtpf = getTPF(50331648L);
		return mtpf.tpf;
	}

	// cache key: font slot and style bits
	private static MyTypefaces getTPF(long vFont) {
		MyTypefaces res = collTPF.get(vFont & 0x7000003L);

		// Built once on a miss; the entry stays until reCreateAll clears the cache.
		if (res == null) {
			res = addTPF(vFont);
			collTPF.put(vFont & 0x7000003L, res);
		}

		return res;

	}

	/**
	 * Absolute path of the file behind profile slot 0's font, the only slot the loop visits;
	 * "none" when that font is a built-in family or not among scanned entries.
	 */
	public static String getTextFontPath() {
		for (int ii1 = 0; ii1 < 1; ii1++) {
			String in = ProfileManager.getFontName(ii1);

			if (in.equalsIgnoreCase("sans-serif") || in.equalsIgnoreCase("serif")
					|| in.equalsIgnoreCase("monospace"))
				continue;

			File use = null;

			for (int ii = 3; ii < allfonts.size(); ii++) {
				FontInfo fontInfo = allfonts.get(ii);

				if (fontInfo.aName.equalsIgnoreCase(in)) {

					use = fontInfo.aFile[0];

					if (use == null) {
						for (int i = 0; i < 3; i++)
							if (fontInfo.aFile[i] != null)
								use = fontInfo.aFile[i];
					}

					if (use != null)
						return use.getAbsolutePath();
				}
			}
		}

		return "none";
	}

	/**
	 * Updates paint in stages, each run only when its bits differ between vFont and oldF: typeface
	 * and flags, then text size, then metrics into res1, then color and shadow. A typeface change
	 * forces the size stage, and either of them forces the metrics and color stages.
	 */
	public final static void modifyPaint(Paint paint, long oldF, long vFont, AlFontParameters res1,
	                                     boolean withColor) {

		int ts2 = (int) ((vFont & 0x7000000L) >> 24);

		// Profile size for the slot; values below 5 or above 200 are replaced by 5.
		int ts = ProfileManager.getFontSize(ts2);

		if ((ts < 5) || (ts > 200))
			ts = 5;

		boolean run = false;

		// переинициализация --------
		if ((vFont & 0x7000003L) != (oldF & 0x7000003L)) {

			MyTypefaces mtpf = getTPF(vFont);

			// Flags come from bits of the a_large preference; setFlags replaces every flag the
			// paint had.
			int sdk = 0;

			if ((PrefManager.getInt(R.string.a_large) & 64) != 0)
				sdk = Paint.DITHER_FLAG;

			if ((PrefManager.getInt(R.string.a_large) & 128) != 0)
				sdk = sdk | Paint.SUBPIXEL_TEXT_FLAG;

			if ((PrefManager.getInt(R.string.a_large) & 256) != 0)
				sdk = sdk | Paint.LINEAR_TEXT_FLAG;

			if ((PrefManager.getInt(R.string.a_large) & 512) != 0)
				sdk = sdk | Paint.DEV_KERN_TEXT_FLAG;

			if (AlApp.IS_API >= 14)
				if ((PrefManager.getInt(R.string.a_large) & 8192) != 0)
					sdk = sdk | Paint.ANTI_ALIAS_FLAG;

			paint.setFlags(sdk);

			paint.setTypeface(mtpf.tpf);
			paint.setTextScaleX(ProfileManager.getFontWidth(ts2) / 100f);

			// Runs after setFlags, so this decides the anti-alias bit: on with ClearType or a
			// non-zero weight, otherwise off even if bit 8192 set it.
			paint.setAntiAlias(ProfileManager.isClearType() || (ProfileManager.getFontWeight(ts2) != 0));

			// Emulated italic is a horizontal skew of -0.25.
			paint.setTextSkewX(mtpf.emul_italic ? -0.25f : 0);
			paint.setFakeBoldText(mtpf.emul_bold);

			run = true;
		}

		// size step, reduced-size and first-letter bits
		long m = 0x8f0000958L;

		// следующий момент - надо переинициализировать размеры
		if (((vFont & m) != (oldF & m)) || run) {

			// size step is kept in bits 28..31
			switch ((int) (vFont & 0xf0000000L)) {
				case 0xf0000000:
					ts = ts + 8;
					break;
				case 0xe0000000:
					ts = ts + 7;
					break;
				case 0xd0000000:
					ts = ts + 6;
					break;
				case 0xc0000000:
					ts = ts + 5;
					break;
				case 0xb0000000:
					ts = ts + 4;
					break;
				case 0xa0000000:
					ts = ts + 3;
					break;
				case 0x90000000:
					ts = ts + 2;
					break;
				case 0x80000000:
					ts++;
					break;

				case 0x70000000:
					ts--;
					break;
				case 0x60000000:
					ts = ts - 2;
					break;
				case 0x50000000:
					ts = ts - 3;
					break;
				case 0x40000000:
					ts = ts - 4;
					break;
				case 0x30000000:
					ts = ts - 5;
					break;
				case 0x20000000:
					ts = ts - 6;
					break;
				case 0x10000000:
					ts = ts - 7;
					break;

			}

			// Example: ts 20 with step 0xa0000000 becomes 23; with a 0x18 bit set it drops to
			// (int)(23 * 0.7) = 16, then is kept between density * 3 + 0.5 and 200.
			if ((vFont & 0x18L) != 0)
				ts = (int) (ts * 0.7f);

			if (ts < AlApp.main_metrics.density * 3 + 0.5f)
				ts = (int) (AlApp.main_metrics.density * 3 + 0.5f);
			if (ts > 200)
				ts = 200;

			// Doubling happens after the clamp, so a classic first letter can reach 400.
			if (ProfileManager.classicFirstLetter && (vFont & 0x800000000L) != 0)
				ts = ts * 2;

			paint.setTextSize(ts);
			run = true;
		}

		if (run) {

			paint.getFontMetrics(fontMetrics);

			res1.space_width_current = paint.measureText(spaceString);
			res1.space_width_standart = res1.space_width_current;

			// Only slot 0 applies the profile's space scale, with a floor of 2 pixels.
			if (ts2 == 0) {
				res1.space_width_current = res1.space_width_current
						* ProfileManager.getFontSpace(0);

				if (res1.space_width_current < 2)
					res1.space_width_current = 2;

			}

			res1.hyph_width_current = paint.measureText(hyphenString);

			// An all-zero descriptor is the base text style: only it sets line height, default
			// descent, default space and hyphen widths and def_reserv; other descriptors keep the
			// values from the last base call.
			if (vFont == 0) {

				// font_height_asc measures lines by ascent and descent; otherwise by top and
				// bottom, the font's maximum extents.
				if (PrefManager.font_height_asc) {
					res1.height = (int) (fontMetrics.descent - fontMetrics.ascent
							+ fontMetrics.leading + 0.5f);
					res1.def_line_down = (int) (fontMetrics.descent);
				} else {
					res1.height = (int) (fontMetrics.bottom - fontMetrics.top + fontMetrics.leading + 0.5f);
					res1.def_line_down = (int) fontMetrics.bottom;
				}

				res1.space_width = res1.space_width_current;
				res1.hyph_width = res1.hyph_width_current;
				res1.def_reserv = (int) (AlApp.main_metrics.density + 1 + 0.5f);
			}

			if (PrefManager.font_height_asc) {
				res1.base_line_up = (int) (fontMetrics.leading - fontMetrics.ascent + 0.5f);
				res1.base_line_down = (int) (fontMetrics.descent + 0.5f);
			} else {
				res1.base_line_up = (int) (fontMetrics.leading - fontMetrics.top + 0.5f);
				res1.base_line_down = (int) (fontMetrics.bottom + 0.5f);
			}

			res1.base_ascent = (int) (-fontMetrics.ascent + 0.5f);

			// When line height is below text size, baseline values are scaled up: ts 20 with
			// height 16 gives scale 1.25, so base_line_up 14 becomes 17. First-letter descriptors
			// are not scaled.
			if (res1.height < ts
					&& ((vFont & 0x800000000L) == 0)) {
				float scale = (float) ts / res1.height;

				if (vFont == 0) {
					res1.height = (int) (res1.height * scale);
					res1.def_line_down = (int) (res1.def_line_down * scale);
				}
				res1.base_line_up = (int) (res1.base_line_up * scale);
				res1.base_line_down = (int) (res1.base_line_down * scale);
				res1.base_ascent = (int) (res1.base_ascent * scale);
			}

		}

		// возможны изменения - цвета, тени
		if (withColor
				&& (((vFont & 0x1f800800040L) != (oldF & 0x1f800800040L)) || run)) {

			// Color index comes from bits 36..40; the check above also watches the 0x800000 shadow
			// and 0x40 strike-through bits.
			paint.setColor(
					ProfileManager.getColor((int) ((vFont & 0x1f000000000L) >> 36),
							true));

			paint.setStrikeThruText((vFont & 0x40L) != 0);
			if ((vFont & 0x800000L) != 0) {

				// Drop-shadow offset in pixels: density, times 1.5 on e-ink, kept within 1..3;
				// density 2.5 on e-ink gives 3.75, clipped to 3.
				res1.shadow = AlApp.main_metrics.density * 1;

				if (PrefManager.isEink0())
					res1.shadow = res1.shadow * 1.5f;

				if (res1.shadow < 1)
					res1.shadow = 1;
				if (res1.shadow > 3)
					res1.shadow = 3;

				paint.setShadowLayer(1.5f, res1.shadow, res1.shadow, ProfileManager.getColor(19, true));

			} else {
				// Without the shadow bit, weight 1..7 adds a zero-offset shadow in the text color
				// whose radius grows with weight, thickening strokes; any other weight clears the
				// shadow.
				switch (ProfileManager.getFontWeight(ts2)) {
					default:
						paint.clearShadowLayer();
						break;
					case 1:
						paint.setShadowLayer(0.03f, 0, 0, paint.getColor());
						break;
					case 2:
						paint.setShadowLayer(0.07f, 0, 0, paint.getColor());
						break;
					case 3:
						paint.setShadowLayer(0.11f, 0, 0, paint.getColor());
						break;
					case 4:
						paint.setShadowLayer(0.17f, 0, 0, paint.getColor());
						break;
					case 5:
						paint.setShadowLayer(0.25f, 0, 0, paint.getColor());
						break;
					case 6:
						paint.setShadowLayer(0.4f, 0, 0, paint.getColor());
						break;
					case 7:
						paint.setShadowLayer(0.65f, 0, 0, paint.getColor());
						break;

				}

			}

		}

	}

	/**
	 * Rebuilds the slot 0 regular entry at once; other entries are rebuilt lazily by getTPF.
	 */
	public final static void reCreateAll() {
		collTPF.clear();

		getTPF(0);
	}

	public static void readExternal() {

		reinitExternalFont();

	}

	/**
	 * Scans one directory for .ttf files, and .otf unless isDevice0() returns 2, skipping hidden
	 * files. A file already held by an entry from internalFontCount on only gets its aShtamp set
	 * to this pass; a new file is parsed by TTFScan and added. An exception ends the scan
	 * silently, keeping what was added.
	 */
	static void reinitExtPath(final String path) {
		File f;
		try {

			f = new File(path);
			if (f.isDirectory() && f.exists()) {
				File[] res = f.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						if (filename.startsWith("."))
							return false;

						String ss = filename.toLowerCase();

						if (ss.endsWith("fallback.ttf")) // не используем
							return false;

						if (ss.equalsIgnoreCase("droidsans.ttf")) // не используем
							return false;

						if (ss.equalsIgnoreCase("droidsans-bold.ttf")) // не используем
							return false;

						if (ss.equalsIgnoreCase("droidsansmono.ttf")) // не используем
							return false;

						if (ss.equalsIgnoreCase("droidserif-regular.ttf")) // не используем
							return false;

						if (ss.equalsIgnoreCase("droidserif-bold.ttf")) // не используем
							return false;

						if (ss.equalsIgnoreCase("droidserif-italic.ttf")) // не используем
							return false;

						if (ss.equalsIgnoreCase("droidserif-bolditalic.ttf")) // не используем
							return false;

						if (ss.endsWith(".otf") && (AlApp.isDevice0() != 2))
							return true;
						if (ss.endsWith(".ttf"))
							return true;

						return false;
					}

				});
				if (res != null) {

					for (int ii = 0; ii < res.length; ii++) {
						boolean isNew = true;

						// During the first system scan internalFontCount is still 0, so every
						// entry is compared.
						for (int ii2 = internalFontCount; ii2 < allfonts.size(); ii2++) {
							FontInfo name = allfonts.get(ii2);

							for (int ii3 = 0; ii3 < 4; ii3++)
								if (name.aFile[ii3] != null) {

									if (res[ii].getAbsolutePath().equalsIgnoreCase(
											name.aFile[ii3].getAbsolutePath())) {
										name.aShtamp[ii3] = fontStamp;
										isNew = false;
									}
								}
						}

						if (isNew)
							addToCollection(TTFScan.getTTFInfo(res[ii]), res[ii]);
					}
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * On the first call the built-ins and system fonts are added once and internalFontCount fixed,
	 * so later calls leave them alone. Each call then stamps external files found under the app
	 * root's fonts folder and the Adobe folder, clears style files not seen this pass, removes
	 * entries left empty, and sorts.
	 */
	public final static void reinitExternalFont() {


		if (allfonts.size() == 0) {
			allfonts.add(new FontInfo("Sans-Serif", 0, null, 0));
			allfonts.add(new FontInfo("Serif", 0, null, 0));
			allfonts.add(new FontInfo("Monospace", 0, null, 0));

			reinitExtPath("/system/fonts");
			internalFontCount = allfonts.size();
		}

		fontStamp++;

		// 1. Проходим по стандартному пути
		final String path = PrefManager.getString(R.string.DIR_ROOT);
		try {

			File f = new File(path);
			if (f.isDirectory() && f.exists()) {
				// The filter runs only for its side effect: a child named fonts is scanned at
				// once, and the listing is discarded since every name is rejected.
				f.listFiles(new FilenameFilter() {

					public boolean accept(File dir, String filename) {
						if (filename.startsWith("."))
							return false;

						String ss = filename.toLowerCase();

						if (ss.equalsIgnoreCase("fonts")) {
							reinitExtPath(dir + "/" + filename);
							return false;
						}

						return false;
					}

				});

			}
		} catch (Exception e) {
		}

		// Теперь смотрим по пути из Adobe
		try {
			reinitExtPath(getExtFontPath1());
		} catch (Exception e) {
		}

		// чистим
		for (int ii = internalFontCount; ii < allfonts.size(); ii++) {
			FontInfo name = allfonts.get(ii);
			int remove = 0;

			for (int ii3 = 0; ii3 < 4; ii3++) {
				// Files not seen this pass are cleared; an entry with all four slots empty is
				// removed and ii stepped back so the next entry is not skipped.
				if (name.aShtamp[ii3] != fontStamp)
					if (name.aFile[ii3] != null)
						name.aFile[ii3] = null;
				if (name.aFile[ii3] == null)
					remove++;
			}

			if (remove == 4) {
				allfonts.remove(ii);
				ii--;
			}

		}

		// The built-ins get sort orders 0..2 before sorting with FontNameComparator.
		allfonts.get(0).aSortOrder = 0;
		allfonts.get(1).aSortOrder = 1;
		allfonts.get(2).aSortOrder = 2;

		sortAllFonts();

	}

	/**
	 * Name of the entry after cur, wrapping from last to first; null when cur is not in the list.
	 */
	public static String setNextFont(String cur) {
		int ii = AlFont.getFontIndex(cur);
		if (ii == -1)
			return null;
		ii++;
		if (ii >= AlFont.allfonts.size())
			ii = 0;
		FontInfo r = AlFont.allfonts.get(ii);

		return r == null ? null : r.aName;
	}

	/**
	 * Like setNextFont in reverse, wrapping from first to last.
	 */
	public static String setPrevFont(String cur) {
		int ii = AlFont.getFontIndex(cur);
		if (ii == -1)
			return null;
		ii--;
		if (ii < 0)
			ii = AlFont.allfonts.size() - 1;

		FontInfo r = AlFont.allfonts.get(ii);

		return r == null ? null : r.aName;

	}

	private static void sortAllFonts() {
		Collections.sort(allfonts, FontInfo.FontNameComparator);
	}

	private AlFont() {
	}

}
