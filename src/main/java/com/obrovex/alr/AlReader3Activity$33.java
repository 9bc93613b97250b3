/*
 * Dialog button handler that just cancels the dialog, with no effect on the reader or its
 * settings.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class AlReader3Activity$33 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$33(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
