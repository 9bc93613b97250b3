// Stand-in for the e-ink device SDK's OnyxSysCenter (not served): the device's system settings. A phone
// keeps no e-ink full-refresh interval, so the caller's default is the answer.
package com.vallezo.android.sdk.data.sys;

import android.content.Context;

public class OnyxSysCenter {

    public static int getScreenUpdateGCInterval(Context context, int defaultValue) {
        return defaultValue;
    }
}
