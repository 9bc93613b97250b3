// Stand-in for the e-ink device SDK's PagingMode (not served): how a document is paged (one page or two
// pages side by side); sent through the render service's Parcel as its ordinal.
package com.vallezo.android.sdk.reader;

import android.os.Parcel;
import android.os.Parcelable;

public enum PagingMode implements Parcelable {
    Hard_Pages, Hard_Pages_2Up;

    public static final Parcelable.Creator<PagingMode> CREATOR = new Parcelable.Creator<PagingMode>() {
        @Override
        public PagingMode createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public PagingMode[] newArray(int size) {
            return new PagingMode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
