/*
 * Dialog button handler that shuts the whole app down. It forces partial e-ink updates on the
 * reader view, closes the application, finishes the activity and then ends the process.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

import com.vallezo.android.sdk.device.EpdController;

class AlReader3Activity$12 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$12(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EpdController.setForcePartialUpdate(activity.view, true);
        AlApp.ourInstance.closeApplication();
        activity.finish();
        System.exit(0);
        dialog.cancel();
    }
}
