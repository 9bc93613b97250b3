package com.obrovex.alr;

import android.view.View;

class ShowCiteDialogListener implements View.OnClickListener {
    final AlReader3Cite cite;

    ShowCiteDialogListener(AlReader3Cite cite) {
        this.cite = cite;
    }

    /**
     * The literal 1 must stay equal to AlReader3Cite.IDD_PART.
     */
    @Override
    public void onClick(View arg0) {
        // dialog id of the cite folder chooser
        cite.showDialog(1);
    }
}
