/*
 * Routes the image save button to actionSave, just as the save menu item does.
 */
package com.obrovex.alr;

import android.view.View;

class SaveCiteListener implements View.OnClickListener {
    final AlReader3Cite cite;

    SaveCiteListener(AlReader3Cite cite) {
        this.cite = cite;
    }

    @Override
    public void onClick(View arg0) {
        cite.actionSave();
    }
}
