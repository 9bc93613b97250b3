// Stand-in for the e-ink device SDK's DialogScreenRefresh (not served): only its default number of
// page turns between two full e-ink refreshes is read.
package com.vallezo.android.sdk.ui.dialog;

public class DialogScreenRefresh {

    public static final int DEFAULT_INTERVAL_COUNT = 7;
}
