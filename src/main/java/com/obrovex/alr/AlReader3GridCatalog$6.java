package com.obrovex.alr;

import android.content.DialogInterface;

/**
 * Dispatches a choice from a filter menu: index 0 clears every library filter and refreshes at
 * once, while indices 1 to 5 each open another dialog by id.
 */
class AlReader3GridCatalog$6 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;

    AlReader3GridCatalog$6(AlReader3GridCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Each dialog is removed before being shown so the activity builds it afresh instead of
        // reusing a cached one; indices do not equal ids, e.g. 3 opens dialog 5 and 5 opens dialog
        // 10.
        switch (which) {
            case 0:
                AlApp.main_library.filterLang = null;
                // The text filter is cleared through the library call with null rather than by
                // setting a field.
                AlApp.main_library.makeFilterTextReal(null, true);
                AlApp.main_library.filterBeNew = 0;
                AlApp.main_library.filterGanre = 0;
                AlApp.main_library.filterYear = -1;
                AlReader3GridCatalog.refreshCatalog(catalog);
                break;
            case 5:
                catalog.removeDialog(10);
                catalog.showDialog(10);
                break;
            case 1:
                catalog.removeDialog(2);
                catalog.showDialog(2);
                break;
            case 2:
                catalog.removeDialog(3);
                catalog.showDialog(3);
                break;
            case 4:
                catalog.removeDialog(4);
                catalog.showDialog(4);
                break;
            case 3:
                catalog.removeDialog(5);
                catalog.showDialog(5);
                break;
        }

        // Reached for every index, including any the switch does not list.
        dialog.cancel();
    }
}
