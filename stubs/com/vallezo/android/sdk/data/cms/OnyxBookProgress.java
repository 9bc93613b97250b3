// Stand-in for the e-ink device SDK's OnyxBookProgress (not served): the reading progress of a book in
// the device library, current page of total pages.
package com.vallezo.android.sdk.data.cms;

public class OnyxBookProgress {

    private final int mCurrentPage;
    private final int mTotalPage;

    public OnyxBookProgress(int currentPage, int totalPage) {
        mCurrentPage = currentPage;
        mTotalPage = totalPage;
    }
}
