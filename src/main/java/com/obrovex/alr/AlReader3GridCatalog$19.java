package com.obrovex.alr;

import android.content.DialogInterface;

/**
 * Applies a year filter picked from a list of year strings, refreshes the catalog and closes the
 * dialog.
 */
class AlReader3GridCatalog$19 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;
    final String[] years;

    AlReader3GridCatalog$19(AlReader3GridCatalog catalog, String[] years) {
        this.catalog = catalog;
        this.years = years;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Index 0 means no filter and is stored as -1; any other entry is parsed with
        // Integer.parseInt, so a non-numeric years entry throws NumberFormatException here.
        if(which != 0)
            AlApp.main_library.filterYear = Integer.parseInt(years[which]);
        else
            AlApp.main_library.filterYear = -1;

        AlReader3GridCatalog.refreshCatalog(catalog);

        dialog.cancel();
    }
}
