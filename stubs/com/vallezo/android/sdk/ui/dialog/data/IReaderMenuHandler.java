// Stand-in for the e-ink device SDK's IReaderMenuHandler (not served): the older reader menu's
// interface to the reading program.
package com.vallezo.android.sdk.ui.dialog.data;

import android.widget.LinearLayout;

import com.vallezo.android.sdk.reader.PagingMode;

import java.util.ArrayList;

public interface IReaderMenuHandler {

    enum FontSizeProperty { enlarge, decreases }

    enum LineSpacingProperty { normal, small, big, enlarge, decreases }

    boolean canChangeFontFace();
    boolean canNextNavigation();
    boolean canNextPage();
    boolean canPreviousNavigation();
    boolean canPreviousPage();
    void previousPage();
    void nextPage();
    ArrayList<PagingMode> getReadingModeSupportList();
    PagingMode getReadingMode();
    void setReadingMode(PagingMode mode);
    void changeRotationScreen(int orientation);
    void decreaseFontSize();
    void changeFontsize(FontSizeProperty property);
    String getBookName();
    String getFontFace();
    int getPageCount();
    int getPageIndex();
    void gotoPage(int i);
    void increaseFontSize();
    boolean isFontEmboldenOn();
    boolean isFullscreen();
    boolean isSmartReflow();
    void nextNavigation();
    void previousNavigation();
    void rotationScreen(int i);
    void searchContent();
    void searchContent(String pattern);
    void setSmartReflow(boolean b);
    void setFontFace();
    void setLineSpacing(LineSpacingProperty property);
    void showGoToPageDialog();
    void showSetFontView();
    void toggleFontEmbolden();
    void toggleFullscreen();
    void updateCurrentPage(LinearLayout linearLayout);
    void zoomBySelection();
    void zoomByTwoPoints();
    void zoomByValue(double v);
    void zoomIn();
    void zoomOut();
    void zoomToHeight();
    void zoomToPage();
    void zoomToWidth();
    boolean showSpacingSettings();
    boolean showZoomSettings();
    void addOrDeleteBookmark();
    void showTTsView();
    void ttsInit();
    void ttsSpeak();
    void ttsPause();
    void ttsStop();
    boolean ttsIsSpeaking();
    void startDictionary();
    void showBookMarks();
    void showLineSpacingView();
    void showReaderSettings();
    void showTOC();
    void showAnnotation();
    boolean hasBookmark();
    boolean canSmartReflow();
    void setScreenRefresh();
}
