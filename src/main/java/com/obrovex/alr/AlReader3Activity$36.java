/*
 * Menu dialog handler that maps items 0, 1 and 2 to commands 1, 30 and 33, run through
 * onCustomCommand with a zero argument. Other indexes run nothing, and the dialog is cancelled
 * afterwards in every case.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class AlReader3Activity$36 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$36(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0: {
                activity.onCustomCommand(1, 0);
                break;
            }
            case 1: {
                activity.onCustomCommand(30, 0);
                break;
            }
            case 2: {
                activity.onCustomCommand(33, 0);
                break;
            }
            default:
                break;
        }
        dialog.cancel();
    }
}
