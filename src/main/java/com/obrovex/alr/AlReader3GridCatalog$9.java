package com.obrovex.alr;

import android.content.DialogInterface;

/**
 * Does the same jump from catalog.listGoto as AlReader3GridCatalog$8 but without calling
 * getPresentAuthor or getPresentSeries: rst picks state 3 or 19, then flet_first and name_one are
 * set and the catalog refreshed.
 */
class AlReader3GridCatalog$9 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;

    AlReader3GridCatalog$9(AlReader3GridCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlReader3GridCatalog$OneFileItem itm = catalog.listGoto.get(which);
        if (itm.rst == 1) {
            AlApp.main_library.state = 3;
        } else if (itm.rst == 2) {
            AlApp.main_library.state = 19;
        } else {
            // Entries with any rst other than 1 or 2 close the dialog without touching library
            // state.
            dialog.cancel();
            return;
        }
        // Masked to the low 16 bits, so id 0x10005 becomes 5.
        AlApp.main_library.flet_first = 0xffff & itm.id;
        AlApp.main_library.name_one = itm.name;
        AlReader3GridCatalog.refreshCatalog(catalog);
        dialog.cancel();
    }
}
