// Stand-in for the e-ink device SDK's FrontLightController (not served): the front light goes through
// DeviceInfo.currentDevice (a phone has none: off, 0); a phone has no natural (cold/warm) light either,
// so those answer off, 0 and an empty list of levels.
package com.vallezo.android.sdk.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FrontLightController {

    public static boolean isLightOn(Context context) {
        return DeviceInfo.currentDevice.getFrontLightDeviceValue(context) > 0;
    }

    public static boolean turnOn(Context context) {
        return DeviceInfo.currentDevice.openFrontLight(context);
    }

    public static boolean turnOff(Context context) {
        return DeviceInfo.currentDevice.closeFrontLight(context);
    }

    public static int getBrightness(Context context) {
        return DeviceInfo.currentDevice.getFrontLightDeviceValue(context);
    }

    public static boolean setBrightness(Context context, int value) {
        return DeviceInfo.currentDevice.setFrontLightDeviceValue(context, value);
    }

    public static int getBrightnessMaximum(Context context) {
        return DeviceInfo.currentDevice.getFrontLightBrightnessMaximum(context);
    }

    /**
     * Fixed at false here, as are the natural, cold and warm light calls below (0 or an empty
     * list), whatever lights the device has; only the plain front light is passed on to
     * DeviceInfo.currentDevice.
     */
    public static boolean isNaturalLightOn(Context context) {
        return false;
    }

    public static boolean turnOnNaturalLight(Context context) {
        return false;
    }

    public static List<Integer> getNaturalLightValueList(Context context) {
        return new ArrayList<Integer>();
    }

    public static int getColdLightConfigValue(Context context) {
        return 0;
    }

    public static boolean setColdLightConfigValue(Context context, int value) {
        return false;
    }

    public static int getWarmLightConfigValue(Context context) {
        return 0;
    }

    public static boolean setWarmLightConfigValue(Context context, int value) {
        return false;
    }

    public static int getColdLightDeviceValue(Context context) {
        return 0;
    }

    public static boolean setColdLightDeviceValue(Context context, int value) {
        return false;
    }

    public static int getWarmLightDeviceValue(Context context) {
        return 0;
    }

    public static boolean setWarmLightDeviceValue(Context context, int value) {
        return false;
    }
}
