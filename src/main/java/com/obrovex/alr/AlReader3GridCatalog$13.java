package com.obrovex.alr;

import android.content.DialogInterface;

/**
 * Sets the library's genre filter from the picked list index, refreshes the catalog and closes the
 * dialog.
 */
class AlReader3GridCatalog$13 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;

    AlReader3GridCatalog$13(AlReader3GridCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Index 0 clears the filter; index n becomes the single bit 1 << n, so 3 stores 8.
        if(which != 0)
            AlApp.main_library.filterGanre = 1 << which;
        else
            AlApp.main_library.filterGanre = 0;

        AlReader3GridCatalog.refreshCatalog(catalog);

        dialog.cancel();
    }
}
