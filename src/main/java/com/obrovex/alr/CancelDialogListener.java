/*
 * Negative button of the cite folder dialog; it only cancels the dialog, and the stored activity
 * is not used.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final AlReader3Cite cite;

    CancelDialogListener(AlReader3Cite cite) {
        this.cite = cite;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
