/*
 * Dialog button handler that asks the reader view to recalculate in mode 6 at the new position
 * reported by sync0, then closes the dialog.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class AlReader3Activity$14 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$14(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.view.setRecalc(0x6, AlApp.main_sync0.getNewPos(), 0);
        dialog.cancel();
    }
}
