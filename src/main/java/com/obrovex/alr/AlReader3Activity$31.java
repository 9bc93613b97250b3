/*
 * List click handler for the font picker. The clicked position is turned into a font name, saved
 * as font 0 and marked as the selected row, and then the fonts and layout are rebuilt.
 */
package com.obrovex.alr;

import android.view.View;
import android.widget.AdapterView;

class AlReader3Activity$31 implements AdapterView.OnItemClickListener {
    final AlReader3Activity activity;
    final ArrayAdapterSingleChoice adapter;

    AlReader3Activity$31(AlReader3Activity activity, ArrayAdapterSingleChoice adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int n, long n2) {
        ProfileManager.setFontName(0, AlFont.getFontNameByNumber(n));
        adapter.setSelected(n);
        // The previous position is cleared and the font array and all fonts are rebuilt before the
        // mode 8 recalculation that lays the text out with them.
        AlStack.clearPrevPosition();
        activity.reinitFontArray();
        AlFont.reCreateAll();
        activity.view.setRecalc(8, -1, 0);
    }
}
