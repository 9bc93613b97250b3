package com.obrovex.alr;

import android.content.DialogInterface;

/**
 * Handler for an eleven-item command menu.
 */
class AlReader3Activity$34 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$34(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Indexes 0 to 10 each map to one command number. The item order in the dialog must match
        // this switch, or the wrong command runs. Other indexes only close the dialog.
        switch (which) {
            case 0: {
                activity.onCustomCommand(46, 0);
                break;
            }
            case 1: {
                activity.onCustomCommand(4, 0);
                break;
            }
            case 2: {
                activity.onCustomCommand(7, 0);
                break;
            }
            case 3: {
                activity.onCustomCommand(14, 0);
                break;
            }
            case 4: {
                activity.onCustomCommand(15, 0);
                break;
            }
            case 5: {
                activity.onCustomCommand(54, 0);
                break;
            }
            case 6: {
                activity.onCustomCommand(91, 0);
                break;
            }
            case 7: {
                activity.onCustomCommand(61, 0);
                break;
            }
            case 8: {
                activity.onCustomCommand(60, 0);
                break;
            }
            case 9: {
                activity.onCustomCommand(22, 0);
                break;
            }
            case 10: {
                activity.onCustomCommand(5, 0);
                break;
            }
            default:
                break;
        }
        dialog.cancel();
    }
}
