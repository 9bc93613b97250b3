/*
 * Dialog handler for choosing the e-ink limit. The chosen label is parsed as a number and stored
 * under pref_eink_max, then the view recalculates in mode 8.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class AlReader3Activity$29 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;
    final String[] items;

    AlReader3Activity$29(AlReader3Activity activity, String[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Falls back to 7 when the selected item is not a number
        int n = 7;
        try {
            // The catch takes any exception, so an index outside items also stores 7.
            n = Integer.parseInt(items[which]);
        } catch (Exception ex) {
        }
        PrefManager.setInt(R.string.pref_eink_max, n);
        activity.view.setRecalc(8, -1, 0);
        dialog.cancel();
    }
}
