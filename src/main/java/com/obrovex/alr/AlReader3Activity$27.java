/*
 * Dialog handler for reading-position sync. Item 0 logs a manual read and starts a
 * SyncPositionTask with flag 0 and one empty string argument. Item 1 writes the current sync
 * position through writeSyncPos(true).
 */
package com.obrovex.alr;

import android.content.DialogInterface;
import android.util.Log;

import java.io.IOException;

class AlReader3Activity$27 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$27(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0: {
                Log.e("SYNC READ", "Manual");
                new AlReader3Activity.SyncPositionTask(activity, (byte) 0).execute(new String[]{""});
                break;
            }
            case 1: {
                // An IOException from the write is only printed, and the dialog still closes.
                try {
                    AlApp.ourInstance.writeSyncPos(true);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
        dialog.cancel();
    }
}
