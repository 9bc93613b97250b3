package com.vallezo.android.sdk.data;

/**
 * For any item with unique id, provide a base class implement it.
 * The item instance must be initialized with a valid OnyxItemURI instance.
 */
public class OnyxBaseItemData {
    private OnyxItemURI mURI = null;

    private Object mTag = null;

    public OnyxBaseItemData(OnyxItemURI URI) {
        // This is checked only when assertions are enabled. Otherwise a null URI is stored, and
        // match then throws NullPointerException.
        assert URI!=null;
        mURI = URI;
    }

    public Object getTag() {
        return mTag;
    }

    public OnyxItemURI getURI() {
        return mURI;
    }

    // check whether the item name contains the keyword, ignoring case.
    public boolean match(String keyword) {
        // A null keyword throws NullPointerException; an empty keyword matches every item.
        return mURI.getName().toUpperCase().contains(keyword.toUpperCase());
    }

    public void setTag(Object tag) {
        this.mTag = tag;
    }

    public void setURI(OnyxItemURI URI) {
        this.mURI = URI;
    }
}
