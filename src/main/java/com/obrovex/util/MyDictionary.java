/*
 * Looks up a selected word in an external dictionary app or web search, chosen by the integer
 * preference pref_MainDictName0F. showDict1 first rejects empty or overlong text. It then appends
 * the word as a UTF-8 line to a log file under the root directory, optionally reduces the word to
 * letters and dashes, and builds an Intent for the configured target. isIntentAvailable gates each
 * launch, and value 9 and value 11 also use it to pick between two components. Value 10 instead
 * queries the open dictionary API in-process and shows the translation in a dialog.
 */
package com.obrovex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.R;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.paragon.open.dictionary.api.Dictionary;
import com.paragon.open.dictionary.api.OpenDictionaryAPI;
import com.paragon.open.dictionary.api.TranslateFormat;
import com.paragon.open.dictionary.api.TranslateMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class MyDictionary {

    /**
     * Action and extra keys for the target chosen by preference value 2; the margin extras are
     * pixel counts.
     */
    private static final  String COLORDICT_SEARCH_ACTION        = "colordict.intent.action.SEARCH";
    private static final  String COLORDICT_EXTRA_QUERY          = "EXTRA_QUERY";
    private static final  String COLORDICT_EXTRA_FULLSCREEN     = "EXTRA_FULLSCREEN";
    private static final  String COLORDICT_EXTRA_GRAVITY        = "EXTRA_GRAVITY";
    private static final  String COLORDICT_EXTRA_MARGIN_LEFT    = "EXTRA_MARGIN_LEFT";
    private static final  String COLORDICT_EXTRA_MARGIN_TOP     = "EXTRA_MARGIN_TOP";
    private static final  String COLORDICT_EXTRA_MARGIN_BOTTOM  = "EXTRA_MARGIN_BOTTOM";

    /**
     * Action and headword key for preference value 3.
     */
    private static final  String FORA_PICK_RESULT_ACTION        = "com.ngc.fora.action.LOOKUP";
    private static final  String FORA_EXTRA_QUERY               = "HEADWORD";

    /**
     * Action and text key for preference value 5.
     */
    private static final  String LINGVO_ACTION                  = "com.abbyy.mobile.lingvo.intent.action.TRANSLATE";
    private static final  String LINGVO_WORD                    = "com.abbyy.mobile.lingvo.intent.extra.TEXT";

    /**
     * Preference value 6 sends the word under the same extra key as value 5, with its own action.
     */
    private static final  String FREEDICT_WORD                  = LINGVO_WORD;
    private static final  String FREEDICT_ACTION                = "org.freedictionary.MainActivity";

    /**
     * Category added to an ACTION_VIEW intent for preference value 4, with the word under the
     * article key.
     */
    private static final  String DICTAN_CATEGORY                = "info.softex.dictan.EXTERNAL_DISPATCHER";
    private static final  String DICTAN_ARTICLE_WORD            = "article.word";

    /**
     * Returns true when at least one activity resolves the intent with MATCH_DEFAULT_ONLY, so
     * startActivity has a handler; showDict1 uses it both for fallbacks and before the final
     * launch.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Entry point for a lookup: it logs the word, optionally normalizes it, then launches or shows
     * the lookup for the configured target. It returns silently on null, empty or overlong text,
     * and shows a txtNoDict toast when nothing can handle the request. static_context is only used
     * for intent resolution, while activity shows toasts and dialogs and starts the target.
     */
    static final public void showDict1(String srctext, Context static_context, final Activity activity, boolean is_need_convert) {
        boolean exist_error_list = false;
        int size = 0;
        String error_list_fname;

        if (srctext == null)
            return;

        if (srctext.length() <= 0)
            return;

        // The cap keeps the word at 254 chars at most, so BOM plus word plus CR LF is at most 1 +
        // 254 + 2 = 257, which exactly fills wlist.
        if (srctext.length() >= 255) {
            return;
        }


        // The log path is built from the DIR_ROOT preference string, so that value must end with a
        // separator.
        error_list_fname = PrefManager.getString(R.string.DIR_ROOT) +
                "OReader/editors/dictionary_word.txt";

        File f = new File(error_list_fname);

        // Despite its name, the flag is true when the file is missing, which is when a fresh file
        // needs a leading BOM.
        if (!f.exists()) {
            exist_error_list = true;
        }

        // Each UTF-16 char becomes at most 3 UTF-8 bytes, so 257 chars need at most 771 of the
        // 1024 bytes.
        char [] wlist = new char[257];
        byte [] wlist1 = new byte[1024];

        // a new file starts with a byte order mark
        if (exist_error_list) {
            wlist[0] = 0xfeff;
            size = 1;
        }

        RandomAccessFile rafile = null;

        // If the file cannot be opened, rafile stays null, logging is skipped, and the lookup
        // still goes ahead.
        try {
            rafile = new RandomAccessFile(f, "rw");
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        }

        if (rafile != null) {

            char a[] = srctext.toCharArray();

            // The word is copied after the optional BOM at offset size, which is 0 or 1.
            System.arraycopy(a, 0, wlist, size, srctext.length());
            size += srctext.length();

            wlist[size] = '\r';
            size ++;
            wlist[size] = '\n';
            size ++;

            // size1 is the number of UTF-8 bytes written into wlist1; nothing is appended when it
            // is not positive.
            int size1 = AlCodeConvert.wide2utf8(wlist, size, wlist1);

            if (size1 > 0)
                try {
                    // Seeking to the current length makes each lookup append a new line rather
                    // than overwrite earlier ones.
                    rafile.seek(rafile.length());
                    rafile.write(wlist1, 0, size1);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            try {
                rafile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Keeps letters and dash punctuation and turns every run of other characters into one
        // space; if the comma and spaces in "well,  done" are neither, the result is "well done".
        // A leading separator still gives one leading space.
        if (is_need_convert) {
            StringBuilder tmpSB = new StringBuilder();

            tmpSB.setLength(0);
            for (int i = 0; i < srctext.length(); i++) {
                if (AlSymbols.isLetter(srctext.charAt(i)) || AlSymbols.isDashPunctuation(srctext.charAt(i))) {
                    tmpSB.append(srctext.charAt(i));
                } else {
                    if (!(tmpSB.length() > 0 && tmpSB.charAt(tmpSB.length() - 1) == ' '))
                        tmpSB.append(' ');
                }
            }

            if (tmpSB.length() > 0) {
                srctext = tmpSB.toString();
            }
        }

        Intent intent = null;
        // Each branch below handles one preference value; an unmatched value leaves intent null,
        // which ends in the txtNoDict toast.
        int do_show = PrefManager.getInt(R.string.pref_MainDictName0F);
        if (do_show == 2) {

            intent = new Intent(COLORDICT_SEARCH_ACTION);
            intent.putExtra(COLORDICT_EXTRA_QUERY, srctext);

            // The left margin is a sixth of the shorter screen side and the bottom margin half of
            // that; a 1080x1920 screen gives 180 and 90.
            int margin = Math.min(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels) / 6;
            intent.putExtra(COLORDICT_EXTRA_FULLSCREEN    , false);
            intent.putExtra(COLORDICT_EXTRA_MARGIN_LEFT   , margin);
            intent.putExtra(COLORDICT_EXTRA_MARGIN_TOP    , 0);
            intent.putExtra(COLORDICT_EXTRA_MARGIN_BOTTOM , margin >> 1);


        } else
        if (do_show == 3) {
            intent = new Intent(FORA_PICK_RESULT_ACTION);
            intent.putExtra(FORA_EXTRA_QUERY, srctext);
        } else
        if (do_show == 4) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(DICTAN_CATEGORY);
            intent.setFlags(0x40000000);
            intent.putExtra(DICTAN_ARTICLE_WORD, srctext);
        } else
        if (do_show == 5) {
            intent = new Intent(LINGVO_ACTION);
            intent.putExtra(LINGVO_WORD, srctext);
            if (PrefManager.isNeedWhiteTheme()) {
                intent.putExtra("com.abbyy.mobile.lingvo.intent.extra.LIGHT_THEME", true);
            }

        } else
            if (do_show == 12) {
                // Preference value 12 targets an explicit component and passes the word under the
                // ACTION_SEARCH string used as an extra key.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName("com.vallezo.dict", "com.vallezo.dict.activity.DictMainActivity"));
                intent.setFlags(0x40000000);
                intent.putExtra(Intent.ACTION_SEARCH, srctext);
        } else
        if (do_show == 13) {
            intent = new Intent(Intent.ACTION_VIEW);
            // Preference value 13 opens a web search; Uri.encode escapes spaces and reserved
            // characters in the query.
            intent.setData(Uri.parse("https://www.google.ru/#newwindow=1&q=" + Uri.encode(srctext)));
        } else
         if (do_show == 6) {
            intent = new Intent(FREEDICT_ACTION);
            intent.putExtra(FREEDICT_WORD, srctext);
        } else
        if (do_show == 7) {
            // Preference value 7 shares the word as plain text with one explicit activity.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setComponent(ComponentName.unflattenFromString("lubart.apps.dictionary/.DictionaryActivity"));
            intent.putExtra(Intent.EXTRA_TEXT,srctext);
            intent.setType("text/plain");
        } else
        if (do_show == 8) {
            intent = new Intent(Intent.ACTION_SEARCH);
            intent.setComponent(new ComponentName("aarddict.android", "aarddict.android.Lookup"));
            intent.putExtra(SearchManager.QUERY, srctext);
        } else
        if (do_show == 9) {
            // Preference value 9 prefers the first component and falls back to the second when it
            // does not resolve; value 11 tries the same pair in reverse order.
            intent = new Intent(Intent.ACTION_SEARCH).setComponent(new ComponentName("com.hughes.android.dictionary",
                    "com.hughes.android.dictionary.DictionaryManagerActivity"));
            intent.putExtra(SearchManager.QUERY, srctext);
            if (!isIntentAvailable(static_context, intent)) {
                intent = new Intent(Intent.ACTION_SEARCH).setComponent(new ComponentName("com.vallezo.android.dict",
                        "com.vallezo.android.dict.ui.DictActivity"));
                intent.putExtra(SearchManager.QUERY, srctext);
            }
        } else
        if (do_show == 11) {
            intent = new Intent(Intent.ACTION_SEARCH).setComponent(new ComponentName("com.vallezo.android.dict",
                    "com.vallezo.android.dict.ui.DictActivity"));
            intent.putExtra(SearchManager.QUERY, srctext);
            if (!isIntentAvailable(static_context, intent)) {
                intent = new Intent(Intent.ACTION_SEARCH).setComponent(new ComponentName("com.hughes.android.dictionary",
                        "com.hughes.android.dictionary.DictionaryManagerActivity"));
                intent.putExtra(SearchManager.QUERY, srctext);
            }
        } else
             if (do_show == 10) {
                    // Preference value 10 does the lookup in-process and always returns here, so
                    // it never reaches the intent launch below.
                    AlMarker.clear(AlApp.fMark0);

                    OpenDictionaryAPI openDictionaryAPI = new OpenDictionaryAPI(activity.getApplicationContext());
                        if (openDictionaryAPI.getDictionaries().isEmpty()) {
                            Toast.makeText(activity, R.string.txtNoDict, Toast.LENGTH_SHORT).show();
                        } else {
                            HashSet<Dictionary> dictionaries = openDictionaryAPI.getDictionaries();
                            if (!dictionaries.isEmpty()) {
                                // getDictionaries returns a HashSet, so which dictionary counts as
                                // first follows the set's iteration order.
                                Dictionary dict = dictionaries.iterator().next();
                                if (dict != null) {
                                    // The result arrives through the listener: a short plain-text
                                    // translation opens an alert dialog, and every failure
                                    // callback, including a missing word, shows the same error
                                    // toast.
                                    dict.getTranslationAsText(srctext, TranslateMode.SHORT, TranslateFormat.PLAIN, new Dictionary.TranslateAsTextListener() {
                                        @Override
                                        public final void onComplete(String text, TranslateMode format) {
                                            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                                            ad.setIcon(R.drawable.ic_alert_dict).
                                                    setTitle("Slovoed");
                                            ad.setMessage(text);
                                            ad.setCancelable(true);
                                            ad.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            ad.create().show();
                                        }

                                        @Override
                                        public final void onError(com.paragon.open.dictionary.api.Error errorCode) {
                                            Toast.makeText(activity, R.string.txtErrorSlovoedDict, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public final void onIPCError(String errorMessage) {
                                            Toast.makeText(activity, R.string.txtErrorSlovoedDict, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public final void onWordNotFound(ArrayList<String> similarWords) {
                                            Toast.makeText(activity, R.string.txtErrorSlovoedDict, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    Toast.makeText(activity, R.string.txtNoDict, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(activity, R.string.txtNoDict, Toast.LENGTH_SHORT).show();
                            }
                        }
                    return;
            }

        // Both a null intent and an intent no activity can handle end in the same txtNoDict toast.
        if (intent != null && isIntentAvailable(static_context, intent)) {
                try {
                    // The flag-adding cases deliberately fall through into case 2, so they start
                    // the activity with the extra flag, while value 2 starts it without one.
                    switch (do_show) {
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                        case 13:
                            // The task flag depends on the API level held in AlApp.IS_API:
                            // CLEAR_TASK from level 11, NEW_TASK below.
                            intent.addFlags(AlApp.IS_API >= 11 ? Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_NEW_TASK);
                        case 2:
                            activity.startActivity(intent);
                            break;
                        case 4:
                            // Value 4 is started for a result with request code 100; its result is
                            // handled by the caller's activity.
                            activity.startActivityForResult(intent, 100);
                            break;
                    }
                } catch (Exception e) {
                    // the target application may fail to start
                    e.printStackTrace();
                }
        } else
                Toast.makeText(activity, R.string.txtNoDict, Toast.LENGTH_SHORT).show();
    }
}
