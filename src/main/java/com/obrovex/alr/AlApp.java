package com.obrovex.alr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obrovex.enjine.AlFileList;
import com.obrovex.formats.AlBook;
import com.obrovex.formats.AlBookScan;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlContent;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlLink;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.SonyBookSelector;
import com.vallezo.android.sdk.device.DeviceInfo;
import com.vallezo.android.sdk.device.EpdController;
import com.vallezo.android.sdk.device.IDeviceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Static fields are shared by every caller in the process. ourInstance is set in the constructor,
 * so static helpers that need a Context, such as isNetworkAvailable and setWakeLock, work once the
 * platform has created the application object.
 */
public class AlApp extends Application {

    /**
     * Device codes kept in device and returned by isDevice0. The constructor leaves DEVICE_ALL
     * when no check matches. Any non-zero code sets isNeedWhite and widens covers in
     * getCoverWidthForNet and getCoverWidthFull. The switch in setBookPosition uses codes 1, 6, 3
     * and 8 to choose where reading progress is also reported.
     */
    public static final int  DEVICE_ALL 	   = 0;
    public static final int  DEVICE_SONY_PRST1 = 1;
    public static final int  DEVICE_NOOK_TOUNCH= 2;
    public static final int  DEVICE_ONYX2      = 3;
    public static final int  DEVICE_TEXET138   = 4;
    public static final int  DEVICE_TOLINO     = 5;
    public static final int  DEVICE_TEXET176   = 6;
    public static final int  DEVICE_ONYX4      = 8;
    public static final int  DEVICE_TEST	   = 999;

    public static final boolean  DEBUG_DRAW	   = false;

    /**
     * Values for NOOK120. The constructor moves it off NOOK_OLD only when the device-code-2 branch
     * sees one of its three listed model strings.
     */
    public static final int NOOK_OLD	= 0;
    public static final int NOOK_NEW	= 1;
    public static final int NOOK_GL	    = 2;

    /**
     * Values of SCREEN_MODE. Entering or leaving SCREEN_MODE_AS acquires or releases the wake lock
     * in setScreenMode. SCREEN_MODE_SELECT makes getWorkText and getSourceText take their range
     * from fMark0 instead of the visible page.
     */
    public static final int SCREEN_MODE_TEXT	= 0;
    public static final int SCREEN_MODE_DICT	= 1;
    public static final int SCREEN_MODE_SELECT	= 2;
    public static final int SCREEN_MODE_AS      = 3;
    public static final int SCREEN_MODE_TTS     = 4;

    public static int NOOK120 = NOOK_OLD;
    public static int vm_heap = 0;

    public static int in_fullscreen = -1;

    /**
     * Written only by the constructor and read through isDevice0. The cover sizes and the progress
     * switch in setBookPosition compare its value against the DEVICE_ constants.
     */
    private static int device = 0;
    public  static int isDevice0() {return device;}

    /**
     * Defaults to true. The constructor clears it for device code 4. On e-ink devices found
     * through the SDK it is set from the reported touch type, and it stays true if that query
     * throws.
     */
    public  static boolean is_touch = true;
    public  static boolean is_backlight = false;

    /**
     * Set by the constructor to the application object. Static code such as isNetworkAvailable,
     * setWakeLock and copyFromAsert2Card reaches the Context through it.
     */
    public static AlApp ourInstance = null;

    /**
     * Raised by addMarker when a caller asks for saving and never lowered there. Only a successful
     * close of the marker file in setBookPosition(1) clears it, so unsaved marker changes survive
     * several addMarker calls.
     */
    public  static boolean need_save_marker = false;

    public static int getScreenMode() {return SCREEN_MODE;}
    /**
     * Changed only through setScreenMode, which also handles the wake lock and display side
     * effects of the change.
     */
    private static int SCREEN_MODE = SCREEN_MODE_TEXT;

    public static boolean lock_touch = false;
    public static boolean isNeedWhite = false;

    /**
     * Set to 0, 1 or 2 in onCreate from density and diagonal; it stays 0 when none of the three
     * rules matches.
     */
    public static int main_fine = 0;
    public static long deviceID = 0;
    /**
     * Screen diagonal in inches, computed in onCreate from the pixel sizes divided by densityDpi.
     */
    public static double main_diagonal = 0;

    /**
     * The main_ objects below are created in onCreate and shared process-wide. main_favor is built
     * lazily by getMainFavor, and onCreate leaves main_library null.
     */
    public static Context main_context = null;
    public static Resources main_resource = null;
    public static DisplayMetrics main_metrics = null;
    public static WorkDB main_DB = null;
    public static AlBook main_book = null;
    public static CatalogDB main_library = null;
    public static calcVisual main_calc = null;
    /**
     * Shared link and selection holder. compareEditText reads and rewrites its lnk and textEdit
     * fields, saveEditFile hands it to save2Edit, and share4Text fills it through getWorkText.
     */
    public static final AlLinkPressed linkPressed = new AlLinkPressed();
    /**
     * Reset before each read in readSyncFile and readSyncNet, then filled by scanFile or scanNet
     * from the local file or the HTTP reply.
     */
    public static syncPosStruct main_sync0 = null;
    /**
     * Device language, captured on the first application-level call of verifyAndSetLocale before
     * any preferred language is applied. It is refreshed after the application locale is replaced.
     */
    public static String main_lang = null;

    /**
     * Maximum heap in megabytes, set in onCreate by shifting Runtime.maxMemory() right by 20 bits.
     */
    public static int heapSize = 0;

    /**
     * Set by registerActivity and cleared by unregisterActivity. Several methods check it for
     * null, while getTotalPage, getCurrentPage and setTuneCheckArray call it directly.
     */
    public static AlReader3Activity main_activity = null;
    public static FavorDB main_favor = null;
    public static AlApp getOurInstance() {
        return ourInstance;
    }

    /**
     * Counts the position changes seen by setBookPosition(0) since the last database save. Once it
     * passes 20, the next setBookPosition call saves to main_DB and resets it.
     */
    protected static int positionChanges = 0;

    /**
     * Created on first use by scanFile or scanDIR and then reused.
     */
    protected static AlBookScan bookScan = null;

    public static final ArrayList<AlFileList> zipList = new ArrayList<>();

    /**
     * Current selection range, -1/-1 when nothing is selected. In SCREEN_MODE_SELECT it supplies
     * the range for getWorkText and getSourceText.
     */
    public static final AlMarker fMark0 = new AlMarker(-1, -1);
    public static final ArrayList<AlMarker> fMark01 = new ArrayList<>();
    /**
     * Markers of the open book. addMarker deactivates overlapped entries instead of removing them,
     * so readers must skip items whose active flag is false, as the marker-file writer does.
     */
    public static final ArrayList<AlMarker> fMark02 = new ArrayList<>();

    public static final String ExtStorage = Environment.getExternalStorageDirectory().getPath();

    private static final String PATH_ROOT = "/";
    /**
     * Relative directory names appended to the DIR_ROOT preference. myDIRTmp is swept by
     * clearTmpFiles, myDIRSync0 holds one position file per book, and myDIRCite holds one cite.txt
     * per user.
     */
    public static final String myDIR = "OReader";
    public static final String myDIRBackup = "OReader/backup/";
    public static final String myDIRCite = "OReader/sync/cites/";
    public static final String myDIREdit = "OReader/editors/";
    public static final String myDIRSync0 = "OReader/sync/";
    public static final String myDIRTmp = "OReader/tmp/";
    public static final String myDIRDownload = "Download/";

    /**
     * Result text of the last scanDIR call, copied from bookScan.getResultStr().
     */
    public static String TaskResult;

    /**
     * Platform API level, compared against 10 and 14 by the locale, favourites and device-code
     * logic.
     */
    public static final int IS_API = Build.VERSION.SDK_INT;

    /**
     * Counter adjusted by incUseRegal and decUseRegal; decUseRegal never takes it below 0.
     */
    private static int mayUseRegal = 1;

    /**
     * Held only while the screen mode is SCREEN_MODE_AS. It is null whenever no lock is held,
     * which setWakeLock uses to avoid acquiring twice.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Runs before onCreate, so it uses only Build fields and the device SDK, never the preferences
     * or resources that onCreate sets up.
     */
    public AlApp() {
        super();

        Log.e("AlApp", "constructor");
        ourInstance = this;

        device = DEVICE_ALL;

        try {
            // getBuildField returns an empty string when a field cannot be read, so the string
            // calls below see no null in that case.
            String manufactor = getBuildField( "MANUFACTURER" );
            String model      = getBuildField( "MODEL" );
            String dev        = getBuildField( "DEVICE" );

            // andr is false only when both the lower-cased manufacturer and the model prefix
            // match; that case becomes device code 1 below.
            boolean andr = !manufactor.toLowerCase().contentEquals("sony") || !model.startsWith("PRS-T");

            // Device code 2 needs both the manufacturer and the device strings to match.
            boolean nook = manufactor.toLowerCase().contentEquals("barnesandnoble") &&
                            dev.toLowerCase().contentEquals("zoom2");

            // Device code 4 needs the device and model pair here; the three other pairs below all
            // map to code 6.
            boolean texet = dev.toLowerCase().contentEquals("texet") && model.toLowerCase().contentEquals("rk29sdk");

            boolean tre1 = model.toLowerCase().contentEquals("trekstor")    && dev.toLowerCase().contentEquals("rk29sdk");
            boolean tre2 = model.toLowerCase().contentEquals("bk6024l")     && dev.toLowerCase().contentEquals("texet");
            boolean tre3 = model.toLowerCase().contentEquals("tb-176fl")    && dev.toLowerCase().contentEquals("tb-176fl");

            boolean trekstor = tre1 || tre2 || tre3;

            // Checks run in a fixed order and the first match wins, so a build that fits several
            // pairs gets the earliest code.
            if (nook) {
                device = DEVICE_NOOK_TOUNCH;

                // The model string chooses the NOOK120 level; any other model under this branch
                // keeps NOOK_OLD.
                if (model.contentEquals("BNRV500"))
                    NOOK120 = NOOK_GL;
                else if (model.contentEquals("BNRV350") || model.contentEquals("BNRV300"))
                    NOOK120 = NOOK_NEW;
            } else if (!andr) {
                device = DEVICE_SONY_PRST1;
            } else if (texet) {
                device = DEVICE_TEXET138;
                // Code 4 is treated as having no touch input.
                is_touch = false;
            } else if (trekstor) {
                device = DEVICE_TEXET176;
            }
        } catch(Exception e1) {
            // A failure part way through leaves device at DEVICE_ALL, which lets the SDK probe
            // below try.
            e1.printStackTrace();
        }

        // The SDK decides only when no Build pair matched, and only for screens it reports as
        // e-ink. Its exceptions are ignored and leave DEVICE_ALL.
        if (device == DEVICE_ALL) {
            try {
                if (DeviceInfo.currentDevice.isEInkScreen()) {
                    try {
                        // Touch is assumed unless the SDK reports TouchType.None; a failing query
                        // falls back to true.
                        is_touch = DeviceInfo.currentDevice.getTouchType(this) != IDeviceFactory.TouchType.None;
                    } catch (Exception e) {
                        is_touch = true;
                    }

                    try {
                        // Either kind of front light counts as a backlight; a failing query means
                        // none.
                        is_backlight = DeviceInfo.currentDevice.hasFrontLight(this) ||
                                DeviceInfo.currentDevice.hasNaturalLight(this);
                    } catch (Exception e) {
                        is_backlight = false;
                    }


                    // API levels below 14 get code 3 and later ones get code 8; setBookPosition
                    // treats both the same way.
                    device = (IS_API < 14) ? DEVICE_ONYX2 : DEVICE_ONYX4;
                }
            } catch (Exception e1) {
            }
        }

        // Any recognized device, whether found by the Build checks or by the SDK, sets
        // isNeedWhite.
        isNeedWhite = device != DEVICE_ALL;

        AlStack.clearStack();
    }

