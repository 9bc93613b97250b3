/*
 * Dialog click handler with an empty body: the click neither cancels the dialog nor changes any
 * state.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class AlReader3Activity$20 implements DialogInterface.OnClickListener {
    final AlReader3Activity activity;

    AlReader3Activity$20(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
