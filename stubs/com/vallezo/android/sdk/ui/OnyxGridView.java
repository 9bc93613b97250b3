// Stand-in for the e-ink device SDK's OnyxGridView (not served): a GridView whose paged layout tells its
// number of columns (ContextMenuGridView moves the selection by it).
package com.vallezo.android.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class OnyxGridView extends GridView {

    public OnyxGridView(Context context) {
        super(context);
    }

    public OnyxGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnyxGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PagedAdapter getPagedAdapter() {
        return new PagedAdapter();
    }

    public class PagedAdapter {
        public PageLayout getPageLayout() {
            return new PageLayout();
        }
    }

    public class PageLayout {
        public int getLayoutColumnCount() {
            return Math.max(1, getNumColumns());
        }
    }
}
