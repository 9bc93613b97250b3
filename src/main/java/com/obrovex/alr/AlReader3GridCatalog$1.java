/*
 * Forwards each item click from the adapter view to the catalog, whose myListItemClick receives
 * the same parent, view, position and id.
 */
package com.obrovex.alr;

import android.view.View;
import android.widget.AdapterView;

class AlReader3GridCatalog$1 implements AdapterView.OnItemClickListener {
    final AlReader3GridCatalog catalog;

    AlReader3GridCatalog$1(AlReader3GridCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        catalog.myListItemClick(parent, view, position, id);
    }
}
