// Stand-in for the e-ink device SDK's OnyxBookProgress (not served): the reading progress of a book in
// the device library, current page of total pages. A phone has no such library to pass it to.
package com.vallezo.android.sdk.data.cms;

public class OnyxBookProgress {

    public OnyxBookProgress(int currentPage, int totalPage) {
    }
}
