// Stand-in for the e-ink device SDK's Config (not served): only named as the value type of
// AppContrastEnhanceConfig's per-activity map.
package com.vallezo.android.sdk.data.util;

public class Config {
}
