/*
 * Keeps the app's settings in one static map from resource id to PrefOne. The static initializer
 * fills the map with defaults, read_all loads it from the default SharedPreferences, and write_all
 * saves it back. In between, callers use the typed getters and setters. read_all also repairs the
 * storage paths, creates the working folders and copies bit fields into static caches (main and
 * screen flags, animator, tap modes, cover level, styles), so the cached getters reflect the last
 * read_all. Backups are UTF-16 text files of checksummed KEY=VALUE records, sometimes followed by
 * embedded font and image bytes; makeRealBackup writes them and makeRealRestore parses them back
 * through setRealRestoreValue. Entries are grouped by getTypeExt bits: 16, 32, 64 or 128 for the
 * profile chosen by the index preference 2131624616, 0x1000 for text styles, and 0x8000 for
 * entries that backups, restores and resets leave alone.
 */
package com.obrovex.alr;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.obrovex.formats.AlSymbols;
import com.obrovex.util.APIWrap;
import com.obrovex.util.AlHyph;
import com.vallezo.android.sdk.data.sys.OnyxSysCenter;
import com.vallezo.android.sdk.device.DeviceInfo;
import com.vallezo.android.sdk.device.EpdController;
import com.vallezo.android.sdk.ui.dialog.DialogScreenRefresh;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PrefManager {

    /**
     * Masks tested against screen_flag through getScreenFlag. read_all copies screen_flag from the
     * int preference 2131624656, so these bits 16 to 25 are read from that stored word. With the
     * defaults 15671359 (0xEF203F) and 15675199 (0xEF2F3F), bits 16 to 19 and 21 to 23 are set and
     * SCREEN_HALFPROGRESS is clear.
     */
    public final static int SCREEN_JUSTIFY = 1 << 16;
    public final static int SCREEN_VJUSTIFY = 1 << 17;
    public final static int SCREEN_BATTPROGRESS = 1 << 18;
    public final static int SCREEN_CONTENTPROGRESS = 1 << 19;
    public final static int SCREEN_HALFPROGRESS = 1 << 20;
    public final static int SCREEN_SECTIONNEW = 1 << 21;
    public final static int SCREEN_NOTESONPAGE = 1 << 22;
    public final static int SCREEN_PUNCTUATION = 1 << 23;
    public final static int SCREEN_HIDEPERCENT = 1 << 24;
    public final static int SCREEN_SWAPSTATUS = 1 << 25;

    /**
     * Layout of main_flag, which read_all copies from the int preference 2131624570. Bit 0 and bit
     * 2 are single flags, bits 8 to 15 hold the value getKeepBacklight returns, and bits 16 to 17
     * form the two-bit field under MAIN_FLAG_COUNTPROFILE_MASK.
     */
    public final static int MAIN_FLAG_START_FULLSCREEN = 1;
    public final static int MAIN_FLAG_KEEPBACKLIGHT_SHIFT = 8;
    public final static int MAIN_FLAG_KEEPBACKLIGHT_MASK = 0xff << MAIN_FLAG_KEEPBACKLIGHT_SHIFT;
    public final static int MAIN_FLAG_COUNTPROFILE_SHIFT = 16;
    public final static int MAIN_FLAG_COUNTPROFILE_MASK = 0x3 << MAIN_FLAG_COUNTPROFILE_SHIFT;
    public final static int MAIN_FLAG_BUTTONBACKLIGHT = 1 << 2;

    public static final int DONTREMOVE_ANDROID_STATUS = 1 << 14;

    /**
     * Selector passed as the style argument of makeRealBackup, makeRealRestore and
     * setRealRestoreValue. BACKUP_ALL names records by the entry's resource string. BACKUP_PROFILE
     * and BACKUP_STYLE name them by getExtName and keep only the current profile's entries or the
     * 0x1000 style group.
     */
    public static final int BACKUP_ALL = 0;
    public static final int BACKUP_PROFILE = 1;
    public static final int BACKUP_STYLE = 2;

    /**
     * Gate for read_all: while it is true, each call reloads every entry from SharedPreferences.
     * read_all itself does not change it.
     */
    public static boolean needRead = true;
    /**
     * Set by every typed setter that succeeds. write_all returns without touching
     * SharedPreferences while it is false.
     */
    private static boolean needWrite = false;

    /**
     * Copy of the boolean preference 2131624575, made by read_all.
     */
    private static boolean eink = false;
    /**
     * Cover level 0 to 3, taken by read_all from bits 9 to 10 of preference 2131624589 and then
     * capped by heap size; isCoverShow returns it.
     */
    private static int usesCover;
    /**
     * Cached copies made by read_all. The getters read these fields, so a setInt on the source
     * preference is not seen through them until read_all runs again.
     */
    private static int main_flag;
    private static int screen_flag;
    private static int animator;

    /**
     * Values getTapMode can return, each one a two-bit field of taps_modes.
     */
    public static final int TAP_MODE_ACTION = 0;
    public static final int TAP_MODE_DICTIONARY = 1;
    public static final int TAP_MODE_SELECTION = 2;

    /**
     * Indexes into styles. STYLE_FLETTER1 is 15, after STYLE_CSTYLE's 14, so the array and
     * MAX_STYLE are sized 16 to reach index 15.
     */
    public final static int STYLE_TITLE = 0;
    public final static int STYLE_STITLE = 1;
    public static final int STYLE_ANNOTATION = 2;
    public final static int STYLE_EPIGRAPH = 3;
    public final static int STYLE_AUTHOR = 4;
    public final static int STYLE_CITE = 5;
    public final static int STYLE_PRE = 6;
    public final static int STYLE_POEM = 7;
    public final static int STYLE_BOLD = 8;
    public final static int STYLE_ITALIC = 9;
    public final static int STYLE_BOLDITALIC = 10;
    public final static int STYLE_FLETTER0 = 11;
    public final static int STYLE_FLETTER1 = 15;
    public final static int STYLE_FOOTNOTES = 12;
    public final static int STYLE_CODE = 13;
    public final static int STYLE_CSTYLE = 14;
    public final static int MAX_STYLE = 16;

    /**
     * Set by read_all to true when bit 16 or 17 of preference 2131624588 is set.
     */
    public static boolean font_height_asc = false;

    /**
     * One long per STYLE_ index. read_all fills it either from a fixed table or from the STL_ long
     * preferences, and getStyle reads it.
     */
    private static long [] styles = new long [16];

    /**
     * Record names that makeRealRestore treats specially. STOREFONT and STOREIMAGE introduce an
     * embedded file whose raw bytes follow the record. INDPI carries the densityDpi of the device
     * that wrote a profile backup.
     */
    private static final String TAGFONT = "STOREFONT";
    private static final String TAGIMAGE = "STOREIMAGE";
    private static final String TAGDPI = "INDPI";

    /**
     * Every setting, keyed by an int resource id. The string of that id from AlApp.main_resource
     * is both the SharedPreferences key and the BACKUP_ALL record name. Only the static
     * initializer adds entries. The getters give false, 0 or null for an id that is absent or
     * holds another type.
     */
    private static HashMap<Integer, PrefOne> arr_value = new HashMap<Integer, PrefOne>();

    public final static int VISIBLE_STATUS_PAGEW = 1;
    public final static int VISIBLE_STATUS_PERCENTW = 2;
    public final static int VISIBLE_STATUS_TIMEW = 4;
    public final static int VISIBLE_STATUS_BATTERYW = 8;
    public final static int VISIBLE_STATUS_CHAPTERW = 16;
    public final static int VISIBLE_STATUS_LINEW = 32;
    public final static int VISIBLE_STATUS_PAGEF = 256;
    public final static int VISIBLE_STATUS_PERCENTF = 512;
    public final static int VISIBLE_STATUS_TIMEF = 1024;
    public final static int VISIBLE_STATUS_BATTERYF = 2048;
    public final static int VISIBLE_STATUS_CHAPTERF = 4096;
    public final static int VISIBLE_STATUS_LINEF = 8192;

    /**
     * read_all sets this from bit 0x0800 of preference 2131624594.
     */
    public static boolean styleSumm = true;
    /**
     * Two 2-bit tap modes: bits 0 to 1 serve getTapMode(true) and bits 2 to 3 serve
     * getTapMode(false). read_all fills the field from bits 12 to 15 of preference 2131624588.
     */
    private static int taps_modes;


    public static final int HEADER_FILE = 0;
    public static final int HEADER_TITLE = 1;
    public static final int HEADER_AUTHOR = 2;
    public static final int HEADER_CHAPTER = 3;
    public static final int HEADER_CHAPTERPAGE = 4;
    public static final int HEADER_TITLEAUTHOR = 5;
    public static final int HEADER_SUMM = 6;
    public static final int HEADER_SUMM2 = 7;
    public static final int HEADER_EMPTY = 8;

    /**
     * All members are static; the private constructor keeps other classes from creating instances.
     */
    private PrefManager() {
    }

    public static final int getCountProfiles() {
        return 2;
    }

    /**
     * Has no body. By Java's class initialization rules, a call still runs the static initializer
     * the first time the class is used.
     */
    public static void emptycall() {
    }

    /**
     * Returns the cover level cached by read_all; it stays 0 until read_all has run.
     */
    public static final int isCoverShow() {
        return usesCover;
    }

    /**
     * Reads bits 24 to 25 of preference 2131624588 as a value from 0 to 3. read_all uses the fixed
     * style table when the result is 0 and the stored STL_ preferences otherwise. The built-in
     * default 67207168 is 0x4018000, whose bits 24 to 25 are clear, so it gives 0.
     */
    public static final int isSimple() {
        return (getInt(2131624588) & 0x03000000) >> 24;
    }


    /**
     * isEink0 returns the constant true, so this method returns true whatever AlApp.isNeedWhite
     * holds.
     */
    public static final boolean isNeedWhiteTheme() {
        return AlApp.isNeedWhite || isEink0();
    }

    /**
     * The base path from preference 2131624572 is concatenated directly, so these path helpers
     * need read_all to have given it a trailing slash. A default such as "/media" has none until
     * then.
     */
    public static String getDownloadPath() {
        return getString(2131624572) + "Download/";
    }

    public static String getLibraryDBPath() {
        return getString(2131624572) + "OReader";
    }

    public static String getLibraryScanPath() {
        return getString(2131624573);
    }

    public static String getNetLibCoverName() {
        return getString(2131624572) + "OReader/tmp/netcover.000";
    }

    /**
     * Returns the interval the static initializer chose (the system value less one, limited to the
     * allowed set) unless read_all loaded a stored value over it.
     */
    public static final int getEINKMax() {
        return getInt(2131624576);
    }

    public static final boolean getEINKSnow() {
        return getBool(2131624577);
    }

    /**
     * Extracts byte num of the long preference 2131624595. For num 0 this is bits 0 to 7; for num
     * 2 the long is shifted right by 16 and bits 16 to 23 are kept.
     */
    public static final int getRealBright(int num) {
        return (int) ((getLong(2131624595) >> (int) (8L * num)) & 0xffL);
    }


    /**
     * Turns the current profile index into its group bit: 1 gives 32, 2 gives 64, 3 gives 128, and
     * any other value gives 16. Every entry carrying that bit and not 0x8000 then returns to its
     * default. With index 2, an entry whose getTypeExt is 0x43 passes and one with 0x23 does not.
     * write_all saves only if a setter has already set needWrite.
     */
    public static void setDefaultProfile() {
        int need = 0;
        switch (getInt(2131624616)) {
            default:
                need = 16;
                break;
            case 1:
                need = 32;
                break;
            case 2:
                need = 64;
                break;
            case 3:
                need = 128;
                break;
        }

        for (Map.Entry<Integer, PrefOne> entry : arr_value.entrySet()) {
            PrefOne p = entry.getValue();
            if ((p.getTypeExt() & need) == need && (p.getTypeExt() & 0x8000) == 0) {
                p.setDefault();
            }
        }

        write_all();
    }

    /**
     * Same reset as setDefaultProfile, but the selection is the style group bit 0x1000 instead of
     * a profile bit.
     */
    public static void setDefaultStyle() {
        for (Map.Entry<Integer, PrefOne> entry : arr_value.entrySet()) {
            PrefOne p = entry.getValue();
            if ((p.getTypeExt() & 0x1000) == 0x1000 && (p.getTypeExt() & 0x8000) == 0) {
                p.setDefault();
            }
        }

        write_all();
    }

    /**
     * Resets every entry except those flagged 0x8000, then hands over to write_all under the same
     * needWrite rule.
     */
    public static void setDefaultAll() {
        for (Map.Entry<Integer, PrefOne> entry : arr_value.entrySet()) {
            PrefOne p = entry.getValue();
            if ((p.getTypeExt() & 0x8000) == 0) {
                p.setDefault();
            }
        }

        write_all();
    }


    /**
     * Builds base + "OReader/backup/<name>.alrbackup" and restores every entry by its
     * resource-string name. makeRestoreProfile and makeRestoreStyle use the .alrprofile and
     * .alrstyle extensions with their own selectors.
     */
    public static boolean makeRestore(String fileName) {
        return makeRealRestore(getString(2131624572) + "OReader/backup/" + fileName + ".alrbackup", 0);
    }

    public static boolean makeRestoreProfile(String fileName) {
        return makeRealRestore(getString(2131624572) + "OReader/backup/" + fileName + ".alrprofile", 1);
    }

    /**
     * The name "#Simple Text" (any case) needs no file: fixed longs go into the STL_ style
     * preferences and are saved at once. They reach styles only after a read_all that finds
     * isSimple() nonzero. Any other name, null included, becomes part of a backup path, and Java's
     * string concatenation turns null into "null".
     */
    public static boolean makeRestoreStyle(String fileName) {
        if (fileName != null && fileName.equalsIgnoreCase("#Simple Text")) {
            PrefManager.setLong(2131624675, 15300820992L);
            PrefManager.setLong(2131624674, 15032385536L);
            PrefManager.setLong(2131624660, 281502357127168L);
            PrefManager.setLong(2131624666, 27380416512L);
            PrefManager.setLong(2131624661, 1610612736L);
            PrefManager.setLong(2131624663, 285890236645376L);
            PrefManager.setLong(2131624673, 285873023221760L);
            PrefManager.setLong(2131624672, 2203318222850L);
            PrefManager.setLong(2131624662, 0);
            PrefManager.setLong(2131624669, 0);
            PrefManager.setLong(2131624670, 0);

            PrefManager.setLong(2131624667, 2415919105L);
            PrefManager.setLong(2131624668, 2415919104L);
            PrefManager.setLong(2131624671, 501219328000L);
            PrefManager.write_all();
            return true;
        } else
            return makeRealRestore(getString(2131624572) + "OReader/backup/" + fileName + ".alrstyle", 2);
    }

    /**
     * Appends the whole of inputFile to the caller's open backup stream in 4096-byte chunks. It
     * returns false if the file cannot be opened or a read or write fails. Bytes already copied
     * stay in the stream, so callers give up the backup on false.
     */
    private final static boolean backupStoreImage(FileOutputStream outputStream, File inputFile) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(inputFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        byte[] buffer = new byte[4096];
        int bytesRead;
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            // keep the UTF-16 text that follows aligned to two bytes
            if ((inputFile.length() & 1) != 0)
                outputStream.write(0);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The input file is closed on every path; the output stream belongs to the caller and
            // stays open.
            try { inputStream.close(); } catch (IOException e) { }
        }
        return true;
    }

    /**
     * With config set, the name is the fixed last-config.alrbackup, which each such call
     * overwrites. Otherwise the name is the given prefix (empty for null) followed by
     * _YYYYMMDD_hhmmss in local time, using month + 1 because Time counts months from 0.
     */
    public static boolean makeBackup(boolean config, String file) {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        String out = "";
        File filename;

        if (config)
            filename = new File(getString(2131624572) + "OReader/backup/", "last-config.alrbackup");
        else {
            out = String.format("%s_%02d%02d%02d_%02d%02d%02d.alrbackup", file == null ? "" : file, now.year, now.month + 1, now.monthDay, now.hour, now.minute, now.second);
            filename = new File(getString(2131624572) + "OReader/backup/", out);
        }

        try {
            if (makeRealBackup(filename, BACKUP_ALL))
                return true;
            else {
                // A failed write removes the partial file, so no incomplete backup is left to
                // restore later.
                filename.delete();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null or blank name is replaced by the current profile's label: day for index 0 and for any
     * value outside 1 to 3, night for 1, and 3 or 4 for the other two. The rest of the name
     * follows makeBackup's timestamp pattern.
     */
    public static boolean makeBackupProfile(String file) {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        if (file == null || file.trim().length() <= 0) {
            switch (getInt(2131624616)) {
                default:
                    file = "day";
                    break;
                case 1:
                    file = "night";
                    break;
                case 2:
                    file = "3";
                    break;
                case 3:
                    file = "4";
                    break;
            }
        }

        File filename = new File(getString(2131624572) + "OReader/backup/",
                String.format("%s_%02d%02d%02d_%02d%02d%02d.alrprofile", file, now.year, now.month + 1, now.monthDay, now.hour, now.minute, now.second));
        if (makeRealBackup(filename, BACKUP_PROFILE))
            return true;
        else {
            filename.delete();
            return false;
        }
    }

    /**
     * Same timestamp naming as the profile backup, with the caller's name used as given;
     * String.format prints a null name as "null".
     */
    public static boolean makeBackupStyle(String file) {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        File filename = new File(getString(2131624572) + "OReader/backup/",
                String.format("%s_%02d%02d%02d_%02d%02d%02d.alrstyle", file, now.year, now.month + 1, now.monthDay, now.hour, now.minute, now.second));
        if (makeRealBackup(filename, BACKUP_STYLE))
            return true;
        else {
            filename.delete();
            return false;
        }
    }

    /**
     * Writes the format that makeRealRestore parses. Every text piece is encoded by its own
     * getBytes("UTF-16") call. Each record is the decimal value of key.length() ^ value.length(),
     * then the key, '=', the value and CRLF. For key FNT_NAME0 (9 characters) and value Sans-Serif
     * (10 characters), 9 ^ 10 = 3, so the record reads 3FNT_NAME0=Sans-Serif. Any exception
     * returns false.
     */
    private static boolean makeRealBackup(File path, int style) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path);

            // need is the current profile's group bit, chosen the same way as in
            // setDefaultProfile.
            int need = 0;
            switch (getInt(2131624616)) {
                default:
                    need = 16;
                    break;
                case 1:
                    need = 32;
                    break;
                case 2:
                    need = 64;
                    break;
                case 3:
                    need = 128;
                    break;
            }

            String val = "";
            String key;
            // A profile backup starts with the writer's densityDpi, so a restore on a screen with
            // another density can rescale the font sizes. INDPI has 5 characters; a value of 320
            // has 3, so the check value is 5 ^ 3 = 6.
            if (style == BACKUP_PROFILE) {
                val = Integer.toString(AlApp.main_metrics.densityDpi);
                outputStream.write(String.format("%d%s=%s\r\n",
                        TAGDPI.length() ^ val.length(),
                        TAGDPI,
                        val
                ).getBytes("UTF-16"));
            }
            // HashMap order is unspecified, so records come out in no fixed order. The restore
            // matches by name, so only one ordering matters: all setting records are written
            // before the embedded files that follow this loop.
            for (Map.Entry<Integer, PrefOne> entry : arr_value.entrySet()) {
                int k = entry.getKey();
                PrefOne p = entry.getValue();
                // Entries flagged 0x8000 are skipped in every mode.
                if ((p.getTypeExt() & 0x8000) != 0)
                    continue;

                // The static initializer gives the same external name, such as FNT_NAME0, to one
                // entry of each profile. Profile mode therefore keeps only the current profile's
                // entries, and a later restore loads them into whichever profile is current then.
                // BACKUP_ALL uses the resource string instead, which is distinct for every id.
                switch (style) {
                    case BACKUP_PROFILE:
                        if ((p.getTypeExt() & need) == need)
                            key = p.getExtName();
                        else
                            continue;
                        // An entry without an external name could never be matched on restore, so
                        // it is left out.
                        if (key == null) continue;
                        break;
                    case BACKUP_STYLE:
                        if ((p.getTypeExt() & 0x1000) != 0)
                            key = p.getExtName();
                        else
                            continue;
                        if (key == null) continue;
                        break;
                    default:
                        key = AlApp.main_resource.getString(k);
                        break;
                }

                // Values are written as text by type: 0 as true or false, 1 as stored, 2 and 3 as
                // a decimal int, 4 as a decimal long.
                switch (p.getType()) {
                    case 0:
                        if (p.getBool())
                            val = "true";
                        else
                            val = "false";
                        break;
                    case 1:
                        val = p.getString();
                        break;
                    case 2:
                    case 3:
                        val = Integer.toString(p.getInt());
                        break;
                    case 4:
                        val = Long.toString(p.getLong());
                        break;
                }

                outputStream.write(String.format("%d%s=%s\r\n",
                        key.length() ^ val.length(),
                        key,
                        val
                ).getBytes("UTF-16"));
            }


            if (style == BACKUP_PROFILE) {
                String[] ar = new String[]{null, null, null, null, null, null, null};

                // Collects up to seven distinct font names from ProfileManager.getFontName(0..6),
                // compared without case. For each name the inner loop walks the slots: it stops at
                // a slot holding the same name, or fills the first empty slot and stops. The names
                // Serif, serif and Mono leave ar as [Serif, Mono, null, ...].
                for (int i = 0; i < 7; i++)
                    for (int j = 0; j < 7; j++) {
                        if (ar[j] != null && ProfileManager.getFontName(i).equalsIgnoreCase(ar[j]))
                            break;
                        if (ar[j] == null) {
                            ar[j] = ProfileManager.getFontName(i);
                            break;
                        }
                    }

                ArrayList<File> arrf = new ArrayList<File>();

                // ar fills from the front, so the first null ends the list of names.
                for (int i = 0; i < 7; i++) {
                    if (ar[i] == null)
                        break;

                    // A name AlFont.getFontNum does not return a FontInfo for adds no files.
                    FontInfo ft = AlFont.getFontNum(ar[i]);
                    if (ft != null)
                        for (int j = 0; j < 4; j++) {
                            // Up to four files per font are kept, and only those under the base
                            // storage path; fonts stored elsewhere travel by name only, inside the
                            // FNT_NAME records.
                            if (ft.aFile[j] != null && ft.aFile[j].getAbsolutePath().startsWith(PrefManager.getString(2131624572)))
                                arrf.add(ft.aFile[j]);
                        }
                }

                // These checks drop files that cannot be read or no longer exist at the moment of
                // copying.
                for (int i = 0; i < arrf.size(); i++) {
                    File tmp = arrf.get(i);
                    if (tmp == null) continue;
                    if (!(tmp.isFile() && tmp.canRead())) continue;
                    if (!tmp.exists()) continue;

                    // Font record: the file length, STOREFONT, '=', '/' with the file name, and
                    // ';', followed directly by the raw bytes. The restore uses the length to know
                    // how many bytes to copy before text resumes.
                    outputStream.write(
                            String.format("%d%s=/%s;",
                                    (int) tmp.length(),
                                    TAGFONT,
                                    tmp.getName()
                            ).getBytes("UTF-16"));
                    // A failed copy ends the backup at once, and the caller then deletes the file.
                    if (!backupStoreImage(outputStream, tmp)) return false;
                }

                // Background images are embedded only when bits 8 to 15 of useBackgroundType0()
                // are nonzero. They come from base + "OReader/" + the current profile's string
                // preference among 2131624621 to 2131624624. The restore reads the same folder
                // name from the ADD2 record to choose where the images go.
                if ((ProfileManager.useBackgroundType0() & 0xff00) != 0) {
                    File tmp;
                    String patchn;
                    switch (getInt(2131624616)) {
                        case 1:
                            patchn = PrefManager.getString(2131624572) + "OReader/" + PrefManager.getString(2131624622);
                            break;
                        case 2:
                            patchn = PrefManager.getString(2131624572) + "OReader/" + PrefManager.getString(2131624623);
                            break;
                        case 3:
                            patchn = PrefManager.getString(2131624572) + "OReader/" + PrefManager.getString(2131624624);
                            break;
                        default:
                            patchn = PrefManager.getString(2131624572) + "OReader/" + PrefManager.getString(2131624621);
                            break;
                    }

                    // Image records use the font framing, but store a fixed name beginning with
                    // '/', which the restore appends to its folder path.
                    tmp = new File(patchn + "/textback1p.png");
                    if (tmp.exists()) {
                        outputStream.write(
                                String.format("%d%s=%s;",
                                        (int) tmp.length(),
                                        TAGIMAGE,
                                        "/textback1p.png"
                                ).getBytes("UTF-16"));
                        if (!backupStoreImage(outputStream, tmp)) return false;
                    }

                    tmp = new File(patchn + "/textback2p.png");
                    if (tmp.exists()) {
                        outputStream.write(
                                String.format("%d%s=%s;",
                                        (int) tmp.length(),
                                        TAGIMAGE,
                                        "/textback2p.png"
                                ).getBytes("UTF-16"));
                        if (!backupStoreImage(outputStream, tmp)) return false;
                    }

                    // need9 stays true until a tiled or whole-page image is stored. Only then do
                    // the whole-page .9.png files get tried; if those are also absent, the four
                    // part-specific .9.png files are tried.
                    boolean need9 = true;

                    // At most one textback file is stored: the jpg when it exists, the png only
                    // when it does not.
                    tmp = new File(patchn + "/textback.jpg");
                    if (tmp.exists()) {
                        outputStream.write(
                                String.format("%d%s=%s;",
                                        (int) tmp.length(),
                                        TAGIMAGE,
                                        "/textback.jpg"
                                ).getBytes("UTF-16"));
                        if (!backupStoreImage(outputStream, tmp)) return false;
                    } else {
                        tmp = new File(patchn + "/textback.png");
                        if (tmp.exists()) {
                            outputStream.write(
                                    String.format("%d%s=%s;",
                                            (int) tmp.length(),
                                            TAGIMAGE,
                                            "/textback.png"
                                    ).getBytes("UTF-16"));
                            if (!backupStoreImage(outputStream, tmp)) return false;
                        }
                    }

                    // The first of mozaic.bmp, mozaic.jpg and mozaic.png that exists is stored,
                    // and the later ones are then skipped.
                    tmp = new File(patchn + "/mozaic.bmp");
                    if (tmp.exists()) {
                        need9 = false;
                        outputStream.write(
                                String.format("%d%s=%s;",
                                        (int) tmp.length(),
                                        TAGIMAGE,
                                        "/mozaic.bmp"
                                ).getBytes("UTF-16"));
                        if (!backupStoreImage(outputStream, tmp)) return false;
                    }


                    if (need9) {
                        tmp = new File(patchn + "/mozaic.jpg");
                        if (tmp.exists()) {
                            need9 = false;
                            outputStream.write(
                                    String.format("%d%s=%s;",
                                            (int) tmp.length(),
                                            TAGIMAGE,
                                            "/mozaic.jpg"
                                    ).getBytes("UTF-16"));
                            if (!backupStoreImage(outputStream, tmp)) return false;
                        }
                    }

                    if (need9) {
                        tmp = new File(patchn + "/mozaic.png");
                        if (tmp.exists()) {
                            need9 = false;
                            outputStream.write(
                                    String.format("%d%s=%s;",
                                            (int) tmp.length(),
                                            TAGIMAGE,
                                            "/mozaic.png"
                                    ).getBytes("UTF-16"));
                            if (!backupStoreImage(outputStream, tmp)) return false;
                        }
                    }


                    // Both all2page.9.png and all.9.png are stored if present, and either one
                    // clears need9.
                    if (need9) {
                        tmp = new File(patchn + "/all2page.9.png");
                        if (tmp.exists()) {
                            need9 = false;
                            outputStream.write(
                                    String.format("%d%s=%s;",
                                            (int) tmp.length(),
                                            TAGIMAGE,
                                            "/all2page.9.png"
                                    ).getBytes("UTF-16"));
                            if (!backupStoreImage(outputStream, tmp)) return false;
                        }

                        tmp = new File(patchn + "/all.9.png");
                        if (tmp.exists()) {
                            need9 = false;
                            outputStream.write(
                                    String.format("%d%s=%s;",
                                            (int) tmp.length(),
                                            TAGIMAGE,
                                            "/all.9.png"
                                    ).getBytes("UTF-16"));
                            if (!backupStoreImage(outputStream, tmp)) return false;
                        }
                    }

                    // Reached only when no mozaic or whole-page image exists; each of the four
                    // files is stored on its own if present.
                    if (need9) {
                        tmp = new File(patchn + "/text2page.9.png");
                        if (tmp.exists()) {
                            outputStream.write(
                                    String.format("%d%s=%s;",
                                            (int) tmp.length(),
                                            TAGIMAGE,
                                            "/text2page.9.png"
                                    ).getBytes("UTF-16"));
                            if (!backupStoreImage(outputStream, tmp)) return false;
                        }


                        tmp = new File(patchn + "/text.9.png");
                        if (tmp.exists()) {
                            outputStream.write(
                                    String.format("%d%s=%s;",
                                            (int) tmp.length(),
                                            TAGIMAGE,
                                            "/text.9.png"
                                    ).getBytes("UTF-16"));
                            if (!backupStoreImage(outputStream, tmp)) return false;
                        }


                        tmp = new File(patchn + "/header.9.png");
                        if (tmp.exists()) {
                            outputStream.write(
                                    String.format("%d%s=%s;",
                                            (int) tmp.length(),
                                            TAGIMAGE,
                                            "/header.9.png"
                                    ).getBytes("UTF-16"));
                            if (!backupStoreImage(outputStream, tmp)) return false;
                        }


                        tmp = new File(patchn + "/status.9.png");
                        if (tmp.exists()) {
                            outputStream.write(
                                    String.format("%d%s=%s;",
                                            (int) tmp.length(),
                                            TAGIMAGE,
                                            "/status.9.png"
                                    ).getBytes("UTF-16"));
                            if (!backupStoreImage(outputStream, tmp)) return false;
                        }
                    }
                }
            }

            // The trailing '*' carries its own byte-order mark. The restore parser sees a
            // non-letter and appends it to sz, so it changes no setting.
            outputStream.write("*".getBytes("UTF-16"));

            outputStream.flush();
            outputStream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        } finally {
            // The close is repeated here so the stream is also released when an exception skips
            // the close above.
            try { if (outputStream != null) outputStream.close(); } catch (IOException e) { }
        }
        return true;
    }

    /**
     * Parses the backup as a state machine on flag. State 0 collects the check digits in sz until
     * the first letter, 1 collects the key until '=', and 2 collects the value until a control
     * character. States 11 and 12 collect an embedded file's name until ';'; 128 then skips and
     * 129 copies that many raw bytes. On success write_all saves what was applied; on an exception
     * the result is false and write_all is skipped, though values applied so far stay in memory.
     */
    private final static boolean makeRealRestore(String path, int style) {
        boolean res = true;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try  {
            inputStream = new FileInputStream(path);
            int bytesRead;

            // ds_owner is the folder name from a valid ADD2 record. Images and fonts are extracted
            // only once it is set, and that holds because backups write the setting records before
            // the embedded files.
            String ds_owner = null;
            String fontPath = null;
            StringBuilder sz = new StringBuilder();
            // sz, var and val hold the current record's check digits, key and value (or file
            // name). They reset per record, not per buffer, so a record split across two reads
            // continues in the next one.
            StringBuilder var = new StringBuilder();
            StringBuilder val = new StringBuilder();

            byte[] buffer = new byte[4096];
            char ch;
            int flag = 0;
            int resource = 0;
            int cntread = 0;
            boolean bigEndian = false;

            sz.setLength(0);
            // Kept until the whole file is parsed, then used for the density rescale.
            String dpi = null;

            // text is UTF-16 "<check>KEY=VALUE\r\n", in the byte order of its marks; STOREIMAGE and
            // STOREFONT entries are followed by raw file bytes
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // i restarts at 0 for each buffer. The odd-offset skip runs before either mode.
                // Raw copying starts at an even offset, and after an odd-length embedded file this
                // skip drops the pad byte written by backupStoreImage.
                int i = 0;
                while (i < bytesRead) {
                    if ((i & 1) != 0) {
                        i++;
                        continue;
                    }
                    if (flag < 128) {
                        // getBytes("UTF-16") puts a byte-order mark in front of every string it
                        // encodes, so one appears before each record; it is dropped here wherever
                        // it occurs. Characters are built low byte first until a mark read as
                        // U+FFFE shows the writer's order was the other one.
                        ch = bigEndian ? (char) (((buffer[i] & 0xff) << 8) | (buffer[i + 1] & 0xff))
                                : (char) (((buffer[i] & 0xff) | ((buffer[i + 1] & 0xff) << 8)));
                        i += 2;
                        if (ch == '\ufffe') {
                            bigEndian = !bigEndian;
                            continue;
                        }
                        if (ch == '\ufeff')
                            continue;

                        switch (flag) {
                            case 0:
                                // Control characters before a record, such as the LF left over
                                // from the previous CRLF, are ignored.
                                if (ch < ' ')
                                    break;
                                // The first letter starts the key, so keys must begin with a
                                // letter; everything before it, normally the decimal check value,
                                // goes into sz.
                                if (AlSymbols.isLetter(ch)) {
                                    flag++;
                                    var.setLength(0);
                                    var.append(ch);
                                } else
                                    sz.append(ch);
                                break;
                            case 1:
                                // On '=' the key is complete. STOREIMAGE and STOREFONT switch to
                                // reading a file name; any other key switches to reading a value.
                                if (ch == '=') {
                                    val.setLength(0);
                                    if (var.toString().equalsIgnoreCase(TAGIMAGE))
                                        flag = 11;
                                    else if (var.toString().equalsIgnoreCase(TAGFONT))
                                        flag = 12;
                                    else
                                        flag++;
                                } else
                                    var.append(ch);

                                break;
                            case 2:
                                // A control character, the CR of the CRLF, ends the value; the LF
                                // that follows is then dropped in state 0.
                                if (ch >= ' ') {
                                    val.append(ch);
                                    break;
                                }
                                // The INDPI value is kept without the check. Other records apply
                                // only when the check matches: for 3FNT_NAME0=Sans-Serif the
                                // parser computes 9 ^ 10 = 3 and compares "3" with sz.
                                if (var.toString().equalsIgnoreCase(TAGDPI))
                                    dpi = val.toString();
                                else {
                                    String t1 = Integer.toString(var.length() ^ val.length());
                                    if (t1.equalsIgnoreCase(sz.toString())) {
                                        // A nonblank ADD2 value becomes ds_owner, the folder for
                                        // embedded images. It is still passed on to
                                        // setRealRestoreValue like any other record.
                                        if ("ADD2".equalsIgnoreCase(var.toString())) {
                                            String s = val.toString().trim();
                                            if (s.length() > 0)
                                                ds_owner = val.toString();
                                        }
                                        setRealRestoreValue(var.toString(), val.toString(), style);
                                    }
                                }
                                // sz clears after every record, matched or not, so a failed check
                                // drops only that one record.
                                sz.setLength(0);
                                flag = 0;
                                break;
                            // 11 - картинки 12 - шрифты
                            case 11:
                                // At ';' sz holds the file length written before STOREIMAGE. A
                                // negative length returns to text mode. An empty or non-numeric sz
                                // makes parseInt throw, which ends the restore with false.
                                if (ch == ';') {
                                    resource = Integer.parseInt(sz.toString());
                                    sz.setLength(0);
                                    if (resource < 0) {
                                        flag = 0;
                                        break;
                                    }

                                    // flag 128 skips the embedded bytes. It becomes 129, copying
                                    // them, only for a profile restore with a known ds_owner, and
                                    // only when both the folder and the target resolve under base
                                    // + "OReader/" by canonical path. val holds the name with its
                                    // leading '/', and an existing image file is overwritten.
                                    flag = 128;
                                    if (style == BACKUP_PROFILE && ds_owner != null) {
                                        String imageBase = getString(2131624572) + "OReader/";
                                        String imagePath = imageBase + ds_owner;
                                        File path0 = new File(imagePath);
                                        if (isInsideFolder(new File(imageBase), path0)) {
                                            if (!path0.exists()) path0.mkdir();
                                            if (path0.exists() && path0.isDirectory()
                                                    && isInsideFolder(path0, new File(imagePath + val.toString()))) {
                                                try {
                                                    outputStream = new FileOutputStream(imagePath + val.toString());
                                                    flag = 129;
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                // Characters before ';' form the file name, including its leading
                                // '/'.
                                val.append(ch);
                                break;
                            // Fonts follow the same framing as images, but land in
                            // AlFont.getExtFontPath1(), fetched once per restore. This branch also
                            // requires a profile restore and a known ds_owner.
                            case 12:
                                if (ch == ';') {
                                    resource = Integer.parseInt(sz.toString());
                                    sz.setLength(0);
                                    if (resource < 0) {
                                        flag = 0;
                                        break;
                                    }

                                    flag = 128;
                                    if (style == BACKUP_PROFILE && ds_owner != null) {
                                        if (fontPath == null)
                                            fontPath = AlFont.getExtFontPath1();

                                        File path0 = new File(fontPath);
                                        if (!path0.exists()) path0.mkdir();
                                        if (path0.exists() && path0.isDirectory() && path0.canWrite()) {
                                            File path1 = new File(fontPath + val.toString());
                                            // The font folder must be writable, and a font is
                                            // written only when no file of that name exists. An
                                            // existing font is kept and its embedded bytes are
                                            // skipped.
                                            if (!path1.exists() && !path1.isDirectory() && isInsideFolder(path0, path1)) {
                                                try {
                                                    outputStream = new FileOutputStream(fontPath + val.toString());
                                                    flag = 129;
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                val.append(ch);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Raw-byte mode consumes up to resource bytes from what is left of the
                        // buffer, so a file split across reads continues in the next buffer. When
                        // the count reaches 0, the output file is closed and parsing returns to
                        // text mode.
                        cntread = Math.min(bytesRead - i, resource);

                        // In skip mode (128) the bytes are only counted, not written.
                        if (flag == 129)
                            outputStream.write(buffer, i, cntread);

                        i += cntread;
                        resource -= cntread;
                        if (resource <= 0) {
                            // outputStream is null in skip mode, so the close happens only after a
                            // copy.
                            if (outputStream != null)
                                outputStream.close();
                            outputStream = null;

                            flag = 0;
                        }
                    }
                }
            }

            // A profile restore rescales stored font sizes when the backup's INDPI is a
            // three-character number from 101 to 649 that differs from this screen's densityDpi.
            // scl is current over stored, for example 320 / 160 = 2.0.
            if (style == BACKUP_PROFILE && dpi != null && dpi.length() == 3) {
                int dpi0 = 0;
                try {
                    // Any exception in the rescale, a non-numeric dpi included, is caught by the
                    // empty handler, so the restore itself still succeeds.
                    dpi0 = Integer.parseInt(dpi);
                    if (dpi0 > 100 && dpi0 < 650) {
                        if (dpi0 != AlApp.main_metrics.densityDpi) {
                            float scl = (float) AlApp.main_metrics.densityDpi / (float) dpi0;
                            int t1;
                            int t2;
                            switch (getInt(2131624616)) {
                                case 1:
                                    t1 = getInt(2131624508);
                                    break;
                                case 2:
                                    t1 = getInt(2131624509);
                                    break;
                                case 3:
                                    t1 = getInt(2131624510);
                                    break;
                                default:
                                    t1 = getInt(2131624507);
                                    break;
                            }

                            // Bits 8 to 15 hold the size that the static initializer places there
                            // from getDefTextSize for FNT_PAR0 entries and getDefStatusSize for
                            // FNT_PAR3 entries. That byte is multiplied by scl, truncated, masked
                            // to 8 bits and put back with the other bits unchanged; a size of 29
                            // with scl 2.0 becomes 58.
                            t2 = ((int) (((t1 & 0xff00) >> 8) * scl) & 0xff) << 8;
                            t1 = (t1 & (~0xff00)) | t2;

                            // Stores into the same profile's FNT_PAR0 entry that was read, with
                            // index 0 as the default case.
                            switch (getInt(2131624616)) {
                                default:
                                    setInt(2131624507, t1);
                                    break;
                                case 1:
                                    setInt(2131624508, t1);
                                    break;
                                case 2:
                                    setInt(2131624509, t1);
                                    break;
                                case 3:
                                    setInt(2131624510, t1);
                                    break;
                            }

                            // Same rescale for the current profile's FNT_PAR3 entry.
                            switch (getInt(2131624616)) {
                                case 1:
                                    t1 = getInt(2131624520);
                                    break;
                                case 2:
                                    t1 = getInt(2131624521);
                                    break;
                                case 3:
                                    t1 = getInt(2131624522);
                                    break;
                                default:
                                    t1 = getInt(2131624519);
                                    break;
                            }

                            t2 = ((int) (((t1 & 0xff00) >> 8) * scl) & 0xff) << 8;
                            t1 = (t1 & (~0xff00)) | t2;

                            switch (getInt(2131624616)) {
                                default:
                                    setInt(2131624519, t1);
                                    break;
                                case 1:
                                    setInt(2131624520, t1);
                                    break;
                                case 2:
                                    setInt(2131624521, t1);
                                    break;
                                case 3:
                                    setInt(2131624522, t1);
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            res = false;
        } finally {
            try { if (inputStream != null) inputStream.close(); } catch (IOException e) { }
            try { if (outputStream != null) outputStream.close(); } catch (IOException e) { }
        }

        // Saves only on success, and then only if some setter has set needWrite.
        if (res)
            write_all();
        return res;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links resolve before the prefix
     * test. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String b = base.getCanonicalPath();
            String t = target.getCanonicalPath();
            // The separator is appended so a base of /x/OReader does not accept /x/OReaderOther. A
            // target equal to the base also fails, because its canonical form has no trailing
            // separator.
            if (!b.endsWith(File.separator))
                b += File.separator;
            return t.startsWith(b);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Applies one restored record to every entry whose name equals key without regard to case. For
     * BACKUP_ALL the name is the resource string; for profile and style restores it is getExtName,
     * limited to the current profile's group bit or 0x1000. Because only current-profile entries
     * match, a profile backup loads into the profile that is active now. The whole map is scanned
     * once per record.
     */
    private final static void setRealRestoreValue(String key, String value, int style) {
        String f1 = null;
        int need = 0;
        switch (getInt(2131624616)) {
            default:
                need = 16;
                break;
            case 1:
                need = 32;
                break;
            case 2:
                need = 64;
                break;
            case 3:
                need = 128;
                break;
        }

        for (Map.Entry<Integer, PrefOne> entry : arr_value.entrySet()) {
            int k = entry.getKey();
            PrefOne p = entry.getValue();
            // Entries flagged 0x8000 or 0x2000 are never restored, whatever the record holds.
            if ((p.getTypeExt() & 0x8000) != 0 || (p.getTypeExt() & 0x2000) != 0)
                continue;

            switch (style) {
                case BACKUP_ALL:
                    f1 = AlApp.main_resource.getString(k);
                    break;
                case BACKUP_PROFILE:
                    if ((p.getTypeExt() & need) == need)
                        f1 = p.getExtName();
                    else
                        continue;
                    break;
                case BACKUP_STYLE:
                    if ((p.getTypeExt() & 0x1000) != 0)
                        f1 = p.getExtName();
                    else
                        continue;
                    break;
                default:
                    f1 = null;
                    break;
            }

            // A null name, which only the default selector branch produces, matches nothing.
            if (f1 != null && key != null) {
                if (f1.equalsIgnoreCase(key))
                    p.setRestoreValue(value);
            }
        }
    }

    /**
     * Tests main_flag as read_all cached it. The result is true if any bit of mask is set, so a
     * multi-bit mask such as MAIN_FLAG_KEEPBACKLIGHT_MASK reports whether that field is nonzero.
     */
    public static final boolean getMainFlag(int mask) {
        return (PrefManager.main_flag & mask) != 0;
    }

    public static boolean getScreenFlag(int mask) {
        return (PrefManager.screen_flag & mask) != 0;
    }

    /**
     * Returns bits 0 to 1 of taps_modes when inside is true and bits 2 to 3 otherwise. With
     * taps_modes 8 (binary 1000), inside gives 0 and outside gives 2.
     */
    public static int getTapMode(boolean inside) {
        return ((inside ? PrefManager.taps_modes : PrefManager.taps_modes >> 2) & 0x03);
    }

    /**
     * Bits 8 to 15 of main_flag; the default 512 gives 512 >> 8 = 2.
     */
    public static final int getKeepBacklight() {
        return (PrefManager.main_flag & PrefManager.MAIN_FLAG_KEEPBACKLIGHT_MASK) >> PrefManager.MAIN_FLAG_KEEPBACKLIGHT_SHIFT;
    }

    public static final boolean isEink0() {
        return true;
    }

    public static final int getAnimator() {
        return animator;
    }

    /**
     * Each typed getter returns false, 0 or null when the id is absent or the entry holds another
     * type. Types 2 and 3 both read as int; a type-3 entry differs only in being saved as a string
     * in SharedPreferences.
     */
    public static boolean getBool(int key) {
        PrefOne p = arr_value.get(key);
        return p != null && p.getType() == 0 && p.getBool();
    }

    public static int getInt(int key) {
        PrefOne p = arr_value.get(key);
        if (p != null && (p.getType() == 2 || p.getType() == 3))
            return p.getInt();
        else
            return 0;
    }

    public static String getString(int key) {
        PrefOne p = arr_value.get(key);
        if (p != null && p.getType() == 1)
            return p.getString();
        else
            return null;
    }

    public static long getLong(int key) {
        PrefOne p = arr_value.get(key);
        if (p != null && p.getType() == 4)
            return p.getLong();
        else
            return 0;
    }

    /**
     * Indexes outside 0 to 15 give 0 instead of throwing.
     */
    public static final long getStyle(int num) {
        if (num >= 0 && num < PrefManager.MAX_STYLE)
            return PrefManager.styles[num];
        else
            return 0;
    }

    /**
     * Each typed setter changes the entry and sets needWrite only when the id exists with the
     * matching type; otherwise nothing changes and it returns false. Nothing reaches storage until
     * write_all.
     */
    public static boolean setBool(int key, boolean value) {
        PrefOne p = arr_value.get(key);
        if (p != null && p.getType() == 0) {
            p.setBool(value);
            needWrite = true;
            return true;
        } else
            return false;
    }

    public static boolean setInt(int key, int value) {
        PrefOne p = arr_value.get(key);
        if (p != null && (p.getType() == 2 || p.getType() == 3)) {
            p.setInt(value);
            needWrite = true;
            return true;
        } else
            return false;
    }

    public static boolean setString(int key, String value) {
        PrefOne p = arr_value.get(key);
        if (p != null && p.getType() == 1) {
            p.setString(value);
            needWrite = true;
            return true;
        } else
            return false;
    }

    public static boolean setLong(int key, long value) {
        PrefOne p = arr_value.get(key);
        if (p != null && p.getType() == 4) {
            p.setLong(value);
            needWrite = true;
            return true;
        } else
            return false;
    }

    /**
     * Picks the default text size by the device code from AlApp.isDevice0(). Codes 1, 2, 4 and 6
     * give 29 and code 3 gives 33. Any code without a case scales 22.5 by the display density, so
     * density 2.0 gives 45.
     */
    private static int getDefTextSize() {
        switch (AlApp.isDevice0()) {
            case 1:
            case 2:
            case 4:
            case 6:
                return 29;
            case 3:
                return 33;
            case 8:
                // Code 8 first checks exact widths of 758, 1080, 1200 and 825. Any other width
                // falls to the longer-side test: below 1080 gives 29, otherwise 45.
                if (AlApp.main_metrics.widthPixels == 758) return 32;
                else if (AlApp.main_metrics.widthPixels == 1080) return 40;
                else if (AlApp.main_metrics.widthPixels == 1200) return 42;
                else if (AlApp.main_metrics.widthPixels == 825) return 30;
                else if (Math.max(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) < 1080)
                    return 29;
                else return 45;
        }

        return (int) (22.5f * AlApp.main_metrics.density);
    }

    private static String getDefTextName() {
        return "Sans-Serif";
    }

    private static String getDefTitleName() {
        return "Sans-Serif";
    }

    /**
     * Gives 70 for device code 0, 80 for codes 3 and 8, and 60 otherwise; the static initializer
     * shifts the result into bits 16 to 23 of the FNT_PAR3 defaults.
     */
    private static int getDefStatusWide() {
        if (AlApp.isDevice0() == 0)
            return 70;
        if (AlApp.isDevice0() == 8 || AlApp.isDevice0() == 3)
            return 80;
        return 60;
    }

    /**
     * Status-line counterpart of getDefTextSize with the same device and width cases. Codes
     * without a case use 17 times the density, for example 34 at density 2.0.
     */
    private static int getDefStatusSize() {
        switch (AlApp.isDevice0()) {
            case 1:
            case 2:
            case 4:
            case 6:
                return 22;
            case 3:
                return 25;
            case 8:
                if (AlApp.main_metrics.widthPixels == 758) return 22;
                else if (AlApp.main_metrics.widthPixels == 1080) return 30;
                else if (AlApp.main_metrics.widthPixels == 1200) return 30;
                else if (AlApp.main_metrics.widthPixels == 825) return 20;
                else if (Math.max(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) < 1080)
                    return 25;
                else return 36;
        }
        return (int) (17.0f * AlApp.main_metrics.density);
    }


    static {
        // Creates every entry with its default before any read_all. The device-dependent defaults
        // read AlApp.isDevice0(), main_metrics, main_resource, main_context and platform queries
        // once, at class initialization, so those must be ready before PrefManager is first used.
        int k;

        EpdController.supportRegal();

        // Default main_flag: 512 sets only the keep-backlight field, to 2, and leaves bits 0 and 2
        // clear.
        arr_value.put(2131624570, PrefOne.getPrefOne(2, 512));
        arr_value.put(2131624579, PrefOne.getPrefOne(32772, 0));
        arr_value.put(2131624587, PrefOne.getPrefOne(3, -1));
        arr_value.put(2131624574, PrefOne.getPrefOne(3, AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8 ? "12" : "2"));
        arr_value.put(2131624578, PrefOne.getPrefOne(1, ""));
        arr_value.put(2131624571, PrefOne.getPrefOne(2, 18000));
        arr_value.put(2131624583, PrefOne.getPrefOne(2, 100));
        // File browser sort order in bits 20..22.
        arr_value.put(R.string.READER_CRISIS_INTEGER, PrefOne.getPrefOne(2, 0));
        arr_value.put(2131624580, PrefOne.getPrefOne(2, 0));
        arr_value.put(2131624649, PrefOne.getPrefOne(2, 66113));
        arr_value.put(2131624655, PrefOne.getPrefOne(2, 1818911744));
        // Version counter checked by read_all. It starts at "0", so a fresh start runs both
        // version steps there, including the texture copy.
        arr_value.put(2131624584, PrefOne.getPrefOne(12530, "0", "VERSION"));

        // Default base path that every folder helper appends to; read_all later adds the slashes
        // the helpers need.
        arr_value.put(2131624572, PrefOne.getPrefOne(32769, AlApp.isDevice0() == 2 ? "/media" : (AlApp.isDevice0() == 4 || AlApp.isDevice0() == 6 ? "/mnt/storage/" : AlApp.ExtStorage)));

        // The scan-path default depends on the device code; codes 3 and 8 ask DeviceInfo for the
        // storage root.
        if (AlApp.isDevice0() == 2) {
            arr_value.put(2131624573, PrefOne.getPrefOne(32769, "/media"));
        } else if (AlApp.isDevice0() == 4 || AlApp.isDevice0() == 6) {
            arr_value.put(2131624573, PrefOne.getPrefOne(32769, "/mnt/"));
        } else if ((AlApp.isDevice0() == 8) || (AlApp.isDevice0() == 3)) {
            String tmps = null;

            // singleton() is called before currentDevice is read. If either step throws, the scan
            // path falls back to AlApp.ExtStorage.
            try {
                DeviceInfo.singleton();
                tmps = DeviceInfo.currentDevice.getStorageRootDirectory().getAbsolutePath();
            } catch (Exception e) {
                tmps = AlApp.ExtStorage;
            }
            arr_value.put(2131624573, PrefOne.getPrefOne(1, tmps));
        } else
            arr_value.put(2131624573, PrefOne.getPrefOne(32769, AlApp.ExtStorage));


        arr_value.put(2131624569, PrefOne.getPrefOne(32769, "auto"));

        // The default comes from integer resource 2131361797, or 1251 when that lookup throws.
        try {
            k = AlApp.main_resource.getInteger(2131361797);
        } catch (Exception e) {
            k = 1251;
        }
        arr_value.put(2131624568, PrefOne.getPrefOne(2, k));

        // The catalogue list default joins four entries with no separator between them. Each entry
        // is U+E400, U+E402, the address, U+E401 and the display title.
        arr_value.put(2131624585, PrefOne.getPrefOne(1,
                String.format("%c%c%s%c%s", 0xe400, 0xe402, "http://www.manybooks.net/opds", 0xe401, "ManyBooks.net") +
                        String.format("%c%c%s%c%s", 0xe400, 0xe402, "http://www.coay.com/opds", 0xe401, "COAY.COM") +
                        String.format("%c%c%s%c%s", 0xe400, 0xe402, "http://www.feedbooks.com/site/free_books.atom", 0xe401, "Free Books") +
                        String.format("%c%c%s%c%s", 0xe400, 0xe402, "http://catalog.example/books/index.atom", 0xe401, "Book Catalog")));
        arr_value.put(2131624586, PrefOne.getPrefOne(1, ""));
        // Name offered for a new bookmark.
        arr_value.put(R.string.pref_newbookmarkname, PrefOne.getPrefOne(1, ""));


        // read_all copies this boolean into eink; its default is true for every device code except
        // 0.
        arr_value.put(2131624575, PrefOne.getPrefOne(0, AlApp.isDevice0() == 0 ? "false" : "true"));
        // getEINKSnow returns this; its default follows EpdController.supportRegal().
        arr_value.put(2131624577, PrefOne.getPrefOne(0, EpdController.supportRegal() ? "true" : "false"));
        arr_value.put(2131624659, PrefOne.getPrefOne(0, "true"));

        // Starts from 7, which stays if the system query throws.
        int gcInterval = 7;
        try {
            gcInterval = OnyxSysCenter.getScreenUpdateGCInterval(AlApp.main_context, DialogScreenRefresh.DEFAULT_INTERVAL_COUNT);
        } catch (Exception e) {

        }


        // The value is decremented and kept only if it lands in 0, 1, 2, 3, 4, 6, 9, 14, 19, 29 or
        // 39; anything else becomes 6. A system value of 10 gives 9, while 8 gives 7, which is not
        // allowed and becomes 6.
        --gcInterval;
        switch (gcInterval) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 9:
            case 14:
            case 19:
            case 29:
            case 39:
                break;
            default:
                gcInterval = 6;
                break;
        }

        arr_value.put(2131624576, PrefOne.getPrefOne(3, Integer.toString(gcInterval)));
        arr_value.put(2131624582, PrefOne.getPrefOne(3, "0"));
        arr_value.put(2131624581, PrefOne.getPrefOne(3, "10"));

        // Default screen_flag word. Both variants set the same SCREEN_ bits from 16 upward and
        // differ only below bit 16.
        arr_value.put(2131624656, PrefOne.getPrefOne(2, AlApp.isDevice0() == 0 ? 15671359 : 15675199));

        arr_value.put(2131624698, PrefOne.getPrefOne(0, "false"));
        arr_value.put(2131624699, PrefOne.getPrefOne(0, "true"));
        arr_value.put(2131624697, PrefOne.getPrefOne(0, "false"));
        arr_value.put(2131624701, PrefOne.getPrefOne(0, "true"));
        arr_value.put(2131624702, PrefOne.getPrefOne(0, "true"));
        arr_value.put(2131624700, PrefOne.getPrefOne(0, "false"));
        arr_value.put(2131624653, PrefOne.getPrefOne(3, "1"));

        // Profile index read by every profile switch in this class; it starts at 0.
        arr_value.put(2131624616, PrefOne.getPrefOne(32770, "0"));
        arr_value.put(2131624652, PrefOne.getPrefOne(3, AlApp.main_fine > 0 ? "7" : "4"));
        arr_value.put(2131624657, PrefOne.getPrefOne(3, "5"));
        arr_value.put(2131624654, PrefOne.getPrefOne(2, 1751671858));
        arr_value.put(2131624535, PrefOne.getPrefOne(2, 0));

        arr_value.put(2131624474, PrefOne.getPrefOne(2, "0x00e0c7"));
        arr_value.put(2131624473, PrefOne.getPrefOne(2, "0x00e0c7"));

        // Lowercased language of the current configuration. It becomes "xx" if any step throws, so
        // the comparisons below never see null.
        String loc = null;

        try {
            loc = AlApp.main_context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        } catch (Exception e11) {
            loc = "xx";
        }


        // Font defaults for profile index 0 (makeRealRestore reads 2131624507 for that index): a
        // name and a parameter word for each font slot 0 to 6. The parameter words put a size in
        // bits 8 to 15 and 0x640000 above it. Slot 0 gets bit 0x01 when the language is ru. Slot 3
        // combines 0x38 with the status size and width: on device code 3 that is 0x38 | 25 << 8 |
        // 80 << 16 = 0x501938.
        arr_value.put(2131624479, PrefOne.getPrefOne(17, getDefTextName(), "FNT_NAME0"));
        arr_value.put(2131624507, PrefOne.getPrefOne(18, (loc.contentEquals("ru") ? (0x01 | 0x640000) : 0x640000) | (getDefTextSize() << 8), "FNT_PAR0"));

        arr_value.put(2131624483, PrefOne.getPrefOne(17, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(2131624511, PrefOne.getPrefOne(18, 0x640000, "FNT_PAR1"));

        arr_value.put(2131624487, PrefOne.getPrefOne(17, "Monospace", "FNT_NAME2"));
        arr_value.put(2131624515, PrefOne.getPrefOne(18, 0x640000, "FNT_PAR2"));

        arr_value.put(2131624491, PrefOne.getPrefOne(17, getDefTextName(), "FNT_NAME3"));
        arr_value.put(2131624519, PrefOne.getPrefOne(18, 0x38 | (getDefStatusSize() << 8) | (getDefStatusWide() << 16), "FNT_PAR3"));

        arr_value.put(2131624495, PrefOne.getPrefOne(17, getDefTextName(), "FNT_NAME4"));
        arr_value.put(2131624523, PrefOne.getPrefOne(18, 0x640000, "FNT_PAR4"));

        arr_value.put(2131624499, PrefOne.getPrefOne(17, getDefTextName(), "FNT_NAME5"));
        arr_value.put(2131624527, PrefOne.getPrefOne(18, 0x640000, "FNT_PAR5"));

        arr_value.put(2131624503, PrefOne.getPrefOne(17, getDefTextName(), "FNT_NAME6"));
        arr_value.put(2131624531, PrefOne.getPrefOne(18, 0x640000, "FNT_PAR6"));



        // Profile index 1 block. Slot 0 is 3 times the density smaller than the default text size,
        // for example 33 - 6 = 27 at density 2.0 on device code 3, and slot 3's status size is 2
        // times the density smaller.
        arr_value.put(2131624480, PrefOne.getPrefOne(33, getDefTextName(), "FNT_NAME0"));
        arr_value.put(2131624508, PrefOne.getPrefOne(34, ((getDefTextSize() - (int) (3.0f * AlApp.main_metrics.density)) << 8) | 0x01 | 0x640000, "FNT_PAR0"));

        arr_value.put(2131624484, PrefOne.getPrefOne(33, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(2131624512, PrefOne.getPrefOne(34, 0x640000, "FNT_PAR1"));

        arr_value.put(2131624488, PrefOne.getPrefOne(33, "Monospace", "FNT_NAME2"));
        arr_value.put(2131624516, PrefOne.getPrefOne(34, 0x640000, "FNT_PAR2"));

        arr_value.put(2131624492, PrefOne.getPrefOne(33, getDefTextName(), "FNT_NAME3"));
        arr_value.put(2131624520, PrefOne.getPrefOne(34, 0x38 | ((getDefStatusSize() - (int) (2.0f * AlApp.main_metrics.density)) << 8) | (getDefStatusWide() << 16), "FNT_PAR3"));

        arr_value.put(2131624496, PrefOne.getPrefOne(33, getDefTextName(), "FNT_NAME4"));
        arr_value.put(2131624524, PrefOne.getPrefOne(34, 0x640000, "FNT_PAR4"));

        arr_value.put(2131624500, PrefOne.getPrefOne(33, getDefTextName(), "FNT_NAME5"));
        arr_value.put(2131624528, PrefOne.getPrefOne(34, 0x640000, "FNT_PAR5"));

        arr_value.put(2131624504, PrefOne.getPrefOne(33, getDefTextName(), "FNT_NAME6"));
        arr_value.put(2131624532, PrefOne.getPrefOne(34, 0x640000, "FNT_PAR6"));

        // Profile index 2 block. Slot 0 uses the plain default text size, slots 3 to 6 use Serif,
        // and slot 3 uses a low byte of 0x44 instead of 0x38.
        arr_value.put(2131624481, PrefOne.getPrefOne(65, getDefTextName(), "FNT_NAME0"));
        arr_value.put(2131624509, PrefOne.getPrefOne(66, (getDefTextSize() << 8) | 0x640000, "FNT_PAR0"));

        arr_value.put(2131624485, PrefOne.getPrefOne(65, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(2131624513, PrefOne.getPrefOne(66, 0x640000, "FNT_PAR1"));

        arr_value.put(2131624489, PrefOne.getPrefOne(65, "Monospace", "FNT_NAME2"));
        arr_value.put(2131624517, PrefOne.getPrefOne(66, 0x640000, "FNT_PAR2"));

        arr_value.put(2131624493, PrefOne.getPrefOne(65, "Serif", "FNT_NAME3"));
        arr_value.put(2131624521, PrefOne.getPrefOne(66, 0x44 | (getDefStatusSize() << 8) | (getDefStatusWide() << 16), "FNT_PAR3"));

        arr_value.put(2131624497, PrefOne.getPrefOne(65, "Serif", "FNT_NAME4"));
        arr_value.put(2131624525, PrefOne.getPrefOne(66, 0x640001, "FNT_PAR4"));

        arr_value.put(2131624501, PrefOne.getPrefOne(65, "Serif", "FNT_NAME5"));
        arr_value.put(2131624529, PrefOne.getPrefOne(66, 0x640000, "FNT_PAR5"));

        arr_value.put(2131624505, PrefOne.getPrefOne(65, "Serif", "FNT_NAME6"));
        arr_value.put(2131624533, PrefOne.getPrefOne(66, 0x640000, "FNT_PAR6"));

        // Profile index 3 block. Slot 0 is one above the default text size with bit 0x01 set; the
        // other slots match index 2.
        arr_value.put(2131624482, PrefOne.getPrefOne(129, getDefTextName(), "FNT_NAME0"));
        arr_value.put(2131624510, PrefOne.getPrefOne(130, (getDefTextSize() + 1) << 8 | 0x01 | 0x640000, "FNT_PAR0"));

        arr_value.put(2131624486, PrefOne.getPrefOne(129, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(2131624514, PrefOne.getPrefOne(130, 0x640000, "FNT_PAR1"));

        arr_value.put(2131624490, PrefOne.getPrefOne(129, "Monospace", "FNT_NAME2"));
        arr_value.put(2131624518, PrefOne.getPrefOne(130, 0x640000, "FNT_PAR2"));

        arr_value.put(2131624494, PrefOne.getPrefOne(129, "Serif", "FNT_NAME3"));
        arr_value.put(2131624522, PrefOne.getPrefOne(130, 0x44 | (getDefStatusSize() << 8) | (getDefStatusWide() << 16), "FNT_PAR3"));

        arr_value.put(2131624498, PrefOne.getPrefOne(129, "Serif", "FNT_NAME4"));
        arr_value.put(2131624526, PrefOne.getPrefOne(130, 0x640001, "FNT_PAR4"));

        arr_value.put(2131624502, PrefOne.getPrefOne(129, "Serif", "FNT_NAME5"));
        arr_value.put(2131624530, PrefOne.getPrefOne(130, 0x640000, "FNT_PAR5"));

        arr_value.put(2131624506, PrefOne.getPrefOne(129, "Serif", "FNT_NAME6"));
        arr_value.put(2131624534, PrefOne.getPrefOne(130, 0x640000, "FNT_PAR6"));


        // ADD entries come in one set per profile. ADD2 names the folder under base + "OReader/"
        // that makeRealBackup reads background images from and makeRealRestore writes them to; its
        // default is "None".
        arr_value.put(2131624629, PrefOne.getPrefOne(19, "0", "ADD0"));
        arr_value.put(2131624617, PrefOne.getPrefOne(19, AlApp.main_fine > 0 ? "6" : "4", "ADD1"));
        arr_value.put(2131624621, PrefOne.getPrefOne(17, "None", "ADD2"));
        arr_value.put(2131624600, PrefOne.getPrefOne(16, "false", "ADD3"));

        // On small screens ADD4 to ADD7 start one step closer to zero than on other screens, and
        // the same holds in the next profile's block.
        if (DeviceInfo.currentDevice.IsSmallScreen()) {
            arr_value.put(2131624645, PrefOne.getPrefOne(19, "-2", "ADD4"));
            arr_value.put(2131624637, PrefOne.getPrefOne(19, "-3", "ADD5"));

            arr_value.put(2131624641, PrefOne.getPrefOne(19, "-3", "ADD6"));
            arr_value.put(2131624633, PrefOne.getPrefOne(19, "-2", "ADD7"));
        } else {
            arr_value.put(2131624645, PrefOne.getPrefOne(19, "-3", "ADD4"));
            arr_value.put(2131624637, PrefOne.getPrefOne(19, "-4", "ADD5"));

            arr_value.put(2131624641, PrefOne.getPrefOne(19, "-4", "ADD6"));
            arr_value.put(2131624633, PrefOne.getPrefOne(19, "-3", "ADD7"));
        }

        arr_value.put(2131624475, PrefOne.getPrefOne(16, "true", "ADD9"));

        AlApp.isDevice0();
        arr_value.put(2131624604, PrefOne.getPrefOne(19, "0", "ADDA"));

        arr_value.put(2131624625, PrefOne.getPrefOne(16, "true", "ADDB"));


        arr_value.put(2131624596, PrefOne.getPrefOne(18, 5, "ADDE"));
        arr_value.put(2131624608, PrefOne.getPrefOne(18, 452, "ADDF"));


        arr_value.put(2131624630, PrefOne.getPrefOne(35, "0", "ADD0"));
        arr_value.put(2131624618, PrefOne.getPrefOne(35, AlApp.main_fine > 0 ? "7" : "5", "ADD1"));
        arr_value.put(2131624622, PrefOne.getPrefOne(33, "None", "ADD2"));
        arr_value.put(2131624601, PrefOne.getPrefOne(32, "false", "ADD3"));

        if (DeviceInfo.currentDevice.IsSmallScreen()) {
            arr_value.put(2131624646, PrefOne.getPrefOne(35, "-3", "ADD4"));
            arr_value.put(2131624638, PrefOne.getPrefOne(35, "-4", "ADD5"));

            arr_value.put(2131624642, PrefOne.getPrefOne(35, "-4", "ADD6"));
            arr_value.put(2131624634, PrefOne.getPrefOne(35, "-3", "ADD7"));
        } else {
            arr_value.put(2131624646, PrefOne.getPrefOne(35, "-4", "ADD4"));
            arr_value.put(2131624638, PrefOne.getPrefOne(35, "-5", "ADD5"));

            arr_value.put(2131624642, PrefOne.getPrefOne(35, "-5", "ADD6"));
            arr_value.put(2131624634, PrefOne.getPrefOne(35, "-4", "ADD7"));
        }

        arr_value.put(2131624476, PrefOne.getPrefOne(32, "true", "ADD9"));
        arr_value.put(2131624605, PrefOne.getPrefOne(35, "0", "ADDA"));
        arr_value.put(2131624626, PrefOne.getPrefOne(32, "false", "ADDB"));

        arr_value.put(2131624597, PrefOne.getPrefOne(34, 5, "ADDE"));
        arr_value.put(2131624609, PrefOne.getPrefOne(34, 452, "ADDF"));


        arr_value.put(2131624631, PrefOne.getPrefOne(67, AlApp.main_fine > 0 ? "2" : "0", "ADD0"));
        arr_value.put(2131624619, PrefOne.getPrefOne(67, "6", "ADD1"));
        arr_value.put(2131624623, PrefOne.getPrefOne(65, "None", "ADD2"));
        arr_value.put(2131624602, PrefOne.getPrefOne(64, "true", "ADD3"));
        arr_value.put(2131624647, PrefOne.getPrefOne(67, "32", "ADD4"));
        arr_value.put(2131624639, PrefOne.getPrefOne(67, "32", "ADD5"));
        arr_value.put(2131624643, PrefOne.getPrefOne(67, "32", "ADD6"));
        arr_value.put(2131624635, PrefOne.getPrefOne(67, "32", "ADD7"));
        arr_value.put(2131624477, PrefOne.getPrefOne(64, "true", "ADD9"));
        arr_value.put(2131624606, PrefOne.getPrefOne(67, "5", "ADDA"));
        arr_value.put(2131624627, PrefOne.getPrefOne(64, "true", "ADDB"));

        arr_value.put(2131624598, PrefOne.getPrefOne(66, 5, "ADDE"));
        arr_value.put(2131624610, PrefOne.getPrefOne(66, 448, "ADDF"));


        arr_value.put(2131624632, PrefOne.getPrefOne(131, AlApp.main_fine > 0 ? "2" : "0", "ADD0"));
        arr_value.put(2131624620, PrefOne.getPrefOne(131, "7", "ADD1"));
        arr_value.put(2131624624, PrefOne.getPrefOne(129, "None", "ADD2"));
        arr_value.put(2131624603, PrefOne.getPrefOne(128, "false", "ADD3"));
        arr_value.put(2131624648, PrefOne.getPrefOne(131, "32", "ADD4"));
        arr_value.put(2131624640, PrefOne.getPrefOne(131, "32", "ADD5"));
        arr_value.put(2131624644, PrefOne.getPrefOne(131, "32", "ADD6"));
        arr_value.put(2131624636, PrefOne.getPrefOne(131, "32", "ADD7"));
        arr_value.put(2131624478, PrefOne.getPrefOne(128, "true", "ADD9"));
        arr_value.put(2131624607, PrefOne.getPrefOne(131, "5", "ADDA"));
        arr_value.put(2131624628, PrefOne.getPrefOne(128, "false", "ADDB"));

        arr_value.put(2131624599, PrefOne.getPrefOne(130, 5, "ADDE"));
        arr_value.put(2131624611, PrefOne.getPrefOne(130, 448, "ADDF"));


        // One CLRINV entry for each of the four profiles; the CLR colour blocks that follow repeat
        // their names in every profile and hold their defaults as hex text.
        arr_value.put(2131624612, PrefOne.getPrefOne(16, "false", "CLRINV0"));
        arr_value.put(2131624613, PrefOne.getPrefOne(32, "false", "CLRINV1"));
        arr_value.put(2131624614, PrefOne.getPrefOne(64, "false", "CLRINV2"));
        arr_value.put(2131624615, PrefOne.getPrefOne(128, "false", "CLRINV3"));

        arr_value.put(2131624381, PrefOne.getPrefOne(18, "0x000000", "CLR0"));
        arr_value.put(2131624385, PrefOne.getPrefOne(18, "0xf7f7f7", "CLR1"));
        arr_value.put(2131624389, PrefOne.getPrefOne(18, "0x008020", "CLR2"));
        arr_value.put(2131624393, PrefOne.getPrefOne(18, "0x0000a0", "CLR3"));
        arr_value.put(2131624397, PrefOne.getPrefOne(18, "0x70a000", "CLR4"));
        arr_value.put(2131624401, PrefOne.getPrefOne(18, "0x008080", "CLR5"));
        arr_value.put(2131624405, PrefOne.getPrefOne(18, "0x40b0ff", "CLR6"));
        arr_value.put(2131624409, PrefOne.getPrefOne(18, "0x503050", "CLR7"));
        arr_value.put(2131624413, PrefOne.getPrefOne(18, "0x5788ff", "CLR8"));
        arr_value.put(2131624417, PrefOne.getPrefOne(18, "0x00ff00", "CLR9"));
        arr_value.put(2131624421, PrefOne.getPrefOne(18, "0x00ffff", "CLRA"));
        arr_value.put(2131624425, PrefOne.getPrefOne(18, "0x808080", "CLRB"));
        arr_value.put(2131624429, PrefOne.getPrefOne(18, "0xff8080", "CLRC"));
        arr_value.put(2131624433, PrefOne.getPrefOne(18, "0xd0f0d0", "CLRD"));
        arr_value.put(2131624437, PrefOne.getPrefOne(18, "0xa070a0", "CLRE"));
        arr_value.put(2131624441, PrefOne.getPrefOne(18, "0xc04040", "CLRF"));
        arr_value.put(2131624445, PrefOne.getPrefOne(18, "0xc04040", "CLRU"));
        arr_value.put(2131624449, PrefOne.getPrefOne(18, "0xc04040", "CLRI"));
        arr_value.put(2131624453, PrefOne.getPrefOne(18, "0xc04040", "CLRO"));
        arr_value.put(2131624457, PrefOne.getPrefOne(18, "0x000020", "CLRP"));
        arr_value.put(2131624461, PrefOne.getPrefOne(18, "0x202020", "CLRS"));
        arr_value.put(2131624465, PrefOne.getPrefOne(18, "0x000000", "CLRG"));
        arr_value.put(2131624469, PrefOne.getPrefOne(18, "0x0099cc", "CLRH"));


        arr_value.put(2131624382, PrefOne.getPrefOne(34, "0xf0fff0", "CLR0"));
        arr_value.put(2131624386, PrefOne.getPrefOne(34, "0x000000", "CLR1"));
        arr_value.put(2131624390, PrefOne.getPrefOne(34, "0xe090ff", "CLR2"));
        arr_value.put(2131624394, PrefOne.getPrefOne(34, "0x40d0ff", "CLR3"));
        arr_value.put(2131624398, PrefOne.getPrefOne(34, "0xe0e080", "CLR4"));
        arr_value.put(2131624402, PrefOne.getPrefOne(34, "0x80ff80", "CLR5"));
        arr_value.put(2131624406, PrefOne.getPrefOne(34, "0xf0a090", "CLR6"));
        arr_value.put(2131624410, PrefOne.getPrefOne(34, "0xd0d0d0", "CLR7"));
        arr_value.put(2131624414, PrefOne.getPrefOne(34, "0x00e0c7", "CLR8"));
        arr_value.put(2131624418, PrefOne.getPrefOne(34, "0x00ff00", "CLR9"));
        arr_value.put(2131624422, PrefOne.getPrefOne(34, "0x00ffff", "CLRA"));
        arr_value.put(2131624426, PrefOne.getPrefOne(34, "0x808080", "CLRB"));
        arr_value.put(2131624430, PrefOne.getPrefOne(34, "0xff8080", "CLRC"));
        arr_value.put(2131624434, PrefOne.getPrefOne(34, "0x808080", "CLRD"));
        arr_value.put(2131624438, PrefOne.getPrefOne(34, "0xffc0e0", "CLRE"));
        arr_value.put(2131624442, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRF"));
        arr_value.put(2131624446, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRU"));
        arr_value.put(2131624450, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRI"));
        arr_value.put(2131624454, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRO"));
        arr_value.put(2131624458, PrefOne.getPrefOne(34, "0xf0ffd0", "CLRP"));
        arr_value.put(2131624462, PrefOne.getPrefOne(34, "0xd0d0d0", "CLRS"));
        arr_value.put(2131624466, PrefOne.getPrefOne(34, "0x000000", "CLRG"));
        arr_value.put(2131624470, PrefOne.getPrefOne(34, "0x0099cc", "CLRH"));

        arr_value.put(2131624383, PrefOne.getPrefOne(66, "0x000000", "CLR0"));
        arr_value.put(2131624387, PrefOne.getPrefOne(66, "0xf7f7f7", "CLR1"));
        arr_value.put(2131624391, PrefOne.getPrefOne(66, "0x008020", "CLR2"));
        arr_value.put(2131624395, PrefOne.getPrefOne(66, "0x0000a0", "CLR3"));
        arr_value.put(2131624399, PrefOne.getPrefOne(66, "0x70a000", "CLR4"));
        arr_value.put(2131624403, PrefOne.getPrefOne(66, "0x008080", "CLR5"));
        arr_value.put(2131624407, PrefOne.getPrefOne(66, "0x40b0ff", "CLR6"));
        arr_value.put(2131624411, PrefOne.getPrefOne(66, "0x503050", "CLR7"));
        arr_value.put(2131624415, PrefOne.getPrefOne(66, "0xb050b0", "CLR8"));
        arr_value.put(2131624419, PrefOne.getPrefOne(66, "0x00ff00", "CLR9"));
        arr_value.put(2131624423, PrefOne.getPrefOne(66, "0x00ffff", "CLRA"));
        arr_value.put(2131624427, PrefOne.getPrefOne(66, "0x808080", "CLRB"));
        arr_value.put(2131624431, PrefOne.getPrefOne(66, "0xff8080", "CLRC"));
        arr_value.put(2131624435, PrefOne.getPrefOne(66, "0xd0f0d0", "CLRD"));
        arr_value.put(2131624439, PrefOne.getPrefOne(66, "0xa070a0", "CLRE"));
        arr_value.put(2131624443, PrefOne.getPrefOne(66, "0xc04040", "CLRF"));
        arr_value.put(2131624447, PrefOne.getPrefOne(66, "0xc04040", "CLRU"));
        arr_value.put(2131624451, PrefOne.getPrefOne(66, "0xc04040", "CLRI"));
        arr_value.put(2131624455, PrefOne.getPrefOne(66, "0xc04040", "CLRO"));
        arr_value.put(2131624459, PrefOne.getPrefOne(66, "0x000080", "CLRP"));
        arr_value.put(2131624463, PrefOne.getPrefOne(66, "0x202020", "CLRS"));
        arr_value.put(2131624467, PrefOne.getPrefOne(66, "0x000000", "CLRG"));
        arr_value.put(2131624471, PrefOne.getPrefOne(66, "0x0099cc", "CLRH"));

        arr_value.put(2131624384, PrefOne.getPrefOne(130, "0xf0fff0", "CLR0"));
        arr_value.put(2131624388, PrefOne.getPrefOne(130, "0x000000", "CLR1"));
        arr_value.put(2131624392, PrefOne.getPrefOne(130, "0xe090ff", "CLR2"));
        arr_value.put(2131624396, PrefOne.getPrefOne(130, "0x40d0ff", "CLR3"));
        arr_value.put(2131624400, PrefOne.getPrefOne(130, "0xe0e080", "CLR4"));
        arr_value.put(2131624404, PrefOne.getPrefOne(130, "0x80ff80", "CLR5"));
        arr_value.put(2131624408, PrefOne.getPrefOne(130, "0xf0a090", "CLR6"));
        arr_value.put(2131624412, PrefOne.getPrefOne(130, "0xd0d0d0", "CLR7"));
        arr_value.put(2131624416, PrefOne.getPrefOne(130, "0xb0ffb0", "CLR8"));
        arr_value.put(2131624420, PrefOne.getPrefOne(130, "0x00ff00", "CLR9"));
        arr_value.put(2131624424, PrefOne.getPrefOne(130, "0x00ffff", "CLRA"));
        arr_value.put(2131624428, PrefOne.getPrefOne(130, "0x808080", "CLRB"));
        arr_value.put(2131624432, PrefOne.getPrefOne(130, "0xff8080", "CLRC"));
        arr_value.put(2131624436, PrefOne.getPrefOne(130, "0x808080", "CLRD"));
        arr_value.put(2131624440, PrefOne.getPrefOne(130, "0xffc0e0", "CLRE"));
        arr_value.put(2131624444, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRF"));
        arr_value.put(2131624448, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRU"));
        arr_value.put(2131624452, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRI"));
        arr_value.put(2131624456, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRO"));
        arr_value.put(2131624460, PrefOne.getPrefOne(130, "0xf0ff80", "CLRP"));
        arr_value.put(2131624464, PrefOne.getPrefOne(130, "0xd0d0d0", "CLRS"));
        arr_value.put(2131624468, PrefOne.getPrefOne(130, "0x000000", "CLRG"));
        arr_value.put(2131624472, PrefOne.getPrefOne(130, "0x0099cc", "CLRH"));



        // STL_ style words. read_all copies them into styles when isSimple() is nonzero, and
        // makeRestoreStyle overwrites most of them for "#Simple Text". STL_TITLE and both
        // STL_FLETTER entries differ for device code 0.
        if (AlApp.isDevice0() == 0) {
            arr_value.put(2131624675, PrefOne.getPrefOne(4100, 1411925698150402L, "STL_TITLE"));
            arr_value.put(2131624667, PrefOne.getPrefOne(4100, 1126040374083584L, "STL_FLETTER"));
            arr_value.put(2131624668, PrefOne.getPrefOne(4100, 140458852352L, "STL_FLETTER1"));
        } else {
            arr_value.put(2131624675, PrefOne.getPrefOne(4100, 286025766141954L, "STL_TITLE"));
            arr_value.put(2131624667, PrefOne.getPrefOne(4100, 140391743488L, "STL_FLETTER"));
            arr_value.put(2131624668, PrefOne.getPrefOne(4100, 140391743488L, "STL_FLETTER1"));
        }
        arr_value.put(2131624674, PrefOne.getPrefOne(4100, 286042685964288L, "STL_SUBTITLE"));
        arr_value.put(2131624660, PrefOne.getPrefOne(4100, 282464430850050L, "STL_ANNOTATION"));

        arr_value.put(2131624666, PrefOne.getPrefOne(4100, 564008127037440L, "STL_EPIGRAPH"));
        arr_value.put(2131624661, PrefOne.getPrefOne(4100, 564076846514176L, "STL_AUTHOR"));
        arr_value.put(2131624663, PrefOne.getPrefOne(4100, 1185420410880L, "STL_CITE"));
        arr_value.put(2131624673, PrefOne.getPrefOne(4100, 1380600250368L, "STL_PRE"));
        arr_value.put(2131624672, PrefOne.getPrefOne(4100, 2203319271426L, "STL_POEM"));
        arr_value.put(2131624671, PrefOne.getPrefOne(4100, 20186136576L, "STL_NOTES"));

        arr_value.put(2131624669, PrefOne.getPrefOne(4100, 343597383692L, "STL_ITALIC"));
        arr_value.put(2131624662, PrefOne.getPrefOne(4100, 274877906956L, "STL_BOLD"));
        arr_value.put(2131624670, PrefOne.getPrefOne(4100, 412316860428L, "STL_ITALICBOLD"));

        arr_value.put(2131624664, PrefOne.getPrefOne(4100, 1374423089208L, "STL_CODE"));
        arr_value.put(2131624665, PrefOne.getPrefOne(4100, 1236950581292L, "STL_CSTYLE"));


        // Defaults for ids 2131624034 to 2131624041 depend on the device code and the action-bar
        // mode from APIWrap. For device code 0 they also depend on whether AlApp.main_diagonal
        // exceeds 7; the smaller screens get 0 for the last two ids.
        if ((AlApp.isDevice0() != 0) && (APIWrap.getActionBarMode())) {
            arr_value.put(2131624034, PrefOne.getPrefOne(3, 6));
            arr_value.put(2131624035, PrefOne.getPrefOne(3, 3));
            arr_value.put(2131624036, PrefOne.getPrefOne(3, 15));
            arr_value.put(2131624037, PrefOne.getPrefOne(3, 14));
            arr_value.put(2131624038, PrefOne.getPrefOne(3, 4));
            arr_value.put(2131624039, PrefOne.getPrefOne(3, 61));
            arr_value.put(2131624040, PrefOne.getPrefOne(3, 60));
            arr_value.put(2131624041, PrefOne.getPrefOne(3, 0));
        } else {

            if (AlApp.isDevice0() != 0) {
                arr_value.put(2131624034, PrefOne.getPrefOne(3, 1));
                arr_value.put(2131624035, PrefOne.getPrefOne(3, 6));
                arr_value.put(2131624036, PrefOne.getPrefOne(3, 15));
                arr_value.put(2131624037, PrefOne.getPrefOne(3, 14));
                arr_value.put(2131624038, PrefOne.getPrefOne(3, 4));
                arr_value.put(2131624039, PrefOne.getPrefOne(3, 61));
                arr_value.put(2131624040, PrefOne.getPrefOne(3, 3));
                arr_value.put(2131624041, PrefOne.getPrefOne(3, 7));
            } else if (APIWrap.getActionBarMode()) {
                arr_value.put(2131624034, PrefOne.getPrefOne(3, 54));
                arr_value.put(2131624035, PrefOne.getPrefOne(3, 6));
                arr_value.put(2131624036, PrefOne.getPrefOne(3, 15));
                arr_value.put(2131624037, PrefOne.getPrefOne(3, 14));
                arr_value.put(2131624038, PrefOne.getPrefOne(3, 4));
                arr_value.put(2131624039, PrefOne.getPrefOne(3, 61));

                if (AlApp.main_diagonal > 7) {
                    arr_value.put(2131624040, PrefOne.getPrefOne(3, 60));
                    arr_value.put(2131624041, PrefOne.getPrefOne(3, 3));
                } else {
                    arr_value.put(2131624040, PrefOne.getPrefOne(3, 0));
                    arr_value.put(2131624041, PrefOne.getPrefOne(3, 0));
                }
            } else {
                arr_value.put(2131624034, PrefOne.getPrefOne(3, 1));
                arr_value.put(2131624035, PrefOne.getPrefOne(3, 5));
                arr_value.put(2131624036, PrefOne.getPrefOne(3, 15));
                arr_value.put(2131624037, PrefOne.getPrefOne(3, 14));
                arr_value.put(2131624038, PrefOne.getPrefOne(3, 4));
                arr_value.put(2131624039, PrefOne.getPrefOne(3, 61));

                if (AlApp.main_diagonal > 7) {
                    arr_value.put(2131624040, PrefOne.getPrefOne(3, 6));
                    arr_value.put(2131624041, PrefOne.getPrefOne(3, 54));
                } else {
                    arr_value.put(2131624040, PrefOne.getPrefOne(3, 0));
                    arr_value.put(2131624041, PrefOne.getPrefOne(3, 0));
                }
            }
        }

        arr_value.put(2131624042, PrefOne.getPrefOne(3, 0));

        // Device codes 3 and 8 get their own defaults for ids 2131624687 to 2131624694.
        if (AlApp.isDevice0() != 3 && AlApp.isDevice0() != 8) {
            arr_value.put(2131624687, PrefOne.getPrefOne(3, 19));
            arr_value.put(2131624688, PrefOne.getPrefOne(3, 19));
            arr_value.put(2131624689, PrefOne.getPrefOne(3, 19));
            arr_value.put(2131624690, PrefOne.getPrefOne(3, 7));
            arr_value.put(2131624691, PrefOne.getPrefOne(3, 7));
            arr_value.put(2131624692, PrefOne.getPrefOne(3, 7));
            arr_value.put(2131624693, PrefOne.getPrefOne(3, 17));
            arr_value.put(2131624694, PrefOne.getPrefOne(3, 17));
        } else {
            arr_value.put(2131624687, PrefOne.getPrefOne(3, 19));
            arr_value.put(2131624688, PrefOne.getPrefOne(3, 71));
            arr_value.put(2131624689, PrefOne.getPrefOne(3, 17));
            arr_value.put(2131624690, PrefOne.getPrefOne(3, 19));
            arr_value.put(2131624691, PrefOne.getPrefOne(3, 23));
            arr_value.put(2131624692, PrefOne.getPrefOne(3, 17));
            arr_value.put(2131624693, PrefOne.getPrefOne(3, 19));
            arr_value.put(2131624694, PrefOne.getPrefOne(3, 23));
        }

        arr_value.put(2131624695, PrefOne.getPrefOne(3, 17));
        arr_value.put(2131624678, PrefOne.getPrefOne(3, 28));
        arr_value.put(2131624679, PrefOne.getPrefOne(3, 71));
        arr_value.put(2131624680, PrefOne.getPrefOne(3, 14));
        arr_value.put(2131624681, PrefOne.getPrefOne(3, 7));
        arr_value.put(2131624682, PrefOne.getPrefOne(3, 7));
        arr_value.put(2131624683, PrefOne.getPrefOne(3, 7));
        arr_value.put(2131624684, PrefOne.getPrefOne(3, 29));
        arr_value.put(2131624685, PrefOne.getPrefOne(3, 46));
        arr_value.put(2131624686, PrefOne.getPrefOne(3, 15));
        arr_value.put(2131624677, PrefOne.getPrefOne(3, 31));

        arr_value.put(2131624547, PrefOne.getPrefOne(3, 0));
        // This default depends on AlApp.is_touch: 71 when it is false, 92 when it is true.
        arr_value.put(2131624548, PrefOne.getPrefOne(3, !AlApp.is_touch ? 71 : 92));
        arr_value.put(2131624565, PrefOne.getPrefOne(3, 14));
        arr_value.put(2131624549, PrefOne.getPrefOne(3, 15));
        arr_value.put(2131624552, PrefOne.getPrefOne(3, 19));
        arr_value.put(2131624557, PrefOne.getPrefOne(3, 17));
        arr_value.put(2131624567, PrefOne.getPrefOne(3, 19));
        arr_value.put(2131624566, PrefOne.getPrefOne(3, 17));
        arr_value.put(2131624551, PrefOne.getPrefOne(3, 3));
        arr_value.put(2131624546, PrefOne.getPrefOne(3, 0));
        arr_value.put(2131624550, PrefOne.getPrefOne(3, 7));
        arr_value.put(2131624564, PrefOne.getPrefOne(3, 17));
        arr_value.put(2131624536, PrefOne.getPrefOne(3, 0));
        arr_value.put(2131624537, PrefOne.getPrefOne(3, 0));
        arr_value.put(2131624538, PrefOne.getPrefOne(3, 0));
        arr_value.put(2131624539, PrefOne.getPrefOne(3, 5));
        arr_value.put(2131624540, PrefOne.getPrefOne(3, 14));
        arr_value.put(2131624541, PrefOne.getPrefOne(3, 15));
        arr_value.put(2131624542, PrefOne.getPrefOne(3, 20));
        arr_value.put(2131624543, PrefOne.getPrefOne(3, 21));
        arr_value.put(2131624544, PrefOne.getPrefOne(3, 0));
        arr_value.put(2131624545, PrefOne.getPrefOne(3, 0));
        arr_value.put(2131624563, PrefOne.getPrefOne(3, 16));
        arr_value.put(2131624562, PrefOne.getPrefOne(3, 18));
        arr_value.put(2131624561, PrefOne.getPrefOne(3, 19));
        arr_value.put(2131624560, PrefOne.getPrefOne(3, 17));
        arr_value.put(2131624559, PrefOne.getPrefOne(3, 34));
        arr_value.put(2131624558, PrefOne.getPrefOne(3, (AlApp.isDevice0() != 0 ? 35 : 34)));
        arr_value.put(2131624556, PrefOne.getPrefOne(3, 54));
        arr_value.put(2131624555, PrefOne.getPrefOne(3, 5));
        arr_value.put(2131624554, PrefOne.getPrefOne(3, 27));
        arr_value.put(2131624553, PrefOne.getPrefOne(3, 26));

        if (AlApp.isDevice0() != 3 && AlApp.isDevice0() != 8) {
            arr_value.put(2131624590, PrefOne.getPrefOne(3, "7"));
            arr_value.put(2131624591, PrefOne.getPrefOne(3, "7"));
        } else {
            arr_value.put(2131624590, PrefOne.getPrefOne(3, "0"));
            arr_value.put(2131624591, PrefOne.getPrefOne(3, "3"));
        }

        arr_value.put(2131624592, PrefOne.getPrefOne(3, "70"));


        // The default Paint flags on this platform are copied into the selection word: dither to
        // 0x40, subpixel text to 0x80, linear text to 0x100, device kerning to 0x200, and from API
        // 14 anti-alias to 0x2000. The fixed part 0x205004 has 0x1000 set and 0x0800 clear. Unless
        // a stored value differs, read_all therefore sets APIWrap.isHardware0 on API 11 and above
        // and leaves styleSumm false.
        int flushFlags = (new Paint()).getFlags();
        int selection_settings = 0;

        if ((flushFlags & Paint.DITHER_FLAG) != 0)
            selection_settings |= 0x40;
        if ((flushFlags & Paint.SUBPIXEL_TEXT_FLAG) != 0)
            selection_settings |= 0x80;
        if ((flushFlags & Paint.LINEAR_TEXT_FLAG) != 0)
            selection_settings |= 0x100;
        if ((flushFlags & Paint.DEV_KERN_TEXT_FLAG) != 0)
            selection_settings |= 0x200;
        if (AlApp.IS_API >= 14) {
            if ((flushFlags & Paint.ANTI_ALIAS_FLAG) != 0)
                selection_settings |= 0x2000;
        }

        arr_value.put(2131624594, PrefOne.getPrefOne(2, selection_settings | 0x205004));

        // This word feeds isSimple (bits 24 to 25), font_height_asc (bits 16 to 17) and taps_modes
        // (bits 12 to 15). 67207168 is 0x4018000, and adding 23 (0x17) when the boolean resource
        // is set touches only the low bits. The default therefore gives isSimple 0,
        // font_height_asc true and taps_modes 8.
        arr_value.put(2131624588, PrefOne.getPrefOne(2, 67207168 + (AlApp.main_resource.getBoolean(2131034119) ? 23 : 0)));
        // Bits 9 to 10 of this sum become the cover level. 12288 (0x3000) and 2048 leave them
        // clear, while 1024 (0x400) sets bit 10. On API 14 and above, or with a nonzero device
        // code, usesCover therefore starts at 2 before the heap caps; otherwise it starts at 0.
        arr_value.put(2131624589, PrefOne.getPrefOne(2,
                (AlApp.main_resource.getBoolean(2131034117) ? 8 : 0) + (AlApp.main_resource.getBoolean(2131034118) ? 16 : 0) + 64 +
                        (AlApp.IS_API >= 14 ? 2048 : 0) + 12288 + (AlApp.IS_API >= 14 || AlApp.isDevice0() != 0 ? 1024 : 0)));
        arr_value.put(2131624676, PrefOne.getPrefOne(1, ""));

        arr_value.put(2131624593, PrefOne.getPrefOne(2, 25700));

        arr_value.put(2131624595, PrefOne.getPrefOne(4, 2024106409067227946L));

        arr_value.put(2131624696, PrefOne.getPrefOne(4, 137438953472L));
    }

    /**
     * Writes every entry to the default SharedPreferences under the resource string of its id,
     * then commits synchronously. Nothing happens while needWrite is false, and this method leaves
     * needWrite as it is.
     */
    static public void write_all() {
        if (!needWrite) return;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AlApp.main_context);
        Resources res = AlApp.main_resource;

        SharedPreferences.Editor ed = settings.edit();
        PrefOne p;
        int k;

        for (Map.Entry<Integer, PrefOne> entry : arr_value.entrySet()) {
            k = entry.getKey();
            p = entry.getValue();

            // Type 3 is saved as a decimal string and type 2 as an int; read_all reads each back
            // the same way.
            switch (p.getType()) {
                case 0:
                    ed.putBoolean(res.getString(k), p.getBool());
                    break;
                case 1:
                    ed.putString(res.getString(k), p.getString());
                    break;
                case 3:
                    ed.putString(res.getString(k), Integer.toString(p.getInt()));
                    break;
                case 2:
                    ed.putInt(res.getString(k), p.getInt());
                    break;
                case 4:
                    ed.putLong(res.getString(k), p.getLong());
                    break;
                default:
                    break;
            }
        }
        ed.commit();
    }

    /**
     * Loads every entry from the default SharedPreferences, using the in-memory value as the
     * default for absent keys, then repairs paths and refreshes the derived static state. The
     * cached getters (getMainFlag, getScreenFlag, getTapMode, getAnimator, getStyle, isCoverShow)
     * return stored values only after it has run.
     */
    static public void read_all() {
        if (!needRead)
            return;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AlApp.main_context);
        Resources res = AlApp.main_resource;

        PrefOne p;
        int k;

        for (Map.Entry<Integer, PrefOne> entry : arr_value.entrySet()) {
            k = entry.getKey();
            p = entry.getValue();

            switch (p.getType()) {
                case 0:
                    p.setBool(settings.getBoolean(res.getString(k), p.getBool()));
                    break;
                case 1:
                    p.setString(settings.getString(res.getString(k), p.getString()));
                    break;
                case 3:
                    String ww = Integer.toString(p.getInt());
                    // A type-3 value is stored as text; a string that is not a decimal int makes
                    // parseInt throw out of read_all.
                    p.setInt(Integer.parseInt(settings.getString(res.getString(k), ww)));
                    break;
                case 2:
                    p.setInt(settings.getInt(res.getString(k), p.getInt()));
                    break;
                case 4:
                    p.setLong(settings.getLong(res.getString(k), p.getLong()));
                    break;
                default:
                    break;
            }
        }

        // A zero long in 2131624579 is given a value once. "35" is followed by 13 digits, each the
        // length of a Build field modulo 10; the result is read as a long, shifted left by 3 and
        // XORed with the current time in milliseconds. Even 359999999999999 shifted by 3 fits in a
        // long.
        if (getLong(2131624579) == 0) {
            String s = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                    + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
                    + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
                    + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
                    + Build.USER.length() % 10;
            setLong(2131624579, System.currentTimeMillis() ^ (Long.parseLong(s) << 3));
        }

        // Hyphenation is reinitialised from the int preference 2131624653 on every read.
        AlHyph.reinit_hyph(PrefManager.getInt(2131624653));

        // корректировка путей
        String tmp = PrefManager.getString(2131624572);
        // Null or empty becomes AlApp.ExtStorage plus '/'. After trimming, a trailing separator
        // and a leading '/' are ensured, so "sdcard" becomes "/sdcard/"; every path helper relies
        // on that trailing slash.
        if (tmp == null || tmp.length() <= 0)
            tmp = AlApp.ExtStorage + "/";
        tmp = tmp.trim();
        // Either '/' or '\\' counts as a trailing separator.
        if (tmp.charAt(tmp.length() - 1) != '/' && tmp.charAt(tmp.length() - 1) != '\\')
            tmp += "/";
        if (tmp.charAt(0) != '/')
            tmp = "/" + tmp;
        PrefManager.setString(2131624572, tmp);

        // Same repair for the scan path.
        tmp = PrefManager.getString(2131624573);
        if (tmp == null || tmp.length() <= 0)
            tmp = AlApp.ExtStorage + "/";
        tmp = tmp.trim();
        if (tmp.charAt(tmp.length() - 1) != '/' && tmp.charAt(tmp.length() - 1) != '\\')
            tmp += "/";
        if (tmp.charAt(0) != '/')
            tmp = "/" + tmp;
        PrefManager.setString(2131624573, tmp);

        // mkdir creates one level only, so OReader comes before its tmp, sync, backup and editors
        // folders, and sync before sync/cites. mkdir reports a failure only through its return
        // value, which is ignored here; exceptions are only printed.
        try {
            File dirfile = new File(PrefManager.getString(2131624572) + "OReader");
            dirfile.mkdir();
            dirfile = new File(PrefManager.getString(2131624572) + "Download/");
            dirfile.mkdir();
            dirfile = new File(PrefManager.getString(2131624572) + "OReader/tmp/");
            dirfile.mkdir();
            dirfile = new File(PrefManager.getString(2131624572) + "OReader/sync/");
            dirfile.mkdir();
            dirfile = new File(PrefManager.getString(2131624572) + "OReader/sync/cites/");
            dirfile.mkdir();
            dirfile = new File(PrefManager.getString(2131624572) + "OReader/backup/");
            dirfile.mkdir();
            dirfile = new File(PrefManager.getString(2131624572) + "OReader/editors/");
            dirfile.mkdir();
            dirfile = new File(PrefManager.getString(2131624573));
            dirfile.mkdir();

        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // A stored value of 0 becomes 1. Any value below 2 then becomes 2 and runs
        // copyAllTextures, so the copy happens only while the stored value is below 2.
        if (getInt(2131624584) == 0)
            setInt(2131624584, 1);
        if (getInt(2131624584) < 2) {
            setInt(2131624584, 2);

            copyAllTextures();
        }


        // Cached from the boolean preference before the derived flags below are computed.
        eink = PrefManager.getBool(2131624575);

        // Keeps bits 9 to 10 of preference 2131624589 as a level from 0 to 3.
        usesCover = 3 & (getInt(2131624589) >> 9);

        if (!PrefManager.isNeedWhiteTheme()) {
            // When the white theme is not needed, AlApp.heapSize caps the level: 16 or less gives
            // 0, 24 or less gives at most 1, and below 32 gives at most 2. A heap of 20 turns
            // level 3 into 1.
            if (AlApp.heapSize <= 16)
                usesCover = 0;
            if (AlApp.heapSize <= 24 && usesCover > 1)
                usesCover = 1;
            if (AlApp.heapSize < 32 && usesCover > 2)
                usesCover = 2;
        }

        main_flag = getInt(2131624570);
        screen_flag = getInt(2131624656);

        // When bits 4 to 7 equal 4, they are replaced by 8 on API 14 and above, or by 9 below it,
        // and the result is saved. The default 66113 is 0x10241, whose bits 4 to 7 are 4, so on
        // API 14 and above it becomes 0x10281.
        animator = getInt(2131624649);
        if ((animator & 0xf0) == 0x40) {
            animator &= ~0xf0;
            animator |= AlApp.IS_API >= 14 ? 0x80 : 0x90;
            setInt(2131624649, animator);
        }

        // With isSimple() 0 the styles come from the fixed table below and the STL_ preferences
        // are ignored; otherwise each style is copied from its STL_ long preference.
        if (isSimple() == 0) {

            if (AlApp.isDevice0() == 0) {
                styles[STYLE_TITLE] = 1411788234031106L;
                styles[STYLE_FLETTER0] = 1125903136456704L;
            } else {
                styles[STYLE_TITLE] = 285888327188482L;
                styles[STYLE_FLETTER0] = 3221225472L;
            }

            styles[STYLE_STITLE] = 285905238622208L;
            styles[STYLE_ANNOTATION] = 281502089740290L;
            styles[STYLE_EPIGRAPH] = 562977334886400L;
            styles[STYLE_AUTHOR] = 562977066450944L;
            styles[STYLE_CITE] = 17180917760L;
            styles[STYLE_PRE] = 6177161216L;
            styles[STYLE_POEM] = 2203319271426L;
            styles[STYLE_BOLD] = 60;
            styles[STYLE_ITALIC] = 60;
            styles[STYLE_BOLDITALIC] = 60;
            styles[STYLE_FOOTNOTES] = 20186136576L;
            styles[STYLE_CODE] = 56;
            styles[STYLE_CSTYLE] = 60;
            styles[STYLE_FLETTER1] = 3221225472L;
        } else {

            styles[STYLE_TITLE] = getLong(2131624675);
            styles[STYLE_STITLE] = getLong(2131624674);
            styles[STYLE_ANNOTATION] = getLong(2131624660);
            styles[STYLE_EPIGRAPH] = getLong(2131624666);
            styles[STYLE_AUTHOR] = getLong(2131624661);
            styles[STYLE_CITE] = getLong(2131624663);
            styles[STYLE_PRE] = getLong(2131624673);
            styles[STYLE_POEM] = getLong(2131624672);
            styles[STYLE_BOLD] = getLong(2131624662);
            styles[STYLE_ITALIC] = getLong(2131624669);
            styles[STYLE_BOLDITALIC] = getLong(2131624670);
            styles[STYLE_FLETTER0] = getLong(2131624667);
            styles[STYLE_FOOTNOTES] = getLong(2131624671);
            styles[STYLE_CODE] = getLong(2131624664);
            styles[STYLE_CSTYLE] = getLong(2131624665);
            styles[STYLE_FLETTER1] = getLong(2131624668);
        }

        // styleSumm follows bit 0x0800 of preference 2131624594, and APIWrap.isHardware0 follows
        // bit 0x1000 of it on API 11 and above.
        styleSumm = (getInt(2131624594) & 0x0800) != 0;

        // Shift binds tighter than &, so this is 3 & (value >> 16): true when bit 16 or 17 is set.
        font_height_asc = (3 & getInt(2131624588) >> 16) != 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;

        APIWrap.isHardware0 = AlApp.IS_API >= 11 && (getInt(2131624594) & 0x1000) != 0;


        // taps_modes keeps bits 12 to 15, which getTapMode splits into two 2-bit modes.
        int l = getInt(2131624588) >> 12;
        taps_modes = (l & 0x0F);
    }

    /**
     * Copies the bundled textures only when the white theme is not needed and the device code is
     * 0. The first exception stops the copies that remain.
     */
    private static void copyAllTextures() {
        if (PrefManager.isNeedWhiteTheme())
            return;

        if (AlApp.isDevice0() != 0)
            return;

        try {
            copyOneTextures("Granite_Light");
            copyOneTextures("Leather_Dark");
            copyOneTextures("Leather2_Dark");
            copyOneTextures("Marble_Light");
            copyOneTextures("OldPaper_Light");
            copyOneTextures("Paper_Dark");
            copyOneTextures("Pargeting_Light");
            copyOneTextures("Sand_Light");
            copyOneTextures("Wood");
            copyOneTextures("Wood_Dark");
            copyOneTextures("Wood_Light");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates base + "OReader/<name>.skin" as a single folder level; the base must already end in
     * '/', which read_all ensures.
     */
    private static void copyOneTextures(String path) {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        sb.append(getString(2131624572)).append("OReader").append('/').append(path).append(".skin");
        File t = new File(sb.toString());
        t.mkdir();

        // The copy into that folder is delegated to the app instance with the target path, the
        // texture name, the file name mozaic.png and false.
        AlApp.getOurInstance().copyFromAsert2Card(sb.toString(), path, "mozaic.png", false);
    }
}
