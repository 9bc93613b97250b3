/*
 * Closes the info screen with RESULT_OK and an empty intent; the caller learns only that the
 * change-code-page button was pressed.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class FinishResultListener implements View.OnClickListener {
    final AlReader3FileInfo info;

    FinishResultListener(AlReader3FileInfo info) {
        this.info = info;
    }

    @Override
    public void onClick(View arg0) {
        Intent mIntent = new Intent();
        info.setResult(Activity.RESULT_OK, mIntent);
        info.finish();
    }
}
