/*
 * Menu dialog handler that maps items 0 to 4 to commands 67, 68, 69, 70 and 59, run through
 * onCustomCommand with a zero argument. Other indexes run nothing, and the dialog is cancelled
 * whichever item was chosen.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class AlReader3Activity$23 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$23(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0: {
                activity.onCustomCommand(67, 0);
                break;
            }
            case 1: {
                activity.onCustomCommand(68, 0);
                break;
            }
            case 2: {
                activity.onCustomCommand(69, 0);
                break;
            }
            case 3: {
                activity.onCustomCommand(70, 0);
                break;
            }
            case 4: {
                activity.onCustomCommand(59, 0);
                break;
            }
            default:
                break;
        }
        dialog.cancel();
    }
}
