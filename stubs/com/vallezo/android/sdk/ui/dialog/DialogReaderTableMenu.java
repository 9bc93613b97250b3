// Stand-in for the e-ink device SDK's DialogReaderTableMenu (not served): the reading screen's menu
// (command 23). Here it is a plain list dialog of the callback's actions, those the callback says it
// supports; the one picked is run through the callback.
package com.vallezo.android.sdk.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.vallezo.android.sdk.device.DeviceInfo;
import com.vallezo.android.sdk.ui.dialog.data.AbstractReaderMenuCallback;

import java.util.ArrayList;

public class DialogReaderTableMenu {

    private static final int TOC = 0;
    private static final int BOOKMARKS = 1;
    private static final int SEARCH = 2;
    private static final int GOTO_PAGE = 3;
    private static final int FONT_BIGGER = 4;
    private static final int FONT_SMALLER = 5;
    private static final int FONT_FACE = 6;
    private static final int BOLD = 7;
    private static final int SPACING_BIGGER = 8;
    private static final int SPACING_SMALLER = 9;
    private static final int MARGIN_BIGGER = 10;
    private static final int MARGIN_SMALLER = 11;
    private static final int INDENT = 12;
    private static final int ROTATE = 13;
    private static final int SCREEN_REFRESH = 14;
    private static final int TTS = 15;
    private static final int DICTIONARY = 16;
    private static final int ANNOTATIONS = 17;
    private static final int SETTINGS = 18;
    private static final int QUIT = 19;

    /**
     * The labels are fixed English strings indexed by the item constants, so they don't follow the
     * device language.
     */
    private static final String[] LABELS = {
        "Contents", "Bookmarks", "Search", "Go to page", "Font size +", "Font size -", "Font",
        "Bold", "Line spacing +", "Line spacing -", "Margins +", "Margins -", "Paragraph indent",
        "Rotate screen", "Screen refresh", "Read aloud", "Dictionary", "Annotations", "Settings", "Quit"
    };

    private final AbstractReaderMenuCallback mCallback;
    private final ArrayList<Integer> mItems = new ArrayList<Integer>();
    private final ArrayAdapter<String> mAdapter;
    private final AlertDialog mDialog;

    private DialogReaderTableMenu(Activity activity, AbstractReaderMenuCallback callback) {
        mCallback = callback;
        mItems.add(TOC);
        mItems.add(BOOKMARKS);
        mItems.add(SEARCH);
        mItems.add(GOTO_PAGE);
        // Only the font-size, font-face, spacing, rotation, refresh and TTS items depend on the
        // callback; zooming, contrast, reflow and reading modes are never asked about, so they
        // never appear here.
        if (callback.supportSetFontSize()) {
            mItems.add(FONT_BIGGER);
            mItems.add(FONT_SMALLER);
        }
        if (callback.supportSetFontFace()) {
            mItems.add(FONT_FACE);
        }
        mItems.add(BOLD);
        if (callback.supportSpacing()) {
            mItems.add(SPACING_BIGGER);
            mItems.add(SPACING_SMALLER);
        }
        mItems.add(MARGIN_BIGGER);
        mItems.add(MARGIN_SMALLER);
        mItems.add(INDENT);
        if (callback.supportRotation()) {
            mItems.add(ROTATE);
        }
        // The refresh interval is an e-ink setting.
        if (callback.isCustomSetScreenRefresh() && DeviceInfo.currentDevice.isEInkScreen()) {
            mItems.add(SCREEN_REFRESH);
        }
        if (callback.supportTts()) {
            mItems.add(TTS);
        }
        mItems.add(DICTIONARY);
        mItems.add(ANNOTATIONS);
        mItems.add(SETTINGS);
        mItems.add(QUIT);

        mAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        setLabels();
        // The dialog is built once with the book name as its title; afterwards the labels change
        // only through updateTtsPlayMenu, so a bold toggle shows its new state only after that
        // call.
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(callback.getBookName())
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run(mItems.get(which));
                    }
                })
                .create();
    }

    public static DialogReaderTableMenu create(Activity activity, AbstractReaderMenuCallback callback) {
        return new DialogReaderTableMenu(activity, callback);
    }

    public void show() {
        mDialog.show();
    }

    /**
     * The read-aloud item says whether a pick starts or pauses the reading.
     */
    public void updateTtsPlayMenu() {
        setLabels();
    }

    private void setLabels() {
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        for (int item : mItems) {
            String label = LABELS[item];
            if (item == BOLD) {
                label += mCallback.isFontEmbolden() ? ": on" : ": off";
            } else if (item == TTS && mCallback.isTtsPlaying()) {
                label = "Pause reading";
            }
            mAdapter.add(label);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void run(int item) {
        switch (item) {
            case TOC:
                mCallback.showToc();
                break;
            case BOOKMARKS:
                mCallback.showBookmarks();
                break;
            case SEARCH:
                mCallback.startSearch();
                break;
            case GOTO_PAGE:
                mCallback.showGoToPageDialog();
                break;
            case FONT_BIGGER:
                mCallback.increaseFontSize();
                break;
            case FONT_SMALLER:
                mCallback.decreaseFontSize();
                break;
            case FONT_FACE:
                mCallback.selectFontFace();
                break;
            case BOLD:
                mCallback.setFontEmbolden(!mCallback.isFontEmbolden());
                break;
            case SPACING_BIGGER:
                mCallback.increaseLineSpacing();
                break;
            case SPACING_SMALLER:
                mCallback.decreaseLineSpacing();
                break;
            case MARGIN_BIGGER:
                mCallback.increasePageMargin();
                break;
            case MARGIN_SMALLER:
                mCallback.decreasePageMargin();
                break;
            case INDENT:
                mCallback.toggleParagraphIndent();
                break;
            case ROTATE: {
                // Landscape (0) and reverse landscape (8) turn to portrait (1); anything else to landscape.
                int orientation = mCallback.getScreenOrientation();
                mCallback.setScreenOrientation(orientation == 0 || orientation == 8 ? 1 : 0);
                break;
            }
            case SCREEN_REFRESH:
                mCallback.customSetScreenRefreshInterval();
                break;
            case TTS:
                if (mCallback.isTtsPlaying()) {
                    mCallback.ttsPause();
                } else {
                    mCallback.ttsPlay();
                }
                break;
            case DICTIONARY:
                mCallback.startDictionaryApp();
                break;
            case ANNOTATIONS:
                mCallback.showAnnotations();
                break;
            case SETTINGS:
                mCallback.showReaderSettings();
                break;
            case QUIT:
                mCallback.quitApplication();
                break;
        }
    }
}
