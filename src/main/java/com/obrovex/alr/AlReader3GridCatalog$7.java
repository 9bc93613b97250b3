package com.obrovex.alr;

import android.content.DialogInterface;

/**
 * Dialog click listener that cancels its dialog for any button or item index and touches no other
 * state.
 */
class AlReader3GridCatalog$7 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;

    AlReader3GridCatalog$7(AlReader3GridCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
