package com.obrovex.alr;

import android.content.DialogInterface;

/**
 * Stores the picked index directly as the library's filterBeNew value, refreshes the catalog, then
 * closes the dialog; index 0 matches the value the reset in AlReader3GridCatalog$6 writes.
 */
class AlReader3GridCatalog$15 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;

    AlReader3GridCatalog$15(AlReader3GridCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlApp.main_library.filterBeNew = which;

        AlReader3GridCatalog.refreshCatalog(catalog);

        dialog.cancel();
    }
}
