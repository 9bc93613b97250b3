/*
 * Connects an external reader menu interface to the reader activity. Most actions are forwarded as
 * numeric commands to readerActivity.onCustomCommand. State queries read from ProfileManager and
 * AlApp, and pause, stop and status for text-to-speech go straight to TTSData. A search with a
 * pattern is checked first, then stored as a preference and queued as Task 4. Navigation, zoom,
 * reflow and several view methods do nothing, and their capability flags report false.
 */
package com.obrovex.alr;

import android.content.pm.ActivityInfo;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obrovex.formats.AlSymbols;
import com.vallezo.android.sdk.reader.PagingMode;
import com.vallezo.android.sdk.ui.dialog.data.IReaderMenuHandler;

import java.util.ArrayList;

public class EInkReaderMenuHandler implements IReaderMenuHandler {
    /**
     * Receives every forwarded command; it is set once in the constructor.
     */
    private AlReader3Activity readerActivity;

    public EInkReaderMenuHandler(final AlReader3Activity readerActivity) {
        this.readerActivity = readerActivity;
    }

    /**
     * Counts the characters that are letters, digits or punctuation according to AlSymbols,
     * excluding '?' explicitly, and accepts the pattern when there are at least two. For example,
     * "a?" counts 1 and is rejected, while "ab" counts 2 and is accepted.
     */
    private boolean correct2find(final String pattern) {
    	int i = 0;
    	for (int s=0 ; s<pattern.length() ; s++)
    		if (pattern.charAt(s) != '?' && (AlSymbols.isLetterOrDigit(pattern.charAt(s)) || AlSymbols.isPunctuation(pattern.charAt(s)))) i++;
    	return i >= 2;
    }

	@Override
	public boolean canChangeFontFace() {
		return true;
	}

	@Override
	public boolean canNextNavigation() {
		return false;
	}

	@Override
	public boolean canNextPage() {
		return true;
	}

	@Override
	public boolean canPreviousNavigation() {
		return false;
	}

	@Override
	public boolean canPreviousPage() {
		return true;
	}

	@Override
	public void previousPage() {
		readerActivity.onCustomCommand(19, 0);
	}

	@Override
	public void nextPage() {
		readerActivity.onCustomCommand(17, 0);
	}

	@Override
	public ArrayList<PagingMode> getReadingModeSupportList() {
		ArrayList<PagingMode> pagingModes = new ArrayList<PagingMode>();
		
		pagingModes.add(PagingMode.Hard_Pages);
		pagingModes.add(PagingMode.Hard_Pages_2Up);
				
		return pagingModes;
	}

	@Override
	public PagingMode getReadingMode() {
		// A nonzero two-column profile value maps to the 2-up mode and anything else to single
		// pages.
		if (ProfileManager.isTwoColumn() != 0)
			return PagingMode.Hard_Pages_2Up;
		else
			return PagingMode.Hard_Pages; 
	}

	@Override
	public void setReadingMode(PagingMode mode) {

		// Modes other than the two listed send no command.
		if (mode == PagingMode.Hard_Pages_2Up) {
			readerActivity.onCustomCommand(89, 0);
		} else if (mode == PagingMode.Hard_Pages) {
			readerActivity.onCustomCommand(88, 0);
		}
	}

	@Override
	public void changeRotationScreen(final int orientation) {
		// Orientations other than the five listed send no command, but the recalculation below
		// still runs.
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
			readerActivity.onCustomCommand(94, 0);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			readerActivity.onCustomCommand(80, 0);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			readerActivity.onCustomCommand(79, 0);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			readerActivity.onCustomCommand(82, 0);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			readerActivity.onCustomCommand(81, 0);
			break;
		}

