// Stand-in for the e-ink device SDK's RenderParameter (not served): the parameters and result of a page
// render sent through the render service's Parcel. No caller reads or sets any of them, so it carries
// none.
package com.vallezo.android.sdk.reader;

import android.os.Parcel;
import android.os.Parcelable;

public class RenderParameter implements Parcelable {

    public static final Parcelable.Creator<RenderParameter> CREATOR = new Parcelable.Creator<RenderParameter>() {
        @Override
        public RenderParameter createFromParcel(Parcel source) {
            RenderParameter parameter = new RenderParameter();
            parameter.readFromParcel(source);
            return parameter;
        }

        @Override
        public RenderParameter[] newArray(int size) {
            return new RenderParameter[size];
        }
    };

    public RenderParameter() {
    }

    public void readFromParcel(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
