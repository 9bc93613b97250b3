/*
 * Forwards each item click on the favorites grid to the activity's myListItemClick, passing all
 * four click arguments through unchanged.
 */
package com.obrovex.alr;

import android.view.View;
import android.widget.AdapterView;

class AlReader3GridFavor$1 implements AdapterView.OnItemClickListener {
    final AlReader3GridFavor favor;

    AlReader3GridFavor$1(AlReader3GridFavor favor) {
        this.favor = favor;
    }

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        favor.myListItemClick(adapterview, view, i, l);
    }
}
