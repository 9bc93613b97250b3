// Stand-in for the e-ink device SDK's DeviceInfo (not served): picks the controller of the device it
// runs on. On anything that no factory of the SDK recognises (a phone) it is the plain DefaultController.
package com.vallezo.android.sdk.device;

public class DeviceInfo {

    private static final IDeviceFactory[] sFactories = { new IMX7Factory() };

    /**
     * Set while the class initialises, so it is never null.
     */
    public static IDeviceFactory.IDeviceController currentDevice = findController();

    private static final DeviceInfo sInstance = new DeviceInfo();

    private DeviceInfo() {
    }

    public static DeviceInfo singleton() {
        return sInstance;
    }

    private static IDeviceFactory.IDeviceController findController() {
        for (IDeviceFactory factory : sFactories) {
            try {
                if (factory.isPresent()) {
                    return factory.createController();
                }
            } catch (Throwable e) {
            }
        }
        return new IDeviceFactory.DefaultController();
    }
}
