// Stand-in for the e-ink device SDK's OnyxItemURI (not served): the address of a library item, of which
// OnyxBaseItemData reads the name.
package com.vallezo.android.sdk.data;

public class OnyxItemURI {

    private final String mName;

    public OnyxItemURI(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
