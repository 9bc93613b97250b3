/*
 * Connects the reader SDK's menu callback to this app's reader. Most actions send a numbered
 * command to AlApp.main_activity through onCustomCommand(cmd, 0), either directly or only after a
 * ProfileManager setter returns true. Getters read their answers from ProfileManager,
 * AlApp.ourInstance, TTSData or APIWrap. Features reported as unsupported return false from their
 * support methods and have empty bodies. Every call path assumes AlApp.main_activity is already
 * set.
 */
package com.obrovex.alr;

import android.app.FragmentManager;
import android.util.Log;

import com.obrovex.util.APIWrap;
import com.vallezo.android.sdk.reader.ReadingMode;
import com.vallezo.android.sdk.ui.dialog.data.AbstractReaderMenuCallback;

import java.util.ArrayList;

public class OnyxMenuNew extends AbstractReaderMenuCallback {
    private final static String TAG = "Onyx menu";
    /**
     * Static, so every instance of this callback shares one flag; it changes only through
     * setFontStyleDialogIsShown.
     */
    static boolean fontStyleDialogShown = false;

    /**
     * The step actions send their commands straight away without consulting ProfileManager, unlike
     * setFontSize, which goes through a setter first.
     */
    @Override
    public void increaseFontSize() { AlApp.main_activity.onCustomCommand(14, 0); }
    @Override
    public void decreaseFontSize() { AlApp.main_activity.onCustomCommand(15, 0); }

    @Override
    public int getFontSize() {
        return ProfileManager.getFontSize();
    }
    @Override
    public void setFontSize(int size) {
        // Command 101 is sent only when ProfileManager.setFontSize returns true, so a false result
        // sends nothing to the activity.
        if (ProfileManager.setFontSize(size))
            AlApp.main_activity.onCustomCommand(101, 0);
    }

    @Override
    public void increaseLineSpacing() {  AlApp.main_activity.onCustomCommand(28, 0); }
    @Override
    public void decreaseLineSpacing() { AlApp.main_activity.onCustomCommand(29, 0); }

    @Override
    public LineSpacingScale getLineSpacing() {
        // Maps the value from ProfileManager.getFontInter(8) onto the SDK scale: -2 gives Small, 4
        // gives Normal and 6 gives Large. Any other value, such as 5, reports Custom.
        switch (ProfileManager.getFontInter(8)) {
            case -2:
                return LineSpacingScale.Small;
            case 4:
                return LineSpacingScale.Normal;
            case 6:
                return LineSpacingScale.Large;
            default:
                return LineSpacingScale.Custom;
        }
    }

    @Override
    public void setLineSpacing(LineSpacingScale lineSpacingScale) {
        // Each named scale has its own command (Normal 83, Small 85, Large 84); Custom sends
        // nothing.
        if (lineSpacingScale == LineSpacingScale.Normal)
            AlApp.main_activity.onCustomCommand(83, 0);
        else if (lineSpacingScale == LineSpacingScale.Small)
            AlApp.main_activity.onCustomCommand(85, 0);
        else if (lineSpacingScale == LineSpacingScale.Large)
            AlApp.main_activity.onCustomCommand(84, 0);
    }

    @Override
    public int getIndent() {
        return ProfileManager.getIndent();
    }

    @Override
    public void setIndent(int indent) {
        // Uses the same gate as setFontSize, but sends command 100; restoreFontStyleOption and
        // both margin steps send that command too.
        if (ProfileManager.setIndent(indent))
            AlApp.main_activity.onCustomCommand(100, 0);
    }

    @Override
    public boolean isFontEmbolden() {
        return ProfileManager.isBold();
    }
    @Override
    public void setFontEmbolden(boolean isEnabled) {
        // One command, 86, serves both directions and is sent only when the requested state
        // differs from ProfileManager.isBold(). Asking for the current state sends nothing.
        if (isEnabled != ProfileManager.isBold())
            AlApp.main_activity.onCustomCommand(86, 0);
    }

    @Override
    public void configMargins() {

    }

    @Override
    public FragmentManager getFragmentManager() {
        return AlApp.main_activity.getFragmentManager();
    }

    @Override
    public String getFontFace() {
        return ProfileManager.getFontName(0);
    }

