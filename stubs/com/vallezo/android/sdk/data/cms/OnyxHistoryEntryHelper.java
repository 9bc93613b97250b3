// Stand-in for the e-ink device SDK's OnyxHistoryEntryHelper (not served): the device library's reading
// history. A phone has no such library, so nothing is recorded.
package com.vallezo.android.sdk.data.cms;

import android.content.Context;

public class OnyxHistoryEntryHelper {

    public static boolean recordFinishReading(Context context, OnyxBookProgress progress) {
        return false;
    }
}
