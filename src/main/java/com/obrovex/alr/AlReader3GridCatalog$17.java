package com.obrovex.alr;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Handles confirmation of a text-filter dialog: the typed text is passed to the library, applied
 * when accepted, and otherwise rejected with a short toast.
 */
class AlReader3GridCatalog$17 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;
    final EditText input;

    AlReader3GridCatalog$17(AlReader3GridCatalog catalog, EditText input) {
        this.catalog = catalog;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String s = input.getText().toString();
        // Empty text skips the check and is applied at once; otherwise the call with false decides
        // acceptance, and only then is the call with true made and the catalog refreshed.
        if (s == null || s.length() == 0 || AlApp.main_library.makeFilterTextReal(s, false)) {
            AlApp.main_library.makeFilterTextReal(s, true);
            AlReader3GridCatalog.refreshCatalog(catalog);
        } else {
            Toast.makeText(catalog.getApplicationContext(), R.string.alert_bad_pattern, Toast.LENGTH_SHORT).show();
            // A rejected pattern leaves the library filter and the catalog untouched, and cancel
            // is not called.
            return;
        }

        dialog.cancel();
    }
}
