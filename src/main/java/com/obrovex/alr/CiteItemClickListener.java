/*
 * Writes the picked folder name onto the cite button, which actionSave later prefixes to the text,
 * and then closes the dialog.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

class CiteItemClickListener implements DialogInterface.OnClickListener {
    final AlReader3Cite cite;
    final String[] items;

    CiteItemClickListener(AlReader3Cite cite, String[] items) {
        this.cite = cite;
        this.items = items;
    }

    public void onClick(DialogInterface dialog, int item) {
        cite.btn.setText(items[item]);
        dialog.cancel();
    }
}
