package com.obrovex.alr;

import android.content.DialogInterface;

/**
 * Closes the shared library and ends the catalog activity with result code 2.
 */
class AlReader3GridCatalog$4 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;

    AlReader3GridCatalog$4(AlReader3GridCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The grid's adapter is detached first so the grid holds no adapter while the library
        // behind it is closed and nulled.
        catalog.mGrid.setAdapter(null);

        try {
            // Close errors are only logged; main_library is set to null whether or not close
            // succeeded.
            if (AlApp.main_library != null)
                AlApp.main_library.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlApp.main_library = null;

        catalog.setResult(2, null);
        catalog.finish();

        dialog.cancel();
    }
}
