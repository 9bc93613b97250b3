// Stand-in for the e-ink device SDK's IDeviceFactory (not served): a device factory, the controller
// interface the program reads through DeviceInfo.currentDevice, and DefaultController, the controller of
// a phone without e-ink (no e-ink screen, no front light, neutral answers, no throws). The SDK's
// IMX7Factory and RK31XX controller extend DefaultController and override its methods.
package com.vallezo.android.sdk.device;

import android.content.Context;
import android.graphics.Paint;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface IDeviceFactory {

    IDeviceController createController();

    boolean isPresent();

    String name();

    enum TouchType { None, Unknown, IR, Capacitive }

    interface IDeviceController {
        boolean isEInkScreen();
        boolean IsSmallScreen();
        TouchType getTouchType(Context context);
        boolean hasFrontLight(Context context);
        boolean hasNaturalLight(Context context);
        void hideSystemStatusBar(Context context);
        void showSystemStatusBar(Context context);
        File getStorageRootDirectory();
        boolean supportRegal();
        void invalidate(View view, EpdController.UpdateMode mode);
        void refreshScreen(View view, EpdController.UpdateMode mode);
        boolean openFrontLight(Context context);
        boolean closeFrontLight(Context context);
        int getFrontLightDeviceValue(Context context);
        boolean setFrontLightDeviceValue(Context context, int value);
        int getFrontLightBrightnessMaximum(Context context);
    }

    /**
     * A phone: the screen is redrawn the plain way whatever the update mode, and the e-ink, pen,
     * light and firmware calls do nothing.
     */
    class DefaultController implements IDeviceController {

        // display
        public boolean isEInkScreen() { return false; }
        public boolean IsSmallScreen() { return false; }
        /**
         * The update mode is ignored in this and the next two calls: a fast update and a full
         * refresh both end in the same plain invalidate of the view.
         */
        public void invalidate(View view, EpdController.UpdateMode mode) { view.invalidate(); }
        public void postInvalidate(View view, EpdController.UpdateMode mode) { view.postInvalidate(); }
        public void refreshScreen(View view, EpdController.UpdateMode mode) { view.invalidate(); }
        public void refreshScreenRegion(View view, int left, int top, int right, int bottom, EpdController.UpdateMode mode) {
            view.invalidate(left, top, right, bottom);
        }
        public boolean setViewDefaultUpdateMode(View view, EpdController.UpdateMode mode) { return false; }
        public EpdController.UpdateMode getViewDefaultUpdateMode(View view) { return EpdController.UpdateMode.GU; }
        public void resetViewUpdateMode(View view) { }
        public EpdController.UpdateMode getSystemDefaultUpdateMode() { return EpdController.UpdateMode.GU; }
        public boolean setSystemDefaultUpdateMode(EpdController.UpdateMode mode) { return false; }
        public boolean setSystemUpdateModeAndScheme(EpdController.UpdateMode mode, EpdController.UpdateScheme scheme, int count) { return false; }
        public boolean clearSystemUpdateModeAndScheme() { return false; }
        public EpdController.EPDMode getEpdMode() { return EpdController.EPDMode.AUTO; }
        public boolean setEpdMode(Context context, EpdController.EPDMode mode) { return false; }
        public boolean setDisplayScheme(int scheme) { return false; }
        public boolean applyApplicationFastMode(String application, boolean enable, boolean clear) { return false; }
        /**
         * Reports true though nothing is switched, while the other setters here report false.
         */
        public boolean enableScreenUpdate(View view, boolean enable) { return true; }
        public void enableA2ForSpecificView(View view) { }
        public void disableA2ForSpecificView(View view) { }
        public void waitForUpdateFinished() { }
        public boolean supportRegal() { return false; }
        public boolean supportDFB() { return false; }
        public boolean supportScreenHandWriting() { return false; }
        public void applyGammaCorrection(boolean apply, int value) { }
        public void screenshot(View view, int rotation, String path) { }
        public boolean shouldVerifyUpdateModel() { return false; }
        public void hideSystemStatusBar(Context context) { }
        public void showSystemStatusBar(Context context) { }

        // pen
        public void moveTo(float x, float y, float width) { }
        public void lineTo(float x, float y, EpdController.UpdateMode mode) { }
        public void quadTo(float x, float y, EpdController.UpdateMode mode) { }
        /**
         * This and the next two return the x they were given, and no stroke is drawn.
         */
        public float startStroke(float x, float y, float pressure, float size, float length, float time) { return x; }
        public float addStrokePoint(float x, float y, float pressure, float size, float length, float time) { return x; }
        public float finishStroke(float x, float y, float pressure, float size, float length, float time) { return x; }
        public void setStrokeColor(int color) { }
        public void setStrokeWidth(float width) { }
        public void setStrokeStyle(int style) { }
        public void setPainterStyle(boolean antiAlias, Paint.Style style, Paint.Join join, Paint.Cap cap) { }
        public void enablePost(View view, int enable) { }
        public void enableScreenHandWriting(View view, int enable) { }
        public void setScreenHandWritingRegionLimit(View view, int left, int top, int right, int bottom) { }
        public void enterScribbleMode(View view) { }
        public void leaveScribbleMode(View view) { }
        public void useBigPen(boolean use) { }
        public void enableTpd(boolean enable) { }
        public void startTpd() { }
        public void stopTpd() { }

        // hardware
        public boolean hasWifi(Context context) { return false; }
        public boolean hasAudio(Context context) { return false; }
        public boolean hasTTS(Context context) { return false; }
        public boolean hasBluetooth(Context context) { return false; }
        public boolean has5WayButton(Context context) { return false; }
        public boolean hasPageButton(Context context) { return false; }
        public boolean hasCustomizeKeyMapping(Context context) { return false; }
        public boolean hasFrontLight(Context context) { return false; }
        public boolean hasNaturalLight(Context context) { return false; }
        /**
         * Fixed at Capacitive, whatever touch the screen really has.
         */
        public TouchType getTouchType(Context context) { return TouchType.Capacitive; }
        public String getCapacitiveScreenInfo() { return null; }
        public void led(Context context, boolean on) { }
        public boolean setLedColor(String color, int on) { return false; }
        public void setVCom(Context context, int value, String path) { }
        public int getVCom(Context context, String path) { return 0; }
        public void updateWaveform(Context context, String path, String target) { }
        public String readSystemConfig(Context context, String key) { return ""; }
        public boolean saveSystemConfig(Context context, String key, String value) { return false; }
        public void updateMetadataDB(Context context, String path, String value) { }
        public String getPlatform() { return ""; }
        public String getUpgradePackageName() { return ""; }
        public void gotoSleep(Context context, long time) { }

        /**
         * Unlike the calls around it, this does real work: it asks the system PowerManager for a
         * partial wake lock, so a caller must still release it.
         */
        public PowerManager.WakeLock newWakeLock(Context context, String tag) {
            return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        }

        // front light
        public boolean openFrontLight(Context context) { return false; }
        public boolean closeFrontLight(Context context) { return false; }
        public int getFrontLightDeviceValue(Context context) { return 0; }
        public boolean setFrontLightDeviceValue(Context context, int value) { return false; }
        public int getFrontLightConfigValue(Context context) { return 0; }
        public boolean setFrontLightConfigValue(Context context, int value) { return false; }
        public int getFrontLightBrightnessMinimum(Context context) { return 0; }
        public int getFrontLightBrightnessMaximum(Context context) { return 0; }
        public List<Integer> getFrontLightValueList(Context context) { return new ArrayList<Integer>(); }

        // storage
        public File getExternalStorageDirectory() { return Environment.getExternalStorageDirectory(); }
        public String getExternalStorageDirectoryName() { return getExternalStorageDirectory().getName(); }
        public File getRemovableSDCardDirectory() { return null; }
        public String getRemovableSDCardDirectoryName() { return ""; }
        /**
         * The root is always the shared storage given by Environment, and no removable card is
         * ever reported.
         */
        public File getStorageRootDirectory() { return getExternalStorageDirectory(); }
        public boolean isFileOnRemovableSDCard(File file) { return false; }
    }
}
