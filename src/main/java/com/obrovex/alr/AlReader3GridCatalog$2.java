package com.obrovex.alr;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

/**
 * Confirms deletion of the catalog entry at catalog.deletedId: it deletes the backing file from
 * disk, asks the library to drop its record, shows a toast if either part failed, then calls
 * verifyLevel on the catalog.
 */
class AlReader3GridCatalog$2 implements DialogInterface.OnClickListener {
    final AlReader3GridCatalog catalog;

    AlReader3GridCatalog$2(AlReader3GridCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlReader3GridCatalog$OneFileItem itm = null;
        try {
            // A failed lookup, such as a stale index, is only logged and leaves itm null, which
            // then counts as a failed delete.
            itm = (AlReader3GridCatalog$OneFileItem) catalog.mAdapter.getItem(catalog.deletedId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean res1 = false;
        boolean res2 = false;
        if (itm != null) {
            res1 = true;

            // strip the part after ':' (path inside an archive)
            String secondName;
            // For an archive entry such as "books.zip:inner.fb2" only "books.zip" is deleted, so
            // the whole archive goes with it.
            if ((itm.fname.indexOf(':')) != -1)
                secondName = itm.fname.substring(0, itm.fname.indexOf(':'));
            else
                secondName = itm.fname;

            File fd = new File(secondName);
            String s = AlApp.ourInstance.getOpenFileName();
            // A path that is not an existing file leaves res1 true; an existing file is deleted
            // only if writable and the open file's name does not start with this path.
            if (fd.isFile() && fd.exists())
                res1 = fd.canWrite() && (s == null || !s.startsWith(secondName)) && fd.delete();
            // The library record is removed by itm.rst even when the file on disk was kept.
            res2 = AlApp.main_library.deleteFile(itm.rst);
        }

        if (!res1 || !res2) {
            Toast.makeText(AlApp.main_context, AlApp.main_resource.getString(R.string.error_file_delete),
                    Toast.LENGTH_SHORT).show();
        }

        catalog.verifyLevel();

        dialog.cancel();
    }
}