    /**
     * Forwards to the registered activity; with none registered the call has no effect.
     */
    public static void setHeaderMargins0(final int left, final int top, final int right, final int bottom) {
        if (main_activity != null)  {
            main_activity.setHeaderMargins(left, top, right, bottom);
        }
    }

    /**
     * Release errors are only logged. The field is nulled in every case, so a later setWakeLock
     * can create a fresh lock.
     */
    private	static void clearWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                Log.d("WAKELOCK","OFF");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        wakeLock = null;
    }

    /**
     * Lowers the counter by one but not below zero; at 0 it stays 0.
     */
    public static void decUseRegal() {
        if (mayUseRegal > 0)
            --mayUseRegal;

        Log.e("regal dec", Integer.toString(mayUseRegal));
    }

    /**
     * Built on the first call after onCreate has reset main_favor to null. API 14 and up use the
     * FavorDB(4) constructor, older levels the default one.
     */
    public static final FavorDB getMainFavor() {
        if (main_favor == null)
            main_favor = IS_API >= 14 ? new FavorDB(4) : new FavorDB();
        return main_favor;
    }

    /**
     * Toggles a marker range. Each active marker overlapping [start, stop] is deactivated, and the
     * new range is added only when none overlapped. Example with one active marker 10..20:
     * addMarker(15, 30) deactivates it, adds nothing, finds no active marker left and clears the
     * list. addMarker(40, 50) instead appends 40..50.
     */
    public static final void addMarker(final int start, final int stop, final boolean need_save) {
        if (!need_save_marker)
            need_save_marker = need_save;

        boolean have = true;
        // size is taken before the loop, so the scan covers only existing markers and the appended
        // one is never tested against itself.
        int size = fMark02.size();

        for (int i = 0; i < size; ++i) {
            AlMarker item = fMark02.get(i);
            if (!item.active)
                continue;

            // Overlap test with inclusive endpoints: start inside the marker, stop inside it, or
            // the new range strictly enclosing it. Example: marker 10..20 overlaps 20..25, because
            // start equals stopPos, but not 21..25.
            if (((start >= item.startPos) && (start <= item.stopPos)) ||
                    ((stop >= item.startPos) && (stop <= item.stopPos)) ||
                    ((start < item.startPos) && (stop > item.stopPos))) {

                item.active = false;
                have = false;
            }
        }

        if (have) {
            fMark02.add(new AlMarker(start, stop));
        } else {
            // Looks for any remaining active marker and stops at the first one. With none left,
            // the list is emptied so inactive entries do not pile up.
            int count = 0;
            for (int i = 0; i < size; ++i) {
                AlMarker item = fMark02.get(i);
                if (!item.active)
                    continue;

                ++count;
                break;
            }
            if (count == 0)
                clearMarkerList();
        }
    }

    public static final void clearMarkerList() {
        fMark02.clear();
    }

    /**
     * Current epoch milliseconds, right-aligned in 18 characters; a 13-digit value gets five
     * leading spaces.
     */
    @SuppressLint("DefaultLocale")
    public static final String shtampTime() {
        return String.format("%18d", System.currentTimeMillis());
    }

    /**
     * Reverses the escaping of prepareForEdit. Raw characters below space are dropped, including
     * the real CR and LF that prepareForEdit adds for display, so only escapes produce control
     * characters. Example: a, backslash, n, CR, LF, b becomes a, LF, b.
     */
    private String getTextFromEdit(String lnk) {
        StringBuilder r = new StringBuilder();
        char ch;
        for (int i = 0; i < lnk.length(); ++i) {
            if (lnk.charAt(i) < ' ') {
                continue;
            }

            // Escapes: n, r and t in either case give LF, CR and TAB, underscore gives the
            // no-break space U+00A0, and a doubled backslash gives one backslash.
            if (lnk.charAt(i) == '\\') {
                // A backslash that ends the text is dropped.
                if (++i >= lnk.length()) {
                    continue;
                }
                switch (lnk.charAt(i)) {
                    case 'n':
                    case 'N':
                        ch = '\n';
                        break;
                    case 'r':
                    case 'R':
                        ch = '\r';
                        break;
                    case 't':
                    case 'T':
                        ch = '\t';
                        break;
                    case '_':
                        ch = (char) 0x00a0;
                        break;
                    case '\\':
                        ch = '\\';
                        break;
                    // An unknown escape drops both the backslash and the following character; for
                    // example backslash-x yields nothing.
                    default:
                        continue;
                }
            }  else {
                ch = lnk.charAt(i);
            }
            r.append(ch);
        }
        return  r.toString();
    }

    /**
     * Normalizes the search string. '?' becomes char 8, characters AlSymbols classifies as letters
     * are lower-cased, digits are kept and punctuation becomes '.'. Each run of space separators
     * (Character.getType 12, SPACE_SEPARATOR) collapses to one ' ', and any other character is
     * dropped. Example: "Hello,  World?" gives "hello. world": the comma becomes '.', the second
     * space is skipped, and the trailing char 8 is trimmed.
     */
    private String getCorrectFindString(String find) {
        StringBuilder r = new StringBuilder();

        char ch;
        byte objType;

        r.setLength(0);
        for (int i = 0; i < find.length(); ++i) {
            ch = find.charAt(i);

            // Each '?' is kept as char 8 in the string later passed to findStr.
            if (ch == '?') {
                r.append((char)8);
            } else {
                if (AlSymbols.isLetter(ch)) {
                    ch = Character.toLowerCase(ch);
                } else if (AlSymbols.isDigit(ch)) {
                } else if (AlSymbols.isPunctuation(ch)) {
                    ch = '.';
                } else {
                    objType = (byte) Character.getType(ch);
                    if (objType != 12) {
                        continue;
                    }

                    // A space is written when the result is empty or does not already end in a
                    // space separator, so a leading run also becomes one space.
                    if (r.length() <= 0 || Character.getType(r.charAt(r.length() - 1)) != 12) {
                        ch = ' ';
                    } else {
                        continue;
                    }
                }

                r.append(ch);
            }
        }

        // Trailing char 8 values are trimmed, so "a?" ends up as "a", which the find methods then
        // reject as too short.
        while(r.length() > 0 && r.charAt(r.length() - 1) == 8) {
            r.deleteCharAt(r.length() - 1);
        }

        return  r.toString();
    }

    /**
     * Reads a public static Build field by name through reflection; any exception, such as a
     * missing field, gives an empty string.
     */
    public static final String getBuildField(String fieldName) {
        try {
            Field field = Build.class.getField(fieldName);
            return (String) field.get(null);
        }  catch(Exception e) {
        }
        return "";
    }

    /**
     * Order matters here. The context and resources are taken first, preferences are read before
     * deviceID, the theme and the locale are derived from them, and main_book and main_calc are
     * created last. Only after that can the book facade methods run.
     */
    @Override
    public void onCreate() {
        Log.e("AlApp", "create");

        super.onCreate();

        main_context = getApplicationContext();
        main_resource = main_context.getResources();

        main_DB = new WorkDB();
        main_sync0 = new syncPosStruct();

        // maxMemory() in bytes shifted right by 20 gives megabytes; 268435456 bytes gives 256.
        heapSize = (int) (Runtime.getRuntime().maxMemory()>>20);


        main_metrics = main_context.getResources().getDisplayMetrics();

        double x, y;

        {
            // Sizes in inches are pixels divided by densityDpi. Example: 1024 x 758 pixels at 160
            // dpi gives 6.4 and about 4.74, a diagonal of about 7.96. Density is below 240, and
            // the short side 758 exceeds 480 at 160 dpi or less, so main_fine becomes 1.
            y = (double) main_metrics.heightPixels / main_metrics.densityDpi;
            x = (double) main_metrics.widthPixels / main_metrics.densityDpi;

            main_diagonal = Math.sqrt(y * y + x * x);


            // The first matching rule wins. High density with at least a 7-inch diagonal gives 2,
            // a short side over 480 at 160 dpi or less gives 1, and a long side over 960 at 240
            // dpi or less gives 2.
            if ((main_metrics.densityDpi >= 240) && (main_diagonal >= 7.0))
                main_fine = 2;
            else if ((Math.min(main_metrics.heightPixels, main_metrics.widthPixels) > 480) && (main_metrics.densityDpi <= 160))
                main_fine = 1;
            else if ((Math.max(main_metrics.heightPixels, main_metrics.widthPixels) > 960) && (main_metrics.densityDpi <= 240))
                main_fine = 2;
        }

        // Cover base size by density: 480 dpi and up gives 144, 320-479 gives 96, 161-319 gives
        // 72, exactly 160 gives 48, and below 160 gives 36.
        if (main_metrics.densityDpi >= 480) {
            button_size = 144;
        } else if (main_metrics.densityDpi >= 320) {
            button_size = 96;
        } else if (main_metrics.densityDpi >= 240) {
            button_size = 72;
        } else if (main_metrics.densityDpi > 160) {
            button_size = 72;
        } else if (main_metrics.densityDpi == 160) {
            button_size = 48;
        } else {
            button_size = 36;
        }

        // The preference reads that follow all come after this load.
        PrefManager.read_all();
        deviceID = PrefManager.getLong(R.string.pref_dev_id);

        // The white theme is applied to the application before any activity starts.
        if (PrefManager.isNeedWhiteTheme()) {
            setTheme(R.style.theme3_white);
        }

        // null targets the application's own base context; activities can pass themselves to get
        // the same language.
        verifyAndSetLocale(null);

        PrefManager.makeBackup(true, null);

        ProfileManager.emptycall();

        // Creates a fresh book and position calculator, which the book facade methods dereference.
        // main_favor is nulled so getMainFavor builds it on first use.
        main_book = new AlBook();
        main_calc = new calcVisual(0);
        main_favor = null;
        main_library = null;

        AlFont.readExternal();
    }

    @Override
    public File getDatabasePath(String name) {
        return super.getDatabasePath(name);
    }

    /**
     * Starts at 36 and is replaced in onCreate by the density ladder; every cover size below
     * derives from it.
     */
    public int button_size = 36;
    public int getCoverHeightNormal() {return button_size;}
    public int getCoverWidthNormal() {return button_size;}
    /**
     * Height is width plus half of it, so 72 wide gives 108 high; getCoverHeightFull uses the same
     * 3:2 ratio.
     */
    public int getCoverHeightForNet() {return getCoverWidthForNet()+(getCoverWidthForNet()>>1);}
    public int getCoverHeightFull() {return getCoverWidthFull()+(getCoverWidthFull()>>1);}
    /**
     * Recognized devices get 1.5 times the base width, truncated, so 72 gives 108; DEVICE_ALL
     * keeps 72.
     */
    public int getCoverWidthForNet() {return isDevice0() != 0 ? (int)(button_size * 1.5f) : button_size;}
    /**
     * Adds to the base width according to the cover-show preference. Mode 1 adds half only on
     * recognized devices. Mode 2 adds the full base there or half elsewhere. Mode 3 adds double
     * there or the full base elsewhere. Other values add nothing. Example: base 72, mode 2 and
     * device code 0 give 108, and a full height of 162.
     */
    public int getCoverWidthFull() {
        int res = button_size;
        switch (PrefManager.isCoverShow()) {
            case 1:
                if (isDevice0() != 0)
                    res +=  (button_size >> 1);
                break;
            case 2:
                if (isDevice0() != 0)
                    res +=  button_size;
                else
                    res +=  (button_size >> 1);
                break;
            case 3:
                if (isDevice0() != 0)
                    res +=  (button_size << 1);
                else
                    res +=  button_size;
                break;
        }

        return res;
    }


    /**
     * Walks a directory through listFiles. The filter deletes qualifying entries itself and always
     * returns false, so the returned array is empty and ignored. Subdirectories are cleared
     * recursively before their own age is checked, and File.delete leaves a directory in place
     * while it still has entries.
     */
    final void clearTmpFilesDirectory(String src_path, final Long now) {

        File dir = new File(src_path);

        // Any path containing _net0 uses the shorter file age limit. This includes subdirectories
        // below such a directory, since their absolute paths contain it too.
        final boolean isNetSource = src_path.contains("_net0");

            dir.listFiles(new FilenameFilter() {

                @SuppressLint("DefaultLocale")
                @Override
                public boolean accept(File dir, String filename) {
                    // Hidden entries are kept, as are entries the process cannot both read and
                    // write.
                    if (filename.startsWith("."))
                        return false;

                    File file = new File(dir+"/"+filename);
                    if (!file.canRead() || !file.canWrite())
                        return false;

                    if (file.isDirectory()) {
                        // The recursion runs first, so old files inside are gone before the
                        // directory itself may be deleted.
                        clearTmpFilesDirectory(file.getAbsolutePath(), now);
                        Long lastModified = file.lastModified();

                        // Directories use the 30-day limit even under a _net0 path; only files
                        // switch to the two-day limit.
                        if ((now - lastModified) > DEL_TIME_LOCAL) {
                        } else
                            return false;
                    } else if (file.isFile()) {
                        Long lastModified = file.lastModified();

                        // Example: a file last modified three days before now is deleted under
                        // _net0, being over 172800000 ms, but kept elsewhere, being under
                        // 2592000000 ms.
                        if ((now - lastModified) > (isNetSource ? DEL_TIME_NET : DEL_TIME_LOCAL)) {
                        } else
                            return false;
                    } else {
                        return false;
                    }

                    // Delete failures are ignored, and the entry stays until a later sweep.
                    try { file.delete(); } catch (Exception e) {}
                    return false;
                }
            });
    }

    /**
     * Age limits in milliseconds: 2 x 86400000 = 172800000 and 30 x 86400000 = 2592000000. The
     * latter is beyond int range, hence the long arithmetic.
     */
    static final Long DEL_TIME_NET = 24L*60L*60L*1000L*2L; // 2 day
    static final Long DEL_TIME_LOCAL = 24L*60L*60L*1000L*30L; // 30 day

    /**
     * Starts a minimum-priority thread that sweeps DIR_ROOT plus myDIRTmp. The caller does not
     * wait, and errors in the thread or in starting it are only logged or ignored.
     */
    public void clearTmpFiles() {

        class clearTmp0 extends Thread {
            @Override
            public void run() {
                try {
                    // now is read once, so every age comparison in the sweep uses the same
                    // instant.
                    final Long now = System.currentTimeMillis();

                    String tmp_path = PrefManager.getString(R.string.DIR_ROOT) + myDIRTmp;
                    clearTmpFilesDirectory(tmp_path, now);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            clearTmp0 thread = new clearTmp0();
            thread.setPriority(Thread.MIN_PRIORITY);

            thread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Saves the open book's position with id -1 while the book is locked, then closes the database
     * and writes preferences. The save must come before main_DB.close().
     */
    @Override
    public void onTerminate() {
        Log.e("AlApp", "terminate");


        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();

                if (cBook != null)
                    main_DB.saveFileInfo01(-1, main_book.book_public, main_book.book_position,
                            cBook.getTune(), cBook.getCP0(), cBook.getSize());
                ;
            } finally {
                unlockBook();
            }
        }

        main_DB.close();
        PrefManager.write_all();

        super.onTerminate();
    }

    /**
     * A configuration change can bring back the system language, so the preferred one is applied
     * again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        verifyAndSetLocale(null);
    }

    /**
     * Applies the language preference g_key_lang. With t null the application's base context is
     * changed; otherwise the given activity's is. Nothing happens when the preference is not one
     * of the thirteen listed codes or already equals the target context's language. Example:
     * preference de while the context shows en sets Locale(de) as the default and updates the
     * resources.
     */
    public void verifyAndSetLocale(Activity t) {
        // main_lang records the device language once, on the first application-level call, before
        // any change below.
        if ((t == null) && (main_lang == null))
            main_lang = getBaseContext().getResources().getConfiguration().locale.getLanguage();

        String language = PrefManager.getString(R.string.g_key_lang);

        // Nine of the codes (el, uk, be, pl, bg, tr, cs, es, hu) are ignored below API 10, leaving
        // the current language; en, ru, de and zh apply at any level.
        if ("el".equalsIgnoreCase(language) && IS_API < 10)
                return;
        if ("uk".equalsIgnoreCase(language) && IS_API < 10)
                return;
        if ("be".equalsIgnoreCase(language) && IS_API < 10)
            return;
        if ("pl".equalsIgnoreCase(language) && IS_API < 10)
            return;
        if ("bg".equalsIgnoreCase(language) && IS_API < 10)
            return;
        if ("tr".equalsIgnoreCase(language) && IS_API < 10)
            return;
        if ("cs".equalsIgnoreCase(language) && IS_API < 10)
            return;
        if ("es".equalsIgnoreCase(language) && IS_API < 10)
            return;
        if ("hu".equalsIgnoreCase(language) && IS_API < 10)
            return;


        if (language != null && (language.equalsIgnoreCase("en") || language.equalsIgnoreCase("ru") ||
                language.equalsIgnoreCase("el") || language.equalsIgnoreCase("de") || language.equalsIgnoreCase("be") ||
                language.equalsIgnoreCase("zh") || language.equalsIgnoreCase("pl") || language.equalsIgnoreCase("tr") ||
                language.equalsIgnoreCase("bg") ||  language.equalsIgnoreCase("es") ||
                language.equalsIgnoreCase("cs") || language.equalsIgnoreCase("hu") ||
                language.equalsIgnoreCase("uk"))
                && !language.equalsIgnoreCase((t == null ? getBaseContext() : t.getBaseContext()).getResources().getConfiguration().locale.getLanguage())) {
            Locale locale = new Locale(language);
            // String.format without a locale uses the default one, so the decimal separator in the
            // percentages written by saveCite, exportBookmark and share4Text follows this setting.
            Locale.setDefault(locale);
            Configuration config = new Configuration();

            config.locale = locale;
            if (t == null) {
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
                // Re-read, so main_lang now holds the applied language.
                main_lang = getBaseContext().getResources().getConfiguration().locale.getLanguage();
            } else
                t.getBaseContext().getResources().updateConfiguration(config,
                        t.getBaseContext().getResources().getDisplayMetrics());
        }
    }

    public void changeProfile() {
        if (main_activity != null) {
            main_activity.onChangeProfile();
        }
    }

    /**
     * Runs a full save through setBookPosition(1), which still needs main_DB, before writing
     * preferences and closing the database.
     */
    public void closeApplication() {
        Log.e("AlApp", "closeApp");
        setBookPosition(1);
        PrefManager.write_all();
        main_DB.close();
    }

    /**
     * Builds the name from the format's authors, title and open file name through createNetName0.
     * Returns null when the lock is refused or no format is active.
     */
    public String getFavorName() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();

                if (cBook == null) return null;

                return AlFormats.createNetName0(cBook.book_authors, cBook.book_title,
                        getOpenFileName(), true);
            } finally {
                unlockBook();
            }
        }
        return null;
    }

    /**
     * Resets main_sync0 first, so a missing file, a refused lock or a read error leaves it in the
     * reset state.
     */
    public void readSyncFile() {
        main_sync0.reset();

        if (lockBook(false)) {
            try {
                readSyncFile0();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                unlockBook();
            }
        }
    }


    /**
     * Reads one block of at most 64 bytes from DIR_ROOT + myDIRSync0 + book_files0. This is the
     * same file that writeSyncPos mode 1 writes as #deviceId#position; a missing file reads
     * nothing.
     */
    private void readSyncFile0() throws IOException {
        File file = new File(PrefManager.getString(R.string.DIR_ROOT) + myDIRSync0 + main_book.book_files0);

        if (file.exists()) {
            FileInputStream inS = new FileInputStream(file);
            byte[] data = new byte[64];
            int len;
            try {
                len = inS.read(data);
            } finally {
                inS.close();
            }

            main_sync0.scanFile(data, len);
        }
    }

    /**
     * Asks the sync service for this book's stored position with an o=get POST, using 5-second
     * connect and socket timeouts on the calling thread. No network sets the no-connection error.
     * A missing status line, a status other than 200, an empty entity or any exception returns
     * with main_sync0 still reset.
     */
    public void readSyncNet() {
        main_sync0.reset();

        final String user = AlBook.getValidNetNameUser(PrefManager.getString(R.string.pref_bookadmin_name));

        try {
            if (!AlApp.isNetworkAvailable()) {
                main_sync0.setErrorNoConnect();
                return;
            }

            BasicHttpParams httpParameters = new BasicHttpParams();

            final int timeoutConnection = 5000;
            HttpConnectionParams.getConnectionTimeout(httpParameters);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            final int timeoutSocket = 5000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // The book key is URL-encoded; the user name goes in as returned by
            // getValidNetNameUser.
            HttpPost httppost = new HttpPost("http://sync.example/aldb/index2.php?o=get&u="+user+"&p=null&n=" +
                                URLEncoder.encode(main_book.book_files0) + "&a=AlReader");


            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine() == null)
                return;

            if (response.getStatusLine().getStatusCode() != 200)
                return;

            HttpEntity resEntity = response.getEntity();

            if (resEntity == null)
                return;

            // The whole reply body is handed to scanNet as one string.
            main_sync0.scanNet(EntityUtils.toString(resEntity));

        } catch(Exception e) {
            e.printStackTrace();
            Log.e("readsync", "except");
            return;
        }

    }

    // compares the unescaped original text with the unescaped edited one
    public boolean compareEditText(AlLinkPressed lnk) {
        // A null or empty side counts as an empty string, so null compared with empty is equal.
        String original = (linkPressed.lnk != null && linkPressed.lnk.length() != 0) ?
                getTextFromEdit(linkPressed.lnk) : "";
        String edited = (linkPressed.textEdit != null && linkPressed.textEdit.length() != 0) ?
                getTextFromEdit(linkPressed.textEdit) : "";

        // linkPressed.textEdit is replaced with its unescaped form, so after this call it holds
        // plain text ready for saving.
        linkPressed.textEdit = edited;

        // Any difference in length or in any character reports a change.
        if (original.length() != edited.length())
            return true;

        for (int i = 0; i < original.length(); ++i) {
            if (original.charAt(i) != edited.charAt(i))
                return true;
        }

        return false;
    }

    /**
     * Copies an asset to path/destName, or to path/assetName when destName is null, gunzipping it
     * when unzip is set. The directory must exist and be writable. An existing target is never
     * overwritten and counts as success; the result is simply whether the target exists at the
     * end.
     */
    public boolean copyFromAsert2Card(String path, String assetName, String destName, boolean unzip) {
        File dir = new File(path);
        if (!dir.exists() || !dir.canWrite())
            return false;

        File outFile = new File(path + '/' + (destName == null ? assetName : destName));

        if (!outFile.exists()) {
            FileOutputStream outS = null;
            InputStream inS = null;

            try {
                inS = ourInstance.GetInputStream(assetName);
                if (unzip)
                    inS = new GZIPInputStream(inS);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (inS != null) {
                try {
                    outS = new FileOutputStream(outFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Copies in 16 KB blocks until read returns 0 or less.
            if (outS != null && inS != null) {
                byte[] buffer = new byte[16384];
                int len = 0;
                do {
                    try {
                        len = inS.read(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (len > 0) {
                        try {
                            outS.write(buffer, 0, len);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } while (len > 0);

                try {
                    outS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inS != null) {
                try {
                    inS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return outFile.exists();
    }

    /**
     * Delegates to the active format while the book is locked.
     */
    public void createDebugFile() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null)
                    cBook.createDebugFile();
            } finally {
                unlockBook();
            }
        }
    }

    /**
     * Takes the real path under the lock, then releases it before closing the book and deleting
     * files. Besides the book, the sidecars path + .mrk and path + .cite.txt are removed when
     * present and writable. Only the book's own delete decides the result.
     */
    public boolean deleteBook() {
        boolean ok = false;
        String outTemp = null;

        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null) {
                    outTemp = cBook.getRealFilePath();
                }
            } finally {
                unlockBook();
            }
        }

        if (outTemp != null) {
            closeBook();

            ok = new File(outTemp).delete();
            File f = new File(outTemp + ".mrk");
            if (f.exists() && f.canWrite())
                f.delete();

            f = new File(outTemp + ".cite.txt");
            if (f.exists() && f.canWrite())
                f.delete();
        }
        return ok;
    }


    /**
     * Removes every bookmark stored under the format's full name; returns false without a lock or
     * an open format.
     */
    public boolean deleteBookmark() {
        String sfile = null;
        boolean ok = false;

        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null) {
                    ok = true;
                    sfile = cBook.getFullName();
                }
            } finally {
                unlockBook();
            }
        }

        if (!ok) return false;
        if (sfile == null) return false;

        return getMainFavor().delBookmarkAll(sfile);
    }

    /**
     * Writes all bookmarks of the open book to <book dir>/<lastName>.abmk.txt, replacing any
     * earlier export. The file holds a byte order mark, a header with the name, size in bytes and
     * short author/title, then one block per bookmark with date, time, percent and comment. Book
     * details are copied under the lock, and the file is written after unlocking.
     */
    public boolean exportBookmark() {
        String sfile = null;
        String fullName = null;
        String authorTitle = null;
        String lastName = null;
        int cSize = 0;

        boolean ok = false;

        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null) {
                    ok = true;

                    String tmpPath = cBook.getRealFilePath(); //копируем строку
                    // Keeps the directory part including the last '/', so /books/a.txt becomes
                    // /books/.
                    tmpPath = tmpPath.substring(0, tmpPath.lastIndexOf('/') + 1); // обрезаем имя файла
                    lastName = cBook.getLastName01(true);
                    fullName = cBook.getFullName();

                    sfile = tmpPath + lastName + ".abmk.txt";

                    cSize = cBook.getSize();
                    authorTitle = cBook.getTitleAuthorShort();
                    if (authorTitle != null)
                        authorTitle = String.format("**>%s\r\n", authorTitle);
                }
            } finally {
                unlockBook();
            }
        }

        if (!ok) return false;

        if (sfile == null) return false;

        // The 2048-char buffer holds one header or one record at a time; comments are cut to 1024
        // chars so a record fits together with its date line.
        char []_buffer16 = new char[2048];
        byte []buffer = new byte[8192];
        int len;

        File citeFile = new File(sfile);

        FileOutputStream citeF;
        String outText;

        len = 0;

        // U+FEFF is placed first, so the converted output opens with a byte order mark.
        _buffer16[len] = (char)0xfeff;
        ++len;

        try {
            citeF = new FileOutputStream(citeFile);
        } catch (FileNotFoundException e) {
            citeF = null;
            e.printStackTrace();
            ok = false;
        }

        if (ok) {
            if (citeF != null) {
                // Header lines start with **>: for example **>name, then **>123456 byte, then the
                // **>author line when it is known.
                outText = String.format("\r\n**>%s\r\n**>%d byte\r\n%s", lastName, cSize,
                        authorTitle != null ? authorTitle : "");
                System.arraycopy(outText.toCharArray(), 0, _buffer16, len, outText.length());
                len = len + outText.length();
                len = AlCodeConvert.wide2utf8(_buffer16, len, buffer);

                try {
                    citeF.write(buffer, 0, len);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    ok = false;
                }

                Time tToday = new Time(Time.getCurrentTimezone());

                {
                    // Cursor columns used: 1 comment, 2 time in ms, 3 position, 4 book size.
                    Cursor cur = getMainFavor().getBookmarkCursor(false, fullName, 2);

                    // The loop stops after the first failed write, because ok turns false.
                    while (ok && cur.moveToNext()) {
                        try {
                            tToday.set(cur.getLong(2));
                            String comment = cur.getString(1);

                            if (comment.length() > 1024)
                                comment = comment.substring(0, 1024);

                            // Android's Time months count from 0, hence month + 1. Percent is
                            // position x 100 / size, so position 5000 of 20000 prints 25.00%.
                            outText = String.format("\r\n##>%02d/%02d/%02d %02d:%02d, %.2f%%\r\n%s\r\n",
                                    tToday.monthDay,
                                    tToday.month + 1,
                                    tToday.year,
                                    tToday.hour,
                                    tToday.minute,
                                    cur.getInt(3) * 100f / cur.getInt(4),
                                    comment);

                            len = 0;
                            System.arraycopy(outText.toCharArray(), 0, _buffer16, len, outText.length());
                            len = len + outText.length();
                            len = AlCodeConvert.wide2utf8(_buffer16, len, buffer);

                            citeF.write(buffer, 0, len);
                        } catch(Exception e) {
                            ok = false;
                            e.printStackTrace();
                        }
                    }

                    cur.close();
                }


                try {
                    citeF.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        return ok;
    }


    /**
     * cText has the form user:text, where the part before the first colon names the user and /
     * means none. The cite is appended to two UTF-8 files: <book dir>/<lastName>.cite.txt and
     * DIR_ROOT + myDIRCite + user/cite.txt. Example: /:Some quote stores Some quote with no user.
     * Returns true without writing when the book size is 0 or less.
     */
    public boolean saveCite(String cText) {
        if (cText == null || cText.length() == 0)
            return false;

        String user;
        String sfile = null;
        String authorTitle = null;
        String lastName = null;
        int cSize = 0;

        boolean ok = false;

        int delim = cText.indexOf(':');
        user = cText.substring(0, delim);
        cText = cText.substring(delim + 1, cText.length());

        if (user.equalsIgnoreCase("/"))
            user = null;

        // The percent uses the start of the visible page, read before locking.
        int pos = ourInstance.main_calc.getStartPoint();

        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null) {
                    ok = true;

                    String tmpPath = cBook.getRealFilePath(); //копируем строку
                    tmpPath = tmpPath.substring(0, tmpPath.lastIndexOf('/') + 1); // обрезаем имя файла
                    lastName = cBook.getLastName01(true);

                    sfile = tmpPath + lastName + ".cite.txt";

                    cSize = cBook.getSize();
                    authorTitle = cBook.getTitleAuthorShort();
                    if (authorTitle != null)
                        authorTitle = String.format("**>%s\r\n", authorTitle);
                }
            } finally {
                unlockBook();
            }
        }

        // Buffers fit the longest single piece plus 32 chars: a 5000-char cite gives 5032, and
        // shorter ones give 2080. The byte buffer allows four bytes per char plus 32.
        int maxsize = Math.max(cText.length(), 2048) + 32;
        if (authorTitle != null) {
            maxsize = Math.max(authorTitle.length() + 32, maxsize);
        }


        if (!ok) return false;

        // With a size of 0 the percent has no meaning, so nothing is written and true is returned.
        if (cSize <= 0) return ok;

        Time tToday = new Time(Time.getCurrentTimezone());
        tToday.setToNow();

        float percent = pos * 100f / cSize;

        char []_buffer16 = new char[maxsize];
        byte []buffer = new byte[maxsize * 4 + 32];
        int len;

        RandomAccessFile citeS;
        String outText;
        String fName;

        // cite file next to the book
        {
            // Header for the book-side entry: CRLF, **>, day/month/year hour:minute, the percent
            // and the user or /, then CRLF.
            outText = String.format("\r\n**>%02d/%02d/%02d %02d:%02d, %.2f%%, %s\r\n",
                    tToday.monthDay,
                    tToday.month + 1,
                    tToday.year,
                    tToday.hour,
                    tToday.minute,
                    percent,
                    user != null ? user : "/");

            File citeFile = new File(sfile);

            len = 0;

            // The byte order mark goes only into a file that does not exist yet, so appends keep a
            // single mark at the start.
            if (!citeFile.exists()) {
                _buffer16[len] = (char) 0xfeff;
                ++len;
            }

            try {
                // Mode rw creates the file but not its directory. A missing directory fails here
                // and the method returns false; the same holds for the shared file below.
                citeS = new RandomAccessFile(citeFile, "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            System.arraycopy(outText.toCharArray(), 0, _buffer16, len, outText.length());
            len = len + outText.length();
            len = AlCodeConvert.wide2utf8(_buffer16, len, buffer);

            if (len > 0) {
                try {
                    // Seeks to the end once; the following writes continue from the file pointer,
                    // appending the entry in order.
                    citeS.seek(citeS.length());
                    citeS.write(buffer, 0, len);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            if (authorTitle != null) {
                len = 0;

                System.arraycopy(authorTitle.toCharArray(), 0, _buffer16, len, authorTitle.length());
                len = len + authorTitle.length();
                len = AlCodeConvert.wide2utf8(_buffer16, len, buffer);

                if (len > 0) {
                    try {
                        citeS.write(buffer, 0, len);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }

            len = 0;

            // The cite text is ended with CR LF.
            System.arraycopy(cText.toCharArray(), 0, _buffer16, len, cText.length());
            len = len + cText.length();
            _buffer16[len] = (char) 0x0d;
            _buffer16[len + 1] = (char) 0x0a;
            len = len + 2;

            len = AlCodeConvert.wide2utf8(_buffer16, len, buffer);

            if (len > 0) {
                try {
                    citeS.write(buffer, 0, len);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            try {
                citeS.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        ok = true;

        // common cite file of the user
        {
            // With no user, the empty name leaves a doubled slash, which resolves to cite.txt
            // directly under myDIRCite.
            sfile = PrefManager.getString(R.string.DIR_ROOT) + myDIRCite +
                    (user != null ? user : "") + "/" + "cite.txt";

            File citeFile = new File(sfile);

            len = 0;

            if (!citeFile.exists()) {
                _buffer16[len] = (char) 0xfeff;
                ++len;
            }

            try {
                citeS = new RandomAccessFile(citeFile, "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            // This header carries no user and no trailing line break; the book name line written
            // next starts with its own CRLF.
            outText = String.format("\r\n**>%02d/%02d/%02d %02d:%02d, %.2f%%",
                    tToday.monthDay,
                    tToday.month + 1,
                    tToday.year,
                    tToday.hour,
                    tToday.minute,
                    percent);
            System.arraycopy(outText.toCharArray(), 0, _buffer16, len, outText.length());
            len = len + outText.length();
            len = AlCodeConvert.wide2utf8(_buffer16, len, buffer);

            if (len > 0) {
                try {
                    citeS.seek(citeS.length());
                    citeS.write(buffer, 0, len);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Names the book by its last name after **>, so entries from different books can be
            // told apart in the shared file.
            fName = String.format("\r\n**>%s\r\n", lastName);
            len = 0;

            System.arraycopy(fName.toCharArray(), 0, _buffer16, len, fName.length());
            len = len + fName.length();
            len = AlCodeConvert.wide2utf8(_buffer16, len, buffer);

            if (len > 0) {
                try {
                    citeS.write(buffer, 0, len);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            if (authorTitle != null) {
                len = 0;

                System.arraycopy(authorTitle.toCharArray(), 0, _buffer16, len, authorTitle.length());
                len = len + authorTitle.length();
                len = AlCodeConvert.wide2utf8(_buffer16, len, buffer);

                if (len > 0) {
                    try {
                        citeS.write(buffer, 0, len);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }

            len = 0;

            System.arraycopy(cText.toCharArray(), 0, _buffer16, len, cText.length());
            len = len + cText.length();
            _buffer16[len] = (char) 0x0d;
            _buffer16[len + 1] = (char) 0x0a;
            len = len + 2;

            len = AlCodeConvert.wide2utf8(_buffer16, len, buffer);

            if (len > 0) {
                try {
                    citeS.write(buffer, 0, len);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            try {
                citeS.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return ok;
    }

    /**
     * Returns the position where the named link starts in the open book, or -1 without a lock, a
     * format or a matching link.
     */
    public int getInternalLink0(String lnk) {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook == null) return  -1;

                AlLink res = cBook.getLinkByName0(lnk, false);
                if (res == null) return  -1;

                return  res.positionS;
            } finally {
                unlockBook();
            }
        }
        return  -1;
    }

    /**
     * Fills lnk.lnk with the text of the visible page, from the start point to the end point minus
     * 1, or in select mode with the text of fMark0. lnk.lnk is cleared first, so null comes back
     * when there is no format or the range holds -1.
     */
    public String getWorkText(AlLinkPressed lnk) {
        int start, stop;

        lnk.lnk = null;

        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook == null) return null;

                if (SCREEN_MODE != SCREEN_MODE_SELECT) {
                    start = main_calc.getStartPoint();
                    // getSourceText uses the end point itself; this method stops one position
                    // earlier.
                    stop = main_calc.getEndPoint() -1;
                } else {
                    start = fMark0.startPos;
                    stop = fMark0.stopPos;
                }
                lnk.word_start0 = start;
                lnk.word_end0 = stop;

                if (lnk.word_start0 != -1 && lnk.word_end0 != -1)
                    cBook.getWorkText(lnk);
            } finally {
                unlockBook();
            }
        }
        return lnk.lnk;
    }


    /**
     * Escapes lnk.lnk for editing: CR becomes backslash-r, TAB becomes backslash-t, no-break space
     * becomes backslash-underscore, and a backslash is doubled. LF becomes backslash-n followed by
     * a real CR LF, so the editor still shows the line break. Example: a, LF, b becomes a,
     * backslash, n, CR, LF, b. getTextFromEdit undoes this. lnk.lnk must not be null.
     */
    public void prepareForEdit(AlLinkPressed lnk) {
        char ch;

        StringBuilder res = new StringBuilder();

        for (int i = 0; i < lnk.lnk.length(); ++i) {
            switch (lnk.lnk.charAt(i)) {
                case  0x0d:
                    res.append('\\');
                    ch = 'r';
                    break;
                case 0x09:
                    res.append('\\');
                    ch = 't';
                    break;
                case 0x0a:
                    res.append('\\');
                    res.append('n');
                    res.append('\r');

                    ch = '\n';
                    break;
                case 0x00a0:
                    res.append('\\');
                    ch = '_';
                    break;
                case '\\':
                    res.append('\\');
                    ch = '\\';
                   break;
                default:
                    ch = lnk.lnk.charAt(i);
            }

            res.append(ch);
        }

        lnk.lnk = res.toString();
    }

    /**
     * Same range rules as getWorkText, except that the end point is not reduced; the format's
     * getSourceText fills lnk.lnk.
     */
    public String getSourceText(AlLinkPressed lnk) {
        int start, stop;

        lnk.lnk = null;
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook == null) return null;

                if (SCREEN_MODE != SCREEN_MODE_SELECT) {
                    start = main_calc.getStartPoint();
                    stop = main_calc.getEndPoint();
                } else {
                    start = fMark0.startPos;
                    stop = fMark0.stopPos;
                }
                lnk.word_start0 = start;
                lnk.word_end0 = stop;

                if (lnk.word_start0 != -1 && lnk.word_end0 != -1)
                    cBook.getSourceText(lnk);
            } finally {
                unlockBook();
            }
        }
        return lnk.lnk;
    }


    /**
     * Like the other query methods here, answers false when the lock is refused or no format is
     * active.
     */
    public boolean currentBookIsArchive() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.currentBookIsArchive() : false;
            } finally {
                unlockBook();
            }
        }

        return false;
    }

    public boolean isContentPresent() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.isContentPresent() : false;
            } finally {
                unlockBook();
            }
        }

        return false;
    }



    /**
     * Returns the active code page from getCP0, or -1 without a lock or a format.
     */
    public int getCodePage() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.getCP0() : -1;
            } finally {
                unlockBook();
            }
        }
        return -1;
    }

    /**
     * In two-column layout, an offset with bit 0x40 set and non-zero low three bits asks for two
     * headers. base = offset & 0x3f is fetched once with 0x80 set and once without, and the two
     * are joined by U+FFFF. Example: offset 0x45 gives base 0x05 and calls with 0x85 and 0x05. Any
     * other offset is passed through unchanged.
     */
    public String getHeaderInfo(int start, int stop, int offset) {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();

                String res = null;
                if (cBook != null) {

                    if (ProfileManager.isTwoColumn() == 1 && (offset & 0x40) != 0 && (offset & 7) != 0) {
                        int base = offset & 0x3f;
                        res = cBook.getHeaderText(start, stop, base | 0x80) +
                                "\uffff" + cBook.getHeaderText(start, stop, base & 0x7f);

                    } else {
                        res = cBook.getHeaderText(start, stop, offset);
                    }
                }

                return res;
            } finally {
                unlockBook();
            }
        }

        return null;
    }

    /**
     * Exports the open book as text through save2Txt; returns false without a lock or a format.
     */
    public boolean saveTxtFile() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.save2Txt() : false;
            } finally {
                unlockBook();
            }
        }
        return false;
    }


    public boolean saveHTMLFile() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.save2HTML() : false;
            } finally {
                unlockBook();
            }
        }
        return false;
    }


    /**
     * Saves the edited book. save2Edit writes it with linkPressed to ###tmp_edit###.tmp in the
     * book's directory; then the book is closed and the temp file is renamed to <dir>/<lastName>.
     * When that name differs from the opened file, position, tune, code page and size are stored
     * under the new name in main_DB. Returns true only if the save succeeded and the database
     * write did not throw.
     */
    public boolean saveEditFile() {
        if (lockBook(false)) {
            try {
                boolean error = false;

                AlFormats cBook = getBookFormat();
                if (cBook == null) return false;

                // Position, code page and tune are read before save2Edit and closeBook, so the
                // database record matches the state from before closing.
                int pos = ourInstance.main_calc.getStartPoint();
                int cp = cBook.getCP0();
                int tune = cBook.getTune();

                String current_file = cBook.getRealFilePath();
                String realPath = cBook.getRealFilePath();
                realPath = realPath.substring(0, realPath.lastIndexOf('/') + 1);


                String new_file_name = realPath + cBook.getLastName01(true);
                String new_file_name1 = realPath + "###tmp_edit###.tmp";

                Log.d("save file", new_file_name1);

                File tmpFile = null;

                boolean ok = cBook.save2Edit(new_file_name1, linkPressed);

                if (ok) {
                    Log.d("close book", current_file);
                    closeBook();
                    tmpFile = new File(new_file_name1);
                    File newFile = new File(new_file_name);
                    // Any file already at the target name is deleted first, so the rename has a
                    // free name.
                    if (newFile != null && newFile.exists()) {
                       Log.d("delete file", new_file_name);
                        newFile.delete();
                    }

                    Log.d("rename file", new_file_name1);
                    tmpFile.renameTo(newFile);

                    if (!new_file_name.contentEquals(current_file)) {

                        try {
                            Log.d("write 2 db", new_file_name);
                            main_DB.saveNeedFileInfo1(-1, new_file_name, null, pos, tune, cp,
                                    cBook.getSize());
                            Log.d("write 2 db", "Ok");
                        } catch (Exception e) {
                            error = true;
                            e.printStackTrace();
                        }
                    }
                }
                return ok && !error;
            } finally {
                unlockBook();
            }
        }
        return false;
    }


    /**
     * Offers tune changes only when the format allows them and supplies both the label array and
     * the check array.
     */
    public boolean canChangeTune() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return (cBook != null && cBook.canChangeTune()) ? cBook.getTuneStringArray() != null && cBook.getTuneCheckArray() != null : false;
            } finally {
                unlockBook();
            }
        }

        return false;
    }

    public CharSequence [] getTuneStringArray() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.getTuneStringArray() : null;
            } finally {
                unlockBook();
            }
        }
        return null;
    }

    public boolean[] getTuneCheckArray() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.getTuneCheckArray(): null;
            } finally {
                unlockBook();
            }
        }
        return null;
    }

    // entry i of the checked options becomes bit i of the tune; the book is reopened with it
    public void setTuneCheckArray(boolean[] tvals) {
        // Example: checks true, false, true give 1 | 4 = 5, which is passed to the task as "5".
        int tune = 0;
        for (int i = 0; i < tvals.length; i++)
            if (tvals[i])
                tune |= 1 << i;

        // Needs a registered activity; the change runs as a TASK_CHANGETUNE task through its task
        // manager.
        main_activity.taskManager.setupTask(new Task(Task.TASK_CHANGETUNE), Integer.toString(tune));
    }

    /**
     * Writes a plain copy of the book with save2Edit and no link to <dir>/<lastName>, closes the
     * open book, and records the old position, tune, code page and size under the new name in
     * main_DB. Returns true when the save worked and the database write did not throw.
     */
    public boolean unpackFile() {
        if (lockBook(false)) {
            try {
                boolean error;

                AlFormats cBook = getBookFormat();
                if (cBook == null) return false;

                int pos = ourInstance.main_calc.getStartPoint();
                int tune = cBook.getTune();
                int cp = cBook.getCP0();
                int len = cBook.getSize();
                String realPath = cBook.getRealFilePath();
                realPath = realPath.substring(0, realPath.lastIndexOf('/') + 1);


                String new_file_name = realPath + cBook.getLastName01(true);

                Log.d("unpack file", new_file_name);

                boolean ok = cBook.save2Edit(new_file_name, null);

                error = false;

                if (ok) {
                    Log.d("close book", "current");
                    closeBook();


                    file3:
                    {
                        try {
                            Log.d("write 2 db", new_file_name);
                            main_DB.saveNeedFileInfo1(-1, new_file_name, null, pos, tune, cp, len);
                            Log.d("write 2 db", "Ok");
                        } catch (Exception e) {
                            error = true;
                            e.printStackTrace();
                        }
                    }

                }
                return ok && !error;
            } finally {
                unlockBook();
            }
        }
        return false;
    }

    /**
     * Searches from the end of the visible page without locking the book. The preference text is
     * lower-cased and normalized by getCorrectFindString, and results of one character or fewer
     * are not searched.
     */
    public void findStringFromCurrent() {
        AlFormats cBook = getBookFormat();

        String tmp = getCorrectFindString(PrefManager.getString(R.string.find_string).toLowerCase());

        if (tmp != null && tmp.length() > 1 && cBook != null)
            cBook.findStr(ourInstance.main_calc.getEndPoint(), tmp);
    }

    /**
     * Same as findStringFromCurrent, but the search starts at position 0.
     */
    public void findStringFromStart() {
        AlFormats cBook = getBookFormat();

        String tmp = getCorrectFindString(PrefManager.getString(R.string.find_string).toLowerCase());

        if (tmp != null && tmp.length() > 1 && cBook != null)
            cBook.findStr(0, tmp);
    }

    public boolean canChangeCodePage() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return (cBook != null) ? cBook.canChangeCP() : false;
            } finally {
                unlockBook();
            }
        }
        return false;
    }

    /**
     * Same query as canChangeCodePage.
     */
    public boolean canChangeCP() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return (cBook != null) ? cBook.canChangeCP() : false;
            } finally {
                unlockBook();
            }
        }
        return false;
    }

    /**
     * canViewSource calls the same isEdit with true instead of false.
     */
    public boolean canEditable() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return (cBook != null) ? cBook.isEdit(false) : false;
            } finally {
                unlockBook();
            }
        }
        return false;
    }

    public boolean canViewSource() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return (cBook != null) ? cBook.isEdit(true) : false;
            } finally {
                unlockBook();
            }
        }
        return false;
    }

    /**
     * Pages are size / page size + 1 in integer math: 10000 with pages of 2000 gives 6, and 9999
     * gives 5. Needs a registered activity.
     */
    public int getTotalPage() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? (cBook.getSize() / main_activity.getPageSize()) + 1 : 0;
            } finally {
                unlockBook();
            }
        }
        return 0;
    }


    /**
     * Same formula applied to the saved position: position 0 is page 1, and 3999 with pages of
     * 2000 is page 2.
     */
    public int getCurrentPage() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? (main_book.book_position / main_activity.getPageSize()) + 1 : 0;
            } finally {
                unlockBook();
            }
        }

        return 0;
    }

    public String getOpenFileName() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.getFullName() : null;
            } finally {
                unlockBook();
            }
        }

        return null;
    }

    /**
     * Same as getOpenFileName, but without lockBook.
     */
    public String getOpenFileNameNoLock() {
        AlFormats cBook = getBookFormat();
        return cBook != null ? cBook.getFullName() : null;
    }

    public String getOpenPublicFileName() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return  ((cBook != null) ? cBook.getPublicFileName() : null);
            } finally {
                unlockBook();
            }
        }
        return null;
    }

    /**
     * Same as getOpenPublicFileName, but without lockBook.
     */
    public String getOpenPublicFileNameNoLock() {
        AlFormats cBook = getBookFormat();
        return  ((cBook != null) ? cBook.getPublicFileName() : null);
    }

    public int getBookSize() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return  ((cBook != null) ? cBook.getSize() : 0);
            } finally {
                unlockBook();
            }
        }
        return  0;
    }

    public String getTitleBook() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.getTitleOrFileName() : null;
            } finally {
                unlockBook();
            }
        }
        return  null;
    }

    /**
     * Exceptions from getTableBody are logged and give null.
     */
    public String getTableBody(int id) {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null) {
                    try {
                        return cBook.getTableBody(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return null;
            } finally {
                unlockBook();
            }
        }
        return null;
    }

    /**
     * Shares the visible page text through an ACTION_SEND chooser. The subject is
     * **>day/month/year hour:minute, the percent, the short author/title when known, then < and
     * the last name. The body comes from getWorkText(linkPressed), which takes its own lock after
     * this one is released. Nothing is shared without a format or with size 0, and the chooser
     * needs a registered activity.
     */
    public void share4Text(final String comment) {
        String authorTitle = null;
        String lastName = null;
        int cSize = 0;

        boolean ok = false;

        int pos = ourInstance.main_calc.getStartPoint();

        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null) {
                    ok = true;

                    lastName = cBook.getLastName01(true);
                    file1:
                    {
                        cSize = cBook.getSize();
                        authorTitle = cBook.getTitleAuthorShort();
                    }
                }
            } finally {
                unlockBook();
            }
        }

        if (!ok) return;

        if (cSize <= 0) return;
        Time tToday = new Time(Time.getCurrentTimezone());
        tToday.setToNow();

        String url = "**>" + String.format("%02d/%02d/%02d %02d:%02d, %.2f%%", tToday.monthDay, tToday.month + 1, tToday.year,
                tToday.hour, tToday.minute, pos * 100f / cSize) + " " + (authorTitle != null ? authorTitle + " " : "") + "<" + lastName ;


        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, url);
        sharingIntent.putExtra(Intent.EXTRA_TEXT,  ourInstance.getWorkText(linkPressed));
        sharingIntent.setType("text/plain");

        if (main_activity != null)
            main_activity.startActivity(Intent.createChooser(sharingIntent, main_resource.getString(R.string.menu_share)));
    }


    /**
     * Collects the full name, favourite name, size and code page under the lock. After unlocking,
     * it saves the bookmark at the current start point through FavorDB. Returns false without a
     * lock or a format.
     */
    public boolean saveBookmark(final String comment) {
        String sfile = null;
        String user = null;
        int cp = 0;
        int pos = ourInstance.main_calc.getStartPoint();
        int cSize = 0;

        boolean ok = false;

        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null) {
                    ok = true;

                    sfile = cBook.getFullName();
                    user = getFavorName();

                    file1:
                    {
                        cSize = cBook.getSize();
                        cp = cBook.getCP0();
                    }
                }
            } finally {
                unlockBook();
            }
        }

        if (!ok) return false;


        return getMainFavor().saveBookmark(user, sfile, comment, cp, pos, cSize);
    }

    public String getNetName() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.netName : null;
            } finally {
                unlockBook();
            }
        }
        return null;
    }

    public AlBookScan getBookScan() {return  bookScan;}

    /**
     * Creates the scanner on first use and scans one file with the flag set to true.
     */
    public boolean scanFile(String fName) {
        if (bookScan == null)
            bookScan = new AlBookScan();

        return bookScan.scanFile(fName, true);
    }

    /**
     * Scans a directory under the given task and copies the scanner's result text to TaskResult.
     */
    public boolean scanDIR(String fName, Task task) {
        if (bookScan == null)
            bookScan = new AlBookScan();

        boolean res = bookScan.scanDirectory(fName, true, task);

        TaskResult = bookScan.getResultStr();

        return res;
    }

    public void resetArchiveName() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null)
                    cBook.resetArchiveName();
            } finally {
                unlockBook();
            }
        }
    }

    public void resetTextBuffer() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null)
                    cBook.resetTextBuffer();
            } finally {
                unlockBook();
            }
        }
    }

    /**
     * Opens an asset by name through ourInstance; the caller closes the stream.
     */
    public InputStream GetInputStream(final String name) throws IOException {
        return ourInstance.getAssets().open(name);
    }

    /**
     * Closes any open book and opens the new one. Returns 2 only when isBookOpened reports 2;
     * otherwise it closes again so no half-open book remains, and returns 0.
     */
    public int openBook01(String fName, int cp, int position) {
        closeBook();

        main_book.openBook01(fName, cp, position);
        if (isBookOpened() == 2)
            return  2;

        closeBook();
        return 0;
    }

    /**
     * saveParam 1 is a full save; saveParam 0 tracks the visible position. The database save runs
     * on a full save or once positionChanges exceeds 20, and it stores the id main_DB returns in
     * book_idbase0. A full save then writes the marker file, reports progress to device-specific
     * stores and writes the sync position. Mode 0 copies the calculator's start point into
     * book_position and tells the activity.
     */
    public void setBookPosition(int saveParam) {
        Log.e("save position mode", Integer.toString(saveParam));
        if (lockBook(false)) {
            try {
                int len;

                AlFormats cBook = getBookFormat();

                // Example: when each setBookPosition(0) call moves the page, the counter reaches
                // 21 after 21 calls. The 22nd call saves the position from the 21st, resets the
                // counter to 0 and then counts its own move as 1.
                if (saveParam == 1 || (positionChanges > 20)) {
                    positionChanges = 0;

                    Log.e("save position mode", "format present");
                    if (cBook != null) {
                        int cp = cBook.getCP0();
                        len = cBook.getSize();
                        int tune = cBook.getTune();

                        main_book.book_idbase0 = main_DB.saveFileInfo01(main_book.book_idbase0, main_book.book_public,
                                main_book.book_position, tune, cp, len);

                        if (saveParam == 1) {
                            // The marker file <book dir>/<lastName>.mrk is written only when
                            // markers changed. It holds an 8-byte fixed header, then 8 bytes per
                            // active marker with startPos and stopPos as big-endian 32-bit values.
                            // An empty list deletes the file, and a list of only inactive markers
                            // leaves just the header.
                            if (need_save_marker) {
                                String full = cBook.getRealFilePath();
                                full = full.substring(0, full.lastIndexOf('/')+1) + cBook.getLastName01(true) + ".mrk";
                                FileOutputStream outMark;
                                File markFile = new File(full);

                                if (fMark02.size() > 0) {
                                    try {
                                        outMark = new FileOutputStream(markFile);
                                    } catch (FileNotFoundException e) {
                                        outMark = null;
                                        e.printStackTrace();
                                    }
                                    if (outMark != null) {
                                        byte[] buff = new byte[8];
                                        buff[0] = 0x12;
                                        buff[1] = 0x0c;
                                        buff[2] = 0x13;
                                        buff[3] = 0x4a;
                                        buff[4] = 'A';
                                        buff[5] = 'l';
                                        buff[6] = 'a';
                                        buff[7] = 'n';
                                        try {
                                            outMark.write(buff);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        for (int i = 0; i < fMark02.size(); ++i) {
                                            AlMarker item = fMark02.get(i);

                                            if (!item.active)
                                                continue;

                                            // Example: startPos 300 is 0x0000012C and is written
                                            // as 00 00 01 2C.
                                            buff[0] = (byte) ((item.startPos >> 24) & 0x0ff);
                                            buff[1] = (byte) ((item.startPos >> 16) & 0x0ff);
                                            buff[2] = (byte) ((item.startPos >> 8) & 0x0ff);
                                            buff[3] = (byte) ((item.startPos) & 0x0ff);
                                            buff[4] = (byte) ((item.stopPos >> 24) & 0x0ff);
                                            buff[5] = (byte) ((item.stopPos >> 16) & 0x0ff);
                                            buff[6] = (byte) ((item.stopPos >> 8) & 0x0ff);
                                            buff[7] = (byte) ((item.stopPos) & 0x0ff);

                                            try {
                                                outMark.write(buff);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        try {
                                            outMark.close();
                                            // The flag is cleared only after a successful close,
                                            // so a failed close is retried on the next full save.
                                            need_save_marker = false;
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            outMark.flush();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    markFile.delete();
                                }
                            }

                            // Device-specific progress reports. Each branch catches its own
                            // exceptions, so the sync write below still runs; codes without a case
                            // report nothing here.
                            int dd = isDevice0();

                            switch (dd) {
                                case 1: {

                                    //Sony librarian start
                                    SonyBookSelector sonyLib = null;
                                    long SonyLibID = 0;

                                    try {
                                        sonyLib = new SonyBookSelector(main_activity);
                                        // For code 1, the selector looks up the book's content id
                                        // and, when one is found, records reading time and selects
                                        // it. The branch then inserts the file path and page
                                        // numbers into a content provider.
                                        SonyLibID = sonyLib.getContentId(cBook.getRealFilePath());

                                        if (SonyLibID != 0) {
                                            sonyLib.setReadingTime(SonyLibID);
                                            sonyLib.requestBookSelection(SonyLibID);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                    String filename_indb0 = cBook.getRealFilePath();
                                    File file = new File(filename_indb0);
                                    if (file.exists() && main_activity != null) {
                                        String fileName = file.getAbsolutePath();
                                        try {
                                            fileName = file.getCanonicalPath();
                                        } catch (Exception e) {
                                            Log.d("alr", "setBookPosition getting filename/path", e);
                                        }

                                        try {
                                            String URL = "content://com.sony.drbd.ebook.internal.provider/continuereading";

                                            Uri media = Uri.parse(URL);
                                            ContentValues values = new ContentValues();
                                            values.put("file_path", fileName);
                                            // Pages are the position or the size divided by the
                                            // activity's page size, plus 1, as in getCurrentPage
                                            // and getTotalPage.
                                            values.put("current_page", (long) ((main_book.book_position / main_activity.getPageSize()) + 1));
                                            values.put("total_pages", (long) ((len / main_activity.getPageSize()) + 1));
                                            Uri uri = main_activity.getContentResolver().insert(media,
                                                    values);
                                            if (uri != null)
                                                Log.d("alr", "setBookPosition: filename = " + filename_indb0 + " pos=" + main_book.book_position + " size=" + len);
                                            else
                                                Log.d("alr", "setBookPosition : error inserting in database!");
                                        } catch (Exception e) {
                                            Log.d("alr", "setBookPositon parse/values!", e);
                                        }
                                    }
                                    //Sony librarian end

                                }
                                break;
                                case DEVICE_TEXET176: {
                                    try {
                                        // cpage is computed from the book size and lpage from the
                                        // position; they are passed in that order as the last two
                                        // arguments.
                                        String cpage = Long.toString(len / main_activity.getPageSize() + 1);
                                        String lpage = Long.toString(main_book.book_position / main_activity.getPageSize() + 1);

                                        main_book.ShtampTexetFile(null, null, null, cpage, lpage);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                                case DEVICE_ONYX4:
                                // Codes 3 and 8 update the progress in the existing metadata. When
                                // there is none, they create metadata from the file and insert it.
                                // They then record the progress in history.
                                case DEVICE_ONYX2: {

                                    try {
                                        Log.e("save position onyx", main_book.getActiveFormat().getRealFilePath());
                                        com.vallezo.android.sdk.data.cms.OnyxMetadata onyxMetadata =
                                                com.vallezo.android.sdk.data.cms.OnyxCmsCenter.
                                                        getMetadata(main_context, main_book.getActiveFormat().getRealFilePath());

                                        com.vallezo.android.sdk.data.cms.OnyxBookProgress progress =
                                                new com.vallezo.android.sdk.data.cms.OnyxBookProgress(main_book.book_position / main_activity.getPageSize() + 1,
                                                        len / main_activity.getPageSize() + 1);

                                        if (onyxMetadata != null) {
                                            Log.e("save position onyx", "metadata not null");
                                            onyxMetadata.setProgress(progress);

                                            com.vallezo.android.sdk.data.cms.OnyxCmsCenter.updateMetadata(main_context, onyxMetadata);
                                        } else {
                                            Log.e("save position onyx", "metadata is null");

                                            onyxMetadata = com.vallezo.android.sdk.data.cms.OnyxMetadata.createFromFile(main_book.getActiveFormat().getRealFilePath());

                                            if (onyxMetadata != null) {
                                                onyxMetadata.setProgress(progress);

                                                com.vallezo.android.sdk.data.cms.OnyxCmsCenter.insertMetadata(main_activity, onyxMetadata);
                                            }
                                        }

                                        com.vallezo.android.sdk.data.cms.OnyxHistoryEntryHelper.recordFinishReading(main_context, progress);

                                    } catch (Exception e) {
                                        Log.e("onyx", "set progress error");
                                    }
                                }
                                break;
                            }

                            try {
                                // The view-mode preference decides between local, network or no
                                // sync.
                                writeSyncPos(false);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

                // Runs after any save above, so a database save triggered by the counter stores
                // the previous book_position, not this call's new one.
                if (saveParam == 0) {
                    int pos = main_calc.getStartPoint();
                    if (main_book.book_position != pos) {
                        ++positionChanges;
                        main_book.book_position = pos;
                    }

                    if (main_activity != null)
                        main_activity.onNewPosition(pos, main_book.book_size);
                }
            } finally {
                unlockBook();
            }
        }
    }


    /**
     * key_view_mode & 3 picks the target: 0 does nothing, 1 writes the local file, 2 uses the
     * network, and 3 matches no case. netOnly forces 2. Local content is #deviceId#position and
     * network content is !deviceId!position, so device id 42 at position 1500 gives #42#1500 and
     * !42!1500.
     */
    public void writeSyncPos(boolean netOnly) throws IOException {
        int param = PrefManager.getInt(R.string.key_view_mode) & 3;

        switch (netOnly ? 2 : param) {
            case 0: {
                break;
            }
            case 1: {
                String what_write = "#" + Long.toString(PrefManager.getLong(R.string.pref_dev_id)) +
                        "#" + Integer.toString(ourInstance.main_calc.getStartPoint());

                File file = new File(PrefManager.getString(R.string.DIR_ROOT) + myDIRSync0 + main_book.book_files0);

                // createNewFile throws IOException when the sync directory is missing; that
                // exception reaches the caller, and setBookPosition logs it.
                if (!file.exists())
                    file.createNewFile();

                if (file.exists()) {
                    if (file.canWrite()) {
                        // FileOutputStream truncates, so the file holds only the latest position.
                        FileOutputStream outpur0 = new FileOutputStream(file);
                        outpur0.write(what_write.getBytes());
                        outpur0.close();
                        outpur0.flush();
                    }
                }

                break;
            }
            case 2: {
                Log.e("SYNC", "WRITE");
                if (AlApp.isNetworkAvailable()) {
                    final String what_write1 = "!" + Long.toString(PrefManager.getLong(R.string.pref_dev_id)) +
                            "!" + Integer.toString(ourInstance.main_calc.getStartPoint());

                    final String user = AlBook.getValidNetNameSync(PrefManager.getString(R.string.pref_bookadmin_name));
                    // Skipped for an empty user name. The upload runs on a new thread with
                    // 10-second timeouts, so the caller does not wait, and the reply is read and
                    // discarded.
                    if (user != null && user.length() > 0) {

                        Runnable task1 = new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    BasicHttpParams httpParameters = new BasicHttpParams();

                                    final int timeoutConnection = 10000;
                                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

                                    final int timeoutSocket = 10000;
                                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                                    HttpClient httpclient = new DefaultHttpClient(httpParameters);
                                    HttpPost httppost = new HttpPost("http://sync.example/aldb/index2.php?o=put&u=" + user + "&p=null&n=" +
                                            URLEncoder.encode(ourInstance.main_book.book_files0) + "&a=AlReader&v=" + what_write1);

                                    HttpResponse response = httpclient.execute(httppost);
                                    if (response.getStatusLine() == null)
                                        return;

                                    if (response.getStatusLine().getStatusCode() != 200)
                                        return;

                                    HttpEntity resEntity = response.getEntity();

                                    if (resEntity == null)
                                        return;

                                    EntityUtils.toString(resEntity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("writesync", "except");
                                }
                            }
                        };

                        Thread thr = new Thread(task1);
                        thr.start();
                    }
                } else {
                    Log.e("SYNC", "NO CONNECT");
                }

                break;
            }
        }
    }

    /**
     * Returns -1 when the lock is refused.
     */
    public int getBookPosition() {
        if (lockBook(false)) {
            int res =  main_book.book_position;
            unlockBook();
            return res;
        }
        return  -1;
    }

    public int isBookOpened() {
        return main_book.isBookOpened();
    }

    /**
     * Returns the number of bookmarks stored under the active format's full name.
     */
    public int getCountBookmark() {
        if (lockBook(false)) {
            try {
                return  getMainFavor().getBookmarkCursorCount(main_book.getActiveFormat().getFullName());
            } finally {
                unlockBook();
            }
        }
        return 0;
    }

    public int getCountFavor() {
        if (lockBook(false)) {
            try {
                return getMainFavor().getFavorCursorCount();
            } finally {
                unlockBook();
            }
        }
        return 0;
    }

    /**
     * Returns the open state after closing, as reported by isBookOpened.
     */
    public int closeBook() {
        if (main_book != null)
            main_book.closeBook();

        return isBookOpened();
    }

    public AlFormats getBookFormat() {
        return main_book.getActiveFormat();
    }

    /**
     * Forwards to main_book; in this file only getNextPointTTS passes true.
     */
    public boolean lockBook(boolean need) {return main_book.lockBook(need);}
    public void unlockBook() {
        main_book.unlockBook();
    }

    /**
     * The activity reference is kept until unregisterActivity clears it.
     */
    public static void registerActivity(AlReader3Activity activity) {
        main_activity = activity;
    }

    public static void unregisterActivity() {
        main_activity = null;
    }

    /**
     * Any mode other than text calls EpdController.disableRegal. The wake lock changes only on
     * transitions into or out of SCREEN_MODE_AS: text to AS acquires it and AS to dictionary
     * releases it. AS to AS, or text to select, leaves it unchanged.
     */
    public static void setScreenMode(int mode) {
        int tmp = SCREEN_MODE;
        SCREEN_MODE = mode;

        if (mode != 0)
            EpdController.disableRegal();

        if (tmp == SCREEN_MODE_AS && SCREEN_MODE != SCREEN_MODE_AS) {
            clearWakeLock();
        }else if (tmp != SCREEN_MODE_AS && SCREEN_MODE == SCREEN_MODE_AS) {
            setWakeLock();
        }

    }

    public static int getUseRegal() {
        return mayUseRegal;
    }

    /**
     * When the counter is 0 and support is reported, disableRegal runs before the counter goes
     * back up to 1; pairs with decUseRegal.
     */
    public static void incUseRegal() {
        if (mayUseRegal == 0 && EpdController.supportRegal()) {
            EpdController.disableRegal();
        }
        ++mayUseRegal;

        Log.e("regal inc", Integer.toString(mayUseRegal));
    }


    /**
     * Does nothing while a lock is held. FULL_WAKE_LOCK keeps the screen on at full brightness. A
     * failure leaves wakeLock null, so the next entry into SCREEN_MODE_AS tries again.
     */
    private static void setWakeLock() {

        if (wakeLock != null)
            return;

        try {
            PowerManager pm = (PowerManager) AlApp.getOurInstance().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "#OREADERAS");
            if (wakeLock != null) {
                wakeLock.acquire();
                Log.d("WAKELOCK","ON");
            }
        } catch (Exception e) {
            e.printStackTrace();
            wakeLock = null;
        }
    }

    /**
     * Returns true when the current resource language equals name2, ignoring case.
     */
    public boolean useLand(String name2) {
        String currentLanguage = getBaseContext().getResources().getConfiguration().locale.getLanguage();
        return currentLanguage.equalsIgnoreCase(name2);
    }


    /**
     * Returns true when an active network is connected. An exception, for example a null
     * ourInstance, also gives true, so callers then try the network.
     */
    public static boolean isNetworkAvailable() {
        try {
            // Using ConnectivityManager to check for Network Connection
            ConnectivityManager connectivityManager = (ConnectivityManager) ourInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Moves to the previous contents entry, counting from the page start; -1 means there is no
     * page. The view is asked to recalculate at the returned position with mode 6 only when that
     * position differs from the start.
     */
    public void goPrevContent() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null && main_activity != null) {
                    int p = main_calc.getStartPoint();
                    if (p == -1) return;

                    int start = cBook.getPrevContent(p);

                    if (p != start) {
                        main_activity.view.setRecalc(6, start, 0);
                    }
                }
            } finally {
                unlockBook();
            }
        }
    }

    /**
     * Returns the contents list of the active format, or null.
     */
    public ArrayList<AlContent> getContent() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.getContent() : null;
            } finally {
                unlockBook();
            }
        }

        return null;
    }

    /**
     * Moves forward to the next contents entry, counting from the end of the visible page.
     */
    public void goNextContent() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null && main_activity != null) {
                    int p = main_calc.getEndPoint();
                    if (p == -1) return;

                    int start = cBook.getNextContent(p);

                    // With no chapter after the page, start is p itself; on the last page that
                    // is the book's end, and there is nothing to go to.
                    if (start >= p && start < cBook.getSize()) {
                        main_activity.view.setRecalc(6, start, 0);
                    }
                }
            } finally {
                unlockBook();
            }
        }
    }

    /**
     * Returns the info string of the active format, or null.
     */
    public String getInfoFromBook() {
        if (lockBook(false)) {
            try {
                AlFormats cBook = getBookFormat();
                return cBook != null ? cBook.getInfoFileString() : null;
            } finally {
                unlockBook();
            }
        }

        return null;
    }

    /**
     * Asks the format for the next text-to-speech point under lockBook(true), the only such call
     * in this file.
     */
    public void getNextPointTTS(TTSPoint res) {
        boolean r = false;

        if (lockBook(true)) {
            try {
                AlFormats cBook = getBookFormat();
                if (cBook != null)
                    r = cBook.getNextPointTTS(res);
            } finally {
                unlockBook();
            }
        }

        // currentVisual reports the outcome: 0 when the format supplied a point, and -1 when it
        // did not, the lock was refused or no format is active.
        res.currentVisual = r ? 0 : -1;

        if (res.currentVisual == -1) {
            res.currentVisual = res.currentVisual + 1;
            res.currentVisual = res.currentVisual - 1;
        }
    }
}
