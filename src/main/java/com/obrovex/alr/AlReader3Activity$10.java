/*
 * Dialog button handler that clears the sync0 need flag, queues task 18 on the activity's task
 * manager with a null extra, and closes the dialog.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class AlReader3Activity$10 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$10(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlApp.main_sync0.setNeed(false);
        activity.taskManager.setupTask(new Task(18), null);
        dialog.cancel();
    }
}
