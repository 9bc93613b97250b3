/*
 * Handler for a context menu of reader commands. Items 0 and 1 close the dialog first and post
 * commands 46 and 4 to run on a later message-loop turn. Items 2 to 10 run commands 7, 14, 15, 54,
 * 91, 61, 60, 22 and 5 at once, and then close the dialog.
 */
package com.obrovex.alr;

import android.content.DialogInterface;
import android.os.Handler;

class AlReader3Activity$34 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$34(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Word and selection mode would end when the dialog's dismiss listener lays the page
            // out again, so these two commands run after it.
            case 0:
            case 1: {
                dialog.cancel();
                final int command = which == 0 ? 46 : 4;
                // new Handler() binds to the looper of the thread that delivered the click, so the
                // command runs only after the work queued by the cancel has been handled.
                new Handler().post(new Runnable() {
                    public void run() {
                        activity.onCustomCommand(command, 0);
                    }
                });
                // Returning here skips the second cancel at the end of the method.
                return;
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
        // Indexes outside 0 to 10 run nothing but still close the dialog.
        dialog.cancel();
    }
}
