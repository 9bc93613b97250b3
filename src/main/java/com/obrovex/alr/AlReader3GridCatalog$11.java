package com.obrovex.alr;

import android.content.DialogInterface;

/**
 * Applies a language filter chosen from a list to the shared library, then refreshes the catalog
 * and closes the dialog.
 */
class AlReader3GridCatalog$11 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;
    final String[] langs;

    AlReader3GridCatalog$11(AlReader3GridCatalog catalog, String[] langs) {
        this.catalog = catalog;
        this.langs = langs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Index 0 clears the filter to null; any other index stores langs[which], so langs must
        // follow the dialog's item order.
        if(which != 0)
            AlApp.main_library.filterLang = langs[which];
        else {
            AlApp.main_library.filterLang = null;
        }

        AlReader3GridCatalog.refreshCatalog(catalog);

        dialog.cancel();
    }
}
