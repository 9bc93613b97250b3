/*
 * Dialog button handler that clears the current selection in the reader view and closes the
 * dialog.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class AlReader3Activity$24 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$24(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.view.clearSelect();
        dialog.cancel();
    }
}
