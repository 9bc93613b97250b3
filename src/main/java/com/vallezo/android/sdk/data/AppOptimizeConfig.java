/*
 * Carries per-package optimization switches (contrast enhancement, full screen, page keys as
 * volume keys) and can cross process boundaries as a Parcelable. Its public constructors default
 * every switch to true, and its setters return the same instance so calls can be chained.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.vallezo.android.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AppOptimizeConfig implements Parcelable {

    /**
     * Lets Parcel rebuild instances through the protected Parcel constructor; newArray only
     * allocates, leaving null slots.
     */
    public static final Creator<AppOptimizeConfig> CREATOR = new Creator<AppOptimizeConfig>() {
        @Override
        public AppOptimizeConfig createFromParcel(Parcel in) {
            return new AppOptimizeConfig(in);
        }

        @Override
        public AppOptimizeConfig[] newArray(int size) {
            return new AppOptimizeConfig[size];
        }
    };
    private String pkgName;
    /**
     * These initializers never survive construction, since every constructor assigns all four
     * fields.
     */
    private boolean enableContrastEnhance = true;
    private boolean forceFullScreen = true;
    private boolean usePageKeyAsVolumeKey = true;

    public AppOptimizeConfig() {
        // Empty package name, with all switches on.
        this("", true, true, true);
    }

    public AppOptimizeConfig(String pkgName) {
        this(pkgName, true, true, true);
    }

    public AppOptimizeConfig(String pkgName, boolean enableContrastEnhance, boolean forceFullScreen, boolean usePageKeyAsVolumeKey) {
        this.pkgName = pkgName;
        this.enableContrastEnhance = enableContrastEnhance;
        this.forceFullScreen = forceFullScreen;
        this.usePageKeyAsVolumeKey = usePageKeyAsVolumeKey;
    }

    /**
     * Reads in write order: the string, then one byte for each of the three switches; reordering
     * either side shifts every later value.
     */
    protected AppOptimizeConfig(Parcel in) {
        pkgName = in.readString();
        // Any nonzero byte counts as true, matching the 1 or 0 bytes that writeToParcel emits.
        enableContrastEnhance = in.readByte() != 0;
        forceFullScreen = in.readByte() != 0;
        usePageKeyAsVolumeKey = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPkgName() {
        return pkgName;
    }

    public boolean isEnableContrastEnhance() {
        return enableContrastEnhance;
    }

    public boolean isForceFullScreen() {
        return forceFullScreen;
    }

    public boolean isUsePageKeyAsVolumeKey() {
        return usePageKeyAsVolumeKey;
    }

    /**
     * Returns this for chaining, e.g. new AppOptimizeConfig("pkg").setForceFullScreen(false) keeps
     * the contrast and page-key switches true.
     */
    public AppOptimizeConfig setEnableContrastEnhance(boolean enableContrastEnhance) {
        this.enableContrastEnhance = enableContrastEnhance;
        return this;
    }

    public AppOptimizeConfig setForceFullScreen(boolean forceFullScreen) {
        this.forceFullScreen = forceFullScreen;
        return this;
    }

    public AppOptimizeConfig setPkgName(String pkgName) {
        this.pkgName = pkgName;
        return this;
    }

    public AppOptimizeConfig setUsePageKeyAsVolumeKey(boolean usePageKeyAsVolumeKey) {
        this.usePageKeyAsVolumeKey = usePageKeyAsVolumeKey;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is not used; the field order here defines the parcel layout.
        dest.writeString(pkgName);
        dest.writeByte((byte) (enableContrastEnhance ? 1 : 0));
        dest.writeByte((byte) (forceFullScreen ? 1 : 0));
        dest.writeByte((byte) (usePageKeyAsVolumeKey ? 1 : 0));
    }
}
