package com.obrovex.alr;

import android.content.DialogInterface;

/**
 * Jumps the catalog to the entry picked from catalog.listGoto by setting the library's state,
 * flet_first and name_one, calling a present method, and refreshing.
 */
class AlReader3GridCatalog$8 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;

    AlReader3GridCatalog$8(AlReader3GridCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlReader3GridCatalog$OneFileItem itm = catalog.listGoto.get(which);
        // rst 1 selects state 3 with getPresentAuthor and rst 2 selects state 19 with
        // getPresentSeries; any other rst only closes the dialog.
        if (itm.rst == 1) {
            AlApp.main_library.state = 3;
            // Only the low 16 bits of itm.id are kept, so id 0x12345 gives 0x2345.
            AlApp.main_library.flet_first = 0xffff & itm.id;
            AlApp.main_library.name_one = itm.name;
            AlApp.main_library.getPresentAuthor();
            AlReader3GridCatalog.refreshCatalog(catalog);
        } else if (itm.rst == 2) {
            AlApp.main_library.state = 19;
            AlApp.main_library.flet_first = 0xffff & itm.id;
            AlApp.main_library.name_one = itm.name;
            AlApp.main_library.getPresentSeries();
            AlReader3GridCatalog.refreshCatalog(catalog);
        }

        dialog.cancel();
    }
}
