/*
 * Plain holder pairing a dpi value with a map of Config entries keyed by string; both fields start
 * unset (0 and null) until their setters run.
 */
package com.vallezo.android.sdk.data;

import com.vallezo.android.sdk.data.util.Config;

import java.util.Map;

public class AppContrastEnhanceConfig {
    private int dpi;
    private Map<String, Config> activitiesMap;

    public Map<String, Config> getActivitiesMap() {
        return activitiesMap;
    }

    public int getDpi() {
        return dpi;
    }

    public void setActivitiesMap(Map<String, Config> activitiesMap) {
        this.activitiesMap = activitiesMap;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }
}
