/*
 * Dialog button handler that applies one fixed font name, given at construction, as font 0. It
 * then rebuilds fonts and layout in the same order as the list handler in AlReader3Activity$31 and
 * closes the dialog.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class AlReader3Activity$32 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;
    final String fontName;

    AlReader3Activity$32(AlReader3Activity activity, String fontName) {
        this.activity = activity;
        this.fontName = fontName;
    }

    @Override
    public void onClick(DialogInterface dialog, int n) {
        ProfileManager.setFontName(0, fontName);
        AlStack.clearPrevPosition();
        activity.reinitFontArray();
        AlFont.reCreateAll();
        activity.view.setRecalc(8, -1, 0);
        dialog.cancel();
    }
}
