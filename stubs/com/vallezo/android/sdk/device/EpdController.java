// Stand-in for the e-ink device SDK's EpdController (not served): the update modes of an e-ink panel
// and the static calls the program makes, passed on to DeviceInfo.currentDevice. Without an e-ink
// screen a refresh is a plain invalidate and the Regal and partial-update switches do nothing.
package com.vallezo.android.sdk.device;

import android.view.View;

public class EpdController {

    public enum UpdateMode { GU, GU_FAST, GC, DW, ANIMATION, ANIMATION_QUALITY, GC4, REGAL, REGAL_D }

    public enum EPDMode { AUTO, FULL, TEXT, AUTO_PART }

    public enum UpdateScheme { SNAPSHOT, QUEUE, QUEUE_AND_MERGE }

    public enum UpdatePolicy { Automatic, GUIntervally }

    public static boolean supportRegal() {
        return DeviceInfo.currentDevice.supportRegal();
    }

    public static void enableRegal() {
    }

    public static void disableRegal() {
    }

    public static void setForcePartialUpdate(View view, boolean enable) {
    }

    public static void invalidate(View view, UpdateMode mode) {
        DeviceInfo.currentDevice.invalidate(view, mode);
    }

    public static void refreshScreen(View view, UpdateMode mode) {
        DeviceInfo.currentDevice.refreshScreen(view, mode);
    }
}