    @Override
    public void selectFontFace() {
        AlApp.main_activity.onCustomCommand(87, 0);
    }

    @Override
    public ArrayList<Integer> getFontSizeArray() {
        // Builds a new list on every call, so a caller that changes it affects no later result;
        // the five sizes run from 24 to 72 in steps of 12.
        ArrayList<Integer> fontSizeList = new ArrayList<>(5);
        fontSizeList.add(24);
        fontSizeList.add(36);
        fontSizeList.add(48);
        fontSizeList.add(60);
        fontSizeList.add(72);
        return fontSizeList;
    }

    @Override
    public boolean isFontStyleDialogIsShown() {
        return fontStyleDialogShown;
    }

    @Override
    public void setFontStyleDialogIsShown(boolean isFontStyleDialogShown) {
        Log.e("onyx style dialog", Boolean.toString(isFontStyleDialogShown));
        fontStyleDialogShown = isFontStyleDialogShown;
    }

    @Override
    public boolean supportContrast() {
        return false;
    }

    @Override
    public boolean supportTts() {
        return true;
    }
    @Override
    public boolean supportMarginsConfig() {
        return false;
    }
    @Override
    public boolean supportSpacing() {
        return true;
    }
    @Override
    public boolean supportRotation() {
        return true;
    }

    @Override
    public int getScreenOrientation() {
        // Reads the rotation live through APIWrap.getRealRotate rather than from a stored value.
        return APIWrap.getRealRotate(AlApp.main_activity);
    }

    @Override
    public boolean isCustomSetScreenRefresh() {
        return true;
    }

    @Override
    public void customSetScreenRefreshInterval() {
        AlApp.main_activity.onCustomCommand(90, 0);
    }

