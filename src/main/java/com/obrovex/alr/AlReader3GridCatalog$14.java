package com.obrovex.alr;

import android.content.DialogInterface;

/**
 * Dialog click listener that does nothing but cancel the dialog it came from, whichever button or
 * item index was clicked.
 */
class AlReader3GridCatalog$14 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;

    AlReader3GridCatalog$14(AlReader3GridCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