		// Asks the view to recalculate after the orientation command. Any exception, such as a
		// missing view, is ignored so the menu call still returns normally.
		try {
			readerActivity.view.setRecalc(1, -1, 0);
		} catch (Exception e) {}

	}

	@Override
	public void decreaseFontSize() {
		readerActivity.onCustomCommand(15, 0);
	}

	@Override
	public void changeFontsize(FontSizeProperty property) {

	}

	@Override
	public String getBookName() {
		return AlApp.ourInstance.getTitleBook();
	}

	@Override
	public String getFontFace() {
		return ProfileManager.getFontName(0);
	}

	@Override
	public int getPageCount() {
		return AlApp.ourInstance.getTotalPage();
	}

	@Override
	public int getPageIndex() {
		return AlApp.ourInstance.getCurrentPage();
	}

	@Override
	public void gotoPage(int i) {

	}

	@Override
	public void increaseFontSize() {
		readerActivity.onCustomCommand(14, 0);
	}

	@Override
	public boolean isFontEmboldenOn() {
		return ProfileManager.getFontBold(0);
	}

	@Override
	public boolean isFullscreen() {
		// in_fullscreen is an int flag, and any nonzero value counts as fullscreen.
		return AlApp.in_fullscreen != 0;
	}

	@Override
	public boolean isSmartReflow() {
		return false;
	}

	@Override
	public void nextNavigation() {

	}

	@Override
	public void previousNavigation() {

	}

	@Override
	public void rotationScreen(int i) {

	}

	@Override
	public void searchContent() {
		readerActivity.onCustomCommand(3, 0);
	}

	@Override
	public void searchContent(String pattern) {
		// Patterns with fewer than two usable characters are rejected with a toast, and no search
		// starts.
		if (correct2find(pattern)) {
	    	// The pattern is saved under this preference id before Task 4 is handed to the
	    	// activity's task manager.
	    	PrefManager.setString(2131624578, pattern);
	        readerActivity.taskManager.setupTask(new Task(4), null);
		} else {
			Toast.makeText(AlApp.main_activity, R.string.reader_search_length, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void setSmartReflow(boolean b) {

	}

	@Override
	public void setFontFace() {
		readerActivity.onCustomCommand(87, 0);
	}

	@Override
	public void setLineSpacing(LineSpacingProperty property) {
		// Each of the five spacing properties maps to its own command; any other value is ignored.
		if (property == LineSpacingProperty.decreases) {
			readerActivity.onCustomCommand(29, 0);
		} else if (property == LineSpacingProperty.enlarge) {
			readerActivity.onCustomCommand(28, 0);
		} else if (property == LineSpacingProperty.normal) {
			readerActivity.onCustomCommand(83, 0);
		} else if (property == LineSpacingProperty.small) {
			readerActivity.onCustomCommand(85, 0);
		} else if (property == LineSpacingProperty.big) {
			readerActivity.onCustomCommand(84, 0);
		}
	}

	@Override
	public void showGoToPageDialog() {
		readerActivity.onCustomCommand(31, 0);
	}

	@Override
	public void showSetFontView() {

	}

	@Override
	public void toggleFontEmbolden() {
		readerActivity.onCustomCommand(86, 0);
	}

	@Override
	public void toggleFullscreen() {
		readerActivity.onCustomCommand(7, 0);
	}

	@Override
	public void updateCurrentPage(LinearLayout linearLayout) {

	}

	@Override
	public void zoomBySelection() {

	}

	@Override
	public void zoomByTwoPoints() {

	}

	@Override
	public void zoomByValue(double v) {

	}

	@Override
	public void zoomIn() {

	}

	@Override
	public void zoomOut() {

	}

	@Override
	public void zoomToHeight() {

	}

	@Override
	public void zoomToPage() {

	}

	@Override
	public void zoomToWidth() {

	}

	@Override
	public boolean showSpacingSettings() {
		return true;
	}

	@Override
	public boolean showZoomSettings() {
		return false;
	}

	@Override
	public void addOrDeleteBookmark() {

	}

	@Override
	public void showTTsView() {

	}

	@Override
	public void ttsInit() {

	}

	@Override
	public void ttsSpeak() {
		// Speaking starts through an activity command, while pause, stop and status below call
		// TTSData directly.
		readerActivity.onCustomCommand(91, 0);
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
	public boolean ttsIsSpeaking() {
		return TTSData.isSpeaking();
	}

	@Override
	public void startDictionary() {
		readerActivity.onCustomCommand(46, 0);
	}

	@Override
	public void showBookMarks() {
		readerActivity.onCustomCommand(63, 0);
	}

	@Override
	public void showLineSpacingView() {

	}

	@Override
	public void showReaderSettings() {
		readerActivity.onCustomCommand(2, 0);
	}

	@Override
	public void showTOC() {
		readerActivity.onCustomCommand(6, 0);
	}

	@Override
	public void showAnnotation() {
		readerActivity.onCustomCommand(77, 0);
	}

	@Override
	public boolean hasBookmark() {
		return false;
	}

	@Override
	public boolean canSmartReflow() {
		return false;
	}

	@Override
	public void setScreenRefresh() {
		readerActivity.onCustomCommand(90, 0);
	}
}
