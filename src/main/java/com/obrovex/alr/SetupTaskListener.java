/*
 * Starts a Task built with 5 on the info screen's manager; completion is reported through
 * onTaskComplete.
 */
package com.obrovex.alr;

import android.view.View;

class SetupTaskListener implements View.OnClickListener {
    final AlReader3FileInfo info;

    SetupTaskListener(AlReader3FileInfo info) {
        this.info = info;
    }

    @Override
    public void onClick(View arg0) {
        info.mAsyncTaskManager.setupTask(new Task(5), null);
    }
}
