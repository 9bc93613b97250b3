/*
 * Menu dialog handler that turns the chosen item index into a reader command and runs it through
 * onCustomCommand with a zero argument. Items 0 to 4 map to commands 74, 77, 13, 44 and 32. Any
 * other index runs nothing, and the dialog is cancelled in every case.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class AlReader3Activity$16 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$16(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0: {
                activity.onCustomCommand(74, 0);
                break;
            }
            case 1: {
                activity.onCustomCommand(77, 0);
                break;
            }
            case 2: {
                activity.onCustomCommand(13, 0);
                break;
            }
            case 3: {
                activity.onCustomCommand(44, 0);
                break;
            }
            case 4: {
                activity.onCustomCommand(32, 0);
                break;
            }
            default:
                break;
        }
        dialog.cancel();
    }
}
