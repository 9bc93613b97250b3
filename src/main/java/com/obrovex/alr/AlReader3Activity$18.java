/*
 * Menu dialog handler that maps items 0, 1 and 2 to commands 61, 65 and 63, run through
 * onCustomCommand with a zero argument. Other indexes run nothing, and the dialog is always
 * cancelled afterwards.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class AlReader3Activity$18 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$18(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0: {
                activity.onCustomCommand(61, 0);
                break;
            }
            case 1: {
                activity.onCustomCommand(65, 0);
                break;
            }
            case 2: {
                activity.onCustomCommand(63, 0);
                break;
            }
            default:
                break;
        }
        dialog.cancel();
    }
}
