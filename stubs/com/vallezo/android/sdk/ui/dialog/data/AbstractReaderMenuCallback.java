// Stand-in for the e-ink device SDK's AbstractReaderMenuCallback (not served): what the reader menu
// (DialogReaderTableMenu) asks of the reading program and the actions it runs through it.
package com.vallezo.android.sdk.ui.dialog.data;

import android.app.FragmentManager;

import com.vallezo.android.sdk.reader.ReadingMode;

import java.util.ArrayList;

/**
 * Every member is abstract, with no default body, so a reading program must implement them all,
 * including the zoom, reflow and reading-mode members that DialogReaderTableMenu never calls.
 */
public abstract class AbstractReaderMenuCallback {

    public enum LineSpacingScale { Small, Normal, Large, Custom }

    public abstract void increaseFontSize();
    public abstract void decreaseFontSize();
    public abstract int getFontSize();
    public abstract void setFontSize(int size);
    public abstract void increaseLineSpacing();
    public abstract void decreaseLineSpacing();
    public abstract LineSpacingScale getLineSpacing();
    public abstract void setLineSpacing(LineSpacingScale lineSpacingScale);
    public abstract int getIndent();
    public abstract void setIndent(int indent);
    public abstract boolean isFontEmbolden();
    public abstract void setFontEmbolden(boolean isEnabled);
    public abstract void configMargins();
    public abstract FragmentManager getFragmentManager();
    public abstract String getFontFace();
    public abstract void selectFontFace();
    public abstract ArrayList<Integer> getFontSizeArray();
    public abstract boolean isFontStyleDialogIsShown();
    public abstract void setFontStyleDialogIsShown(boolean isFontStyleDialogShown);
    public abstract boolean supportContrast();
    public abstract boolean supportTts();
    public abstract boolean supportMarginsConfig();
    public abstract boolean supportSpacing();
    public abstract boolean supportRotation();
    public abstract int getScreenOrientation();
    public abstract boolean isCustomSetScreenRefresh();
    public abstract void customSetScreenRefreshInterval();
    public abstract void setScreenOrientation(int orientation);
    public abstract void zoomByCrop();
    public abstract void zoomBySelection();
    public abstract void zoomIn();
    public abstract void zoomOut();
    public abstract void zoomToPage();
    public abstract void zoomToWidth();
    public abstract boolean supportZooming();
    public abstract boolean supportSelectionZoom();
    public abstract void showGoToPageDialog();
    /**
     * DialogReaderTableMenu drops the returned value, so a failed start is not shown in the menu.
     */
    public abstract boolean startDictionaryApp();
    public abstract void showAnnotations();
    public abstract boolean supportSmartReflow();
    public abstract boolean isSmartReflow();
    public abstract void setSmartReflow(boolean isSmartReflow);
    public abstract void showBookmarks();
    public abstract void startSearch();
    public abstract void startSeekPage();
    public abstract void showToc();
    public abstract void ttsInit();
    public abstract void ttsPlay();
    public abstract boolean isTtsPlaying();
    public abstract void ttsPause();
    public abstract void ttsStop();
    public abstract void showReaderSettings();
    public abstract void gotoPage(int page);
    public abstract int getCurrentPage();
    public abstract void saveCurrentFontStyleOption();
    public abstract void restoreFontStyleOption();
    public abstract void toggleParagraphIndent();
    public abstract void increasePageMargin();
    public abstract int getPageMargin();
    public abstract void setPageMargin(int margin);
    public abstract void decreasePageMargin();
    public abstract boolean supportSetFontFace();
    public abstract int getTotalPage();
    public abstract ArrayList<ReadingMode> getSupportedReadingModes();
    public abstract boolean supportReadingMode();
    public abstract ReadingMode getReadingMode();
    public abstract void setReadingMode(ReadingMode mode);
    public abstract boolean supportNavigation();
    public abstract String getBookName();
    public abstract void quitApplication();
    public abstract boolean supportSetFontSize();
    public abstract boolean isShowActionBar();
}
