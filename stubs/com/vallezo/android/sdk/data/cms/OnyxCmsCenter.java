// Stand-in for the e-ink device SDK's OnyxCmsCenter (not served): the device library's book database.
// A phone has no such library: nothing is found and nothing is stored.
package com.vallezo.android.sdk.data.cms;

import android.content.Context;

public class OnyxCmsCenter {

    public static OnyxMetadata getMetadata(Context context, String path) {
        return null;
    }

    public static boolean updateMetadata(Context context, OnyxMetadata metadata) {
        return false;
    }

    public static boolean insertMetadata(Context context, OnyxMetadata metadata) {
        return false;
    }
}