    @Override
    public void setScreenOrientation(int orientation) {
        // Codes 0, 1, 8, 9 and -1 each send their own command; any other code matches no case but
        // still reaches the recalculation below.
        switch (orientation) {
            case 0:
                AlApp.main_activity.onCustomCommand(80, 0);
                break;
            case 1:
                AlApp.main_activity.onCustomCommand(79, 0);
                break;
            case 8:
                AlApp.main_activity.onCustomCommand(82, 0);
                break;
            case 9:
                AlApp.main_activity.onCustomCommand(81, 0);
                break;
            case -1:
                AlApp.main_activity.onCustomCommand(94, 0);
                break;
        }

        try {
            // The view's recalculation is requested after the orientation command; an exception
            // from it is caught and dropped, so the method always returns normally.
            AlApp.main_activity.view.setRecalc(1, -1, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void zoomByCrop() {

    }

    @Override
    public void zoomBySelection() {

    }

    @Override
    public void zoomIn() {

    }

    @Override
    public void zoomOut() {

    }

    @Override
    public void zoomToPage() {

    }

    @Override
    public void zoomToWidth() {

    }

    @Override
    public boolean supportZooming() {
        return false;
    }

    @Override
    public boolean supportSelectionZoom() {
        return false;
    }

    @Override
    public void showGoToPageDialog() {
        // Command 31 is also sent by startSeekPage and gotoPage.
        AlApp.main_activity.onCustomCommand(31, 0);
    }

    @Override
    public boolean startDictionaryApp() {
        // Reports true regardless of what command 46 does.
        AlApp.main_activity.onCustomCommand(46, 0);
        Log.e(TAG, "dictionary");

        return true;
    }

    @Override
    public void showAnnotations() {
        AlApp.main_activity.onCustomCommand(77, 0);
    }

    @Override
    public boolean supportSmartReflow() {
        return false;
    }

    @Override
    public boolean isSmartReflow() {
        return false;
    }

    @Override
    public void setSmartReflow(boolean isSmartReflow) {

    }

    @Override
    public void showBookmarks() {
        AlApp.main_activity.onCustomCommand(63, 0);
    }

    @Override
    public void startSearch() {
        AlApp.main_activity.onCustomCommand(3, 0);
    }

    @Override
    public void startSeekPage() { AlApp.main_activity.onCustomCommand(31, 0); }

    @Override
    public void showToc(){
        AlApp.main_activity.onCustomCommand(6, 0);
    }

    @Override
    public void ttsInit() {

    }

    @Override
    public void ttsPlay() {
        // When a TTS engine object already exists, the call goes to TTSData.pauseTTS; only when
        // TTSData.mTts is null does it send command 91.
        if (TTSData.mTts != null)
            TTSData.pauseTTS();
        else
            AlApp.main_activity.onCustomCommand(91, 0);
    }

    @Override
    public boolean isTtsPlaying() {
        // Reports playing only when an engine exists and TTSData.isPaused() is false; with no
        // engine it reports false.
        if (TTSData.mTts != null)
            return !TTSData.isPaused();
        else
            return false;
    }

    @Override
    public void ttsPause() {
        TTSData.pauseTTS();
    }

    @Override
    public void ttsStop() {
        TTSData.stopTTS();
    }

    @Override
    public void showReaderSettings() {
        AlApp.main_activity.onCustomCommand(2, 0);
    }

    @Override
    public void gotoPage(int page) {
        AlApp.main_activity.onCustomCommand(31, 0);
    }

    @Override
    public int getCurrentPage() {
        Log.e("OnuxMenuNew", "getCurrentPage");
        return AlApp.ourInstance.getCurrentPage();
    }

    @Override
    public void saveCurrentFontStyleOption() {
        // Pairs with restoreFontStyleOption, which hands the saved style back through
        // ProfileManager.restoreOnyxStyle.
        ProfileManager.saveOnyxStyle();
    }

    @Override
    public void restoreFontStyleOption() {
        ProfileManager.restoreOnyxStyle();
        // Sent unconditionally after the restore, unlike setIndent and the margin steps, where
        // command 100 depends on ProfileManager's result.
        AlApp.main_activity.onCustomCommand(100, 0);
    }

    @Override
    public void toggleParagraphIndent() {
        AlApp.main_activity.onCustomCommand(99, 0);
    }

    @Override
    public void increasePageMargin() {
        // decreasePageMargin passes false to the same setter; in both cases command 100 follows
        // only when setMargin returns true.
        if (ProfileManager.setMargin(true))
            AlApp.main_activity.onCustomCommand(100, 0);
    }

    @Override
    public int getPageMargin() {
        // Translates ProfileManager.getMargins() codes into menu values: -1 gives 10, -3 gives 20
        // and -7 gives 30. Any other code, including 0, reports 0.
        switch (ProfileManager.getMargins()) {
            case -1:
                return 10;
            case -3:
                return 20;
            case -7:
                return 30;
            default:
                return 0;
        }
    }

    @Override
    public void setPageMargin(int margin) {
        // Handles the three values getPageMargin can report besides 0 (10, 20 and 30 send commands
        // 95, 96 and 97). Any other margin, such as 0 or 15, sends nothing.
        switch (margin) {
            case 10:
                AlApp.main_activity.onCustomCommand(95, 0);
                break;
            case 20:
                AlApp.main_activity.onCustomCommand(96, 0);
                break;
            case 30:
                AlApp.main_activity.onCustomCommand(97, 0);
                break;
        }
    }

    @Override
    public void decreasePageMargin() {
        if (ProfileManager.setMargin(false))
            AlApp.main_activity.onCustomCommand(100, 0);
    }

    @Override
    public boolean supportSetFontFace() {
        return true;
    }

    @Override
    public int getTotalPage() {
        Log.e("OnuxMenuNew", "getTotalPage");
        return AlApp.ourInstance.getTotalPage();
    }

    @Override
    public ArrayList<ReadingMode> getSupportedReadingModes() {
        // Callers receive null here, not an empty list.
        return null;
    }

    @Override
    public boolean supportReadingMode() {
        return false;
    }

    @Override
    public ReadingMode getReadingMode() {
        return null;
    }

    @Override
    public void setReadingMode(ReadingMode mode) {
    }

    @Override
    public boolean supportNavigation() {
        return false;
    }

    @Override
    public String getBookName() {
        return AlApp.ourInstance.getTitleBook();
    }

    @Override
    public void quitApplication() {
        // Quitting goes through the activity's pressBackMenu rather than finishing the activity
        // directly.
        AlApp.main_activity.pressBackMenu();
    }

    @Override
    public boolean supportSetFontSize() {
        return true;
    }

    @Override
    public boolean isShowActionBar() {
        return true;
    }

}
