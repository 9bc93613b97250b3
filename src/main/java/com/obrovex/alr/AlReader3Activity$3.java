/*
 * One-shot layout listener that forces a full GC e-ink refresh of vis_all0 after the next layout
 * pass and then unregisters itself.
 */
package com.obrovex.alr;

import android.view.ViewTreeObserver;

import com.vallezo.android.sdk.device.EpdController;

class AlReader3Activity$3 implements ViewTreeObserver.OnGlobalLayoutListener {
    final AlReader3Activity activity;

    AlReader3Activity$3(AlReader3Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        try {
            EpdController.refreshScreen(activity.vis_all0, EpdController.UpdateMode.GC);
            // Removal comes after the refresh, so if the refresh throws, the listener stays
            // registered and tries again on the next layout.
            activity.vis_all0.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } catch (Exception ex) {
        }
    }
}
