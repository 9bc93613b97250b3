// Stand-in for the e-ink device SDK's StringUtils (not served).
package com.vallezo.android.sdk.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
