/*
 * Detects one e-ink board and drives its display refresh, pen drawing, front light and hardware
 * queries through methods and constants looked up by reflection on View and on a device-controller
 * class loaded by name. isPresent checks the hardware string and the ro.board.platform property,
 * and createController returns one shared controller. The first createController call resolves
 * every Method handle and builds the update-mode bit masks into static fields. Each controller
 * call turns the SDK's EpdController enums into those masks and invokes the matching handle,
 * either statically with a null receiver or on a given View. Null or failed results become
 * defaults such as false, 0, GU or an empty string.
 */
package com.vallezo.android.sdk.device;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import com.vallezo.android.sdk.data.util.ReflectUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class IMX7Factory implements IDeviceFactory {

    static private final String TAG = IMX7Factory.class.getSimpleName();
    static private final String PLATFORM_NAME = "IMX7";

    @Override
    public IDeviceFactory.IDeviceController createController() {
        // Goes through the static factory, so every controller this factory returns is the same
        // shared instance.
        return IMX7Controller.createController();
    }

    @Override
    public boolean isPresent() {
        // Both checks must pass: the hardware string must contain the fixed substring and the
        // board property must equal PLATFORM_NAME, ignoring case. Calling equalsIgnoreCase on the
        // constant means a null property simply gives false instead of throwing, as
        // String.equalsIgnoreCase(null) returns false.
        return Build.HARDWARE.contains("freescale") && PLATFORM_NAME.equalsIgnoreCase(getBoardPlatform());
    }

    @Override
    public String name() {
        return PLATFORM_NAME;
    }

    /**
     * Reads the ro.board.platform system property through Build's non-public static
     * getString(String). Because that method is not public, it is looked up among the declared
     * methods and invoked with a null receiver.
     */
    private String getBoardPlatform() {
        Method getStringMethod = ReflectUtil.getDeclaredMethodSafely(Build.class, "getString", String.class);
        // The result is cast straight to String, so whatever invokeMethodSafely returns on failure
        // is passed back to isPresent as it is.
        return (String)ReflectUtil.invokeMethodSafely(getStringMethod, null, "ro.board.platform");
    }

    /**
     * Holds all reflected handles and mode masks in static fields, so state is shared by every
     * caller in the process. The private constructor means instances only come from
     * createController.
     */
    public static class IMX7Controller extends IDeviceFactory.DefaultController {
        /**
         * True when assertions are off for this class. The default branches below throw
         * AssertionError only while this is false and otherwise fall through to a fallback value.
         */
        static final boolean assertionsDisabled;
        static {
            assertionsDisabled = !IMX7Controller.class.desiredAssertionStatus();
        }

        static private final int sSchemeSNAPSHOT = 0;
        static private final int sSchemeQUEUE = 1;
        static private final int sSchemeQUEUE_AND_MERGE = 2;
        static private IMX7Controller sInstance = null;

        /**
         * Method handles start null and are only filled by the first createController call.
         * Methods below either check for null themselves, route through
         * invokeDeviceControllerMethod or invokeMethodSafely, or rely on a catch around a direct
         * invoke.
         */
        static private Method sMethodGetWindowRotation = null;
        static private Method sMethodSetWindowRotation = null;
        static private Method sMethodSetUpdatePolicy = null;
        static private Method sMethodPostInvalidate = null;
        static private Method sMethodRefreshScreen = null;
        static private Method sMethodRefreshScreenRegion = null;
        static private Method sMethodScreenshot = null;
        static private Method sMethodSetStrokeColor = null;
        static private Method sMethodSetStrokeWidth = null;
        static private Method sMethodSetStrokeStyle = null;
        static private Method sMethodSetPainterStyle = null;
        static private Method sMethodSupportRegal = null;
        static private Method sMethodMoveTo = null;
        static private Method sMethodLineTo = null;
        static private Method sMethodQuadTo = null;
        static private Method sMethodEnablePost = null;
        static private Method sMethodEnableHandWriting = null;
        static private Method sMethodSetScreenHandWritingRegionLimit = null;
        static private Method sMethodApplyGammaCorrection = null;
        static private Method sMethodStartStroke = null;
        static private Method sMethodAddStrokePoint = null;
        static private Method sMethodFinishStroke = null;
        static private Method sMethodInvalidate = null;
        static private Method sMethodSetViewDefaultUpdateMode = null;
        static private Method sMethodGetViewDefaultUpdateMode = null;
        static private Method sMethodResetViewUpdateMode = null;
        static private Method sMethodGetSystemDefaultUpdateMode = null;
        static private Method sMethodSetSystemDefaultUpdateMode = null;
        static private Method sMethodSetFirstDrawUpdateMode = null;
        static private Method sMethodSetSystemUpdateModeAndScheme = null;
        static private Method sMethodClearSystemUpdateModeAndScheme = null;
        static private Method sMethodApplyApplicationFastMode = null;
        static private Method sMethodEnableScreenUpdate = null;
        static private Method sMethodSetDisplayScheme = null;
        static private Method sMethodWaitForUpdateFinished = null;

        static private Method sMethodOpenFrontLight = null;
        static private Method sMethodCloseFrontLight = null;
        static private Method sMethodSetFrontLightValue = null;
        static private Method sMethodGetFrontLightValue = null;
        static private Method sMethodGetFrontLightConfigValue = null;
        static private Method sMethodSetFrontLightConfigValue = null;
        static private Method sMethodUseBigPen = null;
        static private Method sMethodStopTpd = null;
        static private Method sMethodStartTpd = null;
        static private Method sMethodEnableTpd = null;
        static private Method sMethodLed = null;
        static private Method sMethodSetLedColor = null;
        static private Method sMethodIsTouchable = null;
        static private Method sMethodGetTouchType = null;
        static private Method sMethodHasWifi = null;
        static private Method sMethodHasAudio = null;
        static private Method sMethodHasTTS = null;
        static private Method sMethodHasFrontLight = null;
        static private Method sMethodSetVCom = null;
        static private Method sMethodGetVCom = null;
        static private Method sMethodSetWaveform = null;
        static private Method sMethodReadSystemConfig = null;
        static private Method sMethodSaveSystemConfig = null;
        static private Method sMethodUpdateMetadataDB = null;
        static private Method sMethodHasBluetooth = null;
        static private Method sMethodHas5WayButton = null;
        static private Method sMethodHasPageButton = null;

        static private Method sMethodEnableA2 = null;
        static private Method sMethodDisableA2 = null;

        /**
         * Policy and mode masks stay 0 until createController composes them from View's static int
         * fields. getUpdateMode and updateModeFromValue read these, so their results mean nothing
         * before the first controller exists.
         */
        static private int sPolicyAutomatic = 0;
        static private int sPolicyGUIntervally = 0;
        static private int sModeDW = 0;
        static private int sModeGU = 0;
        static private int sModeGC = 0;
        static private int sModeAnimation = 0;
        static private int sModeAnimationQuality = 0;
        static private int sModeGC4 = 0;
        static private int sModeRegal = 0;
        static private int sModeRegalD = 0;

        /**
         * Fixed codes compared against the integer the device controller's getTouchType returns: 0
         * maps to Unknown, 1 to IR and 2 to Capacitive.
         */
        static private int sTouchTypeUnknown = 0;
        static private int sTouchTypeCapacitive = 2;
        static private int sTouchTypeIR = 1;

        /**
         * Lazily creates the single controller. Later calls return it at once, so the reflection
         * lookups and mask composition below run only on the first call.
         */
        static public IMX7Controller createController() {
            if (sInstance != null) {
                return sInstance;
            }

            // The instance is stored before the lookups run. Every handle and mask below is then
            // assigned in this same call, before the instance is returned.
            sInstance = new IMX7Controller();
            sMethodGetWindowRotation = ReflectUtil.getMethodSafely(View.class, "getWindowRotation");
            sMethodSetWindowRotation = ReflectUtil.getMethodSafely(View.class, "setWindowRotation", int.class, boolean.class, int.class);
            int einkOnyxAutoMask = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_ONYX_AUTO_MASK");
            int einkOnyxGCMask = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_ONYX_GC_MASK");
            int einkAutoModeRegional = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_AUTO_MODE_REGIONAL");
            int einkWaitmodeNowait = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_WAIT_MODE_NOWAIT");
            int einkWaitModeWait = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_WAIT_MODE_WAIT");
            int einkWaveformModeDU = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_WAVEFORM_MODE_DU");
            int einkWaveformModeANIM = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_WAVEFORM_MODE_ANIM");
            int einkWaveformModeGC4 = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_WAVEFORM_MODE_GC4");
            int einkWaveformModeRegal = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_WAVEFORM_MODE_REAGL");
            int einkRegalModeRegalD = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_REAGL_MODE_REAGLD");
            int einkWaveformModeGC16 = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_WAVEFORM_MODE_GC16");
            int einkUpdateModePartial = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_UPDATE_MODE_PARTIAL");
            int einkUpdateModeFull = ReflectUtil.getStaticIntFieldSafely(View.class, "EINK_UPDATE_MODE_FULL");
            // Each display mode is a bitwise OR of four flags: regional auto mode, a wait mode, a
            // waveform and an update mode. For example, sModeGU differs from sModeDW only in the
            // waveform flag (GC16 instead of DU). sModeGC also switches to the waiting wait mode
            // and to full update.
            sPolicyAutomatic = einkOnyxAutoMask;
            sPolicyGUIntervally = einkOnyxGCMask;
            sModeDW = einkAutoModeRegional | einkWaitmodeNowait | einkWaveformModeDU | einkUpdateModePartial;
            sModeGU = einkAutoModeRegional | einkWaitmodeNowait | einkWaveformModeGC16 | einkUpdateModePartial;
            sModeGC = einkAutoModeRegional | einkWaitModeWait | einkWaveformModeGC16 | einkUpdateModeFull;
            sModeAnimation = einkAutoModeRegional | einkWaitmodeNowait | einkWaveformModeANIM | einkUpdateModePartial;
            // The quality animation mode is taken as a single field value instead of being
            // composed from flags like the other modes.
            sModeAnimationQuality = ReflectUtil.getStaticIntFieldSafely(View.class, "UI_A2_QUALITY_MODE");
            sModeGC4 = einkAutoModeRegional | einkWaitmodeNowait | einkWaveformModeGC4 | einkUpdateModePartial;
            sModeRegal = einkAutoModeRegional | einkWaitmodeNowait | einkWaveformModeRegal | einkUpdateModePartial;
            // The REGAL_D value is the REGAL value with one extra REAGLD flag ORed in.
            sModeRegalD = einkAutoModeRegional | einkWaitmodeNowait | einkWaveformModeRegal | einkRegalModeRegalD | einkUpdateModePartial;
            // Front light, touch, LED, VCom, waveform and config methods are looked up on this
            // class, while drawing and refresh methods are looked up on View.
            Class<?> deviceControllerClass = ReflectUtil.classForName("android.onyx.hardware.DeviceController");
            sMethodOpenFrontLight = ReflectUtil.getMethodSafely(deviceControllerClass, "openFrontLight", Context.class);
            sMethodCloseFrontLight = ReflectUtil.getMethodSafely(deviceControllerClass, "closeFrontLight", Context.class);
            sMethodGetFrontLightValue = ReflectUtil.getMethodSafely(deviceControllerClass, "getFrontLightValue", Context.class);
            sMethodSetFrontLightValue = ReflectUtil.getMethodSafely(deviceControllerClass, "setFrontLightValue", Context.class, int.class);
            sMethodGetFrontLightConfigValue = ReflectUtil.getMethodSafely(deviceControllerClass, "getFrontLightConfigValue", Context.class);
            sMethodSetFrontLightConfigValue = ReflectUtil.getMethodSafely(deviceControllerClass, "setFrontLightConfigValue", Context.class, int.class);
            sMethodUseBigPen = ReflectUtil.getMethodSafely(deviceControllerClass, "useBigPen", boolean.class);
            sMethodStopTpd = ReflectUtil.getMethodSafely(deviceControllerClass, "stopTpd");
            sMethodStartTpd = ReflectUtil.getMethodSafely(deviceControllerClass, "startTpd");
            // Unlike the other touch-panel handles, this one is found on View and takes an int, so
            // enableTpd converts its boolean to 1 or 0.
            sMethodEnableTpd = ReflectUtil.getMethodSafely(View.class, "enableOnyxTpd", int.class);
            sMethodLed = ReflectUtil.getMethodSafely(deviceControllerClass, "led", boolean.class);
            sMethodSetLedColor = ReflectUtil.getMethodSafely(deviceControllerClass, "setLedColor", String.class, int.class);
            sMethodIsTouchable = ReflectUtil.getMethodSafely(deviceControllerClass, "isTouchable");
            sMethodGetTouchType = ReflectUtil.getMethodSafely(deviceControllerClass, "getTouchType");
            sMethodHasWifi = ReflectUtil.getMethodSafely(deviceControllerClass, "hasWifi");
            sMethodHasAudio = ReflectUtil.getMethodSafely(deviceControllerClass, "hasAudio");
            sMethodHasTTS = ReflectUtil.getMethodSafely(deviceControllerClass, "hasTTS");
            sMethodHasFrontLight = ReflectUtil.getMethodSafely(deviceControllerClass, "hasFrontLight");
            sMethodSetUpdatePolicy = ReflectUtil.getMethodSafely(View.class, "setUpdatePolicy", int.class, int.class);
            sMethodPostInvalidate = ReflectUtil.getMethodSafely(View.class, "postInvalidate", int.class);
            sMethodRefreshScreen = ReflectUtil.getMethodSafely(View.class, "refreshScreen", int.class);
            // This refreshScreen overload takes four region ints plus the mode. It is told apart
            // from the single-int overload only by its parameter list.
            sMethodRefreshScreenRegion = ReflectUtil.getMethodSafely(View.class, "refreshScreen", int.class, int.class, int.class, int.class, int.class);
            sMethodScreenshot = ReflectUtil.getMethodSafely(View.class, "screenshot", int.class, String.class);
            sMethodSetStrokeColor = ReflectUtil.getMethodSafely(View.class, "setStrokeColor", int.class);
            sMethodSetStrokeWidth = ReflectUtil.getMethodSafely(View.class, "setStrokeWidth", float.class);
            sMethodSetStrokeStyle = ReflectUtil.getMethodSafely(View.class, "setStrokeStyle", int.class);
            sMethodSetPainterStyle = ReflectUtil.getMethodSafely(View.class, "setPainterStyle", boolean.class, Paint.Style.class, Paint.Join.class, Paint.Cap.class);
            sMethodSupportRegal = ReflectUtil.getMethodSafely(View.class, "supportRegal");
            sMethodMoveTo = ReflectUtil.getMethodSafely(View.class, "moveTo", float.class, float.class, float.class);
            sMethodLineTo = ReflectUtil.getMethodSafely(View.class, "lineTo", float.class, float.class, int.class);
            sMethodQuadTo = ReflectUtil.getMethodSafely(View.class, "quadTo", float.class, float.class, int.class);
            sMethodEnablePost = ReflectUtil.getMethodSafely(View.class, "enablePost", int.class);
            sMethodEnableHandWriting = ReflectUtil.getMethodSafely(View.class, "enableHandWriting", int.class);
            sMethodSetScreenHandWritingRegionLimit = ReflectUtil.getMethodSafely(View.class, "setScreenHandWritingRegionLimit", int.class, int.class, int.class, int.class);
            sMethodApplyGammaCorrection = ReflectUtil.getMethodSafely(View.class, "applyGammaCorrection", boolean.class, int.class);
            sMethodStartStroke = ReflectUtil.getMethodSafely(View.class, "startStroke", float.class, float.class, float.class, float.class, float.class, float.class);
            sMethodAddStrokePoint = ReflectUtil.getMethodSafely(View.class, "addStrokePoint", float.class, float.class, float.class, float.class, float.class, float.class);
            sMethodFinishStroke = ReflectUtil.getMethodSafely(View.class, "finishStroke", float.class, float.class, float.class, float.class, float.class, float.class);
            sMethodInvalidate = ReflectUtil.getMethodSafely(View.class, "invalidate", int.class);
            sMethodSetViewDefaultUpdateMode = ReflectUtil.getMethodSafely(View.class, "setDefaultUpdateMode", int.class);
            sMethodGetViewDefaultUpdateMode = ReflectUtil.getMethodSafely(View.class, "getDefaultUpdateMode");
            sMethodResetViewUpdateMode = ReflectUtil.getMethodSafely(View.class, "resetUpdateMode");
            sMethodGetSystemDefaultUpdateMode = ReflectUtil.getMethodSafely(View.class, "getGlobalUpdateMode");
            sMethodSetSystemDefaultUpdateMode = ReflectUtil.getMethodSafely(View.class, "setGlobalUpdateMode", int.class);
            sMethodSetFirstDrawUpdateMode = ReflectUtil.getMethodSafely(View.class, "setFirstDrawUpdateMode", int.class);
            sMethodSetSystemUpdateModeAndScheme = ReflectUtil.getMethodSafely(View.class, "setWaveformAndScheme", int.class, int.class, int.class);
            sMethodClearSystemUpdateModeAndScheme = ReflectUtil.getMethodSafely(View.class, "resetWaveformAndScheme");
            sMethodApplyApplicationFastMode = ReflectUtil.getMethodSafely(View.class, "applyApplicationFastMode", String.class, boolean.class, boolean.class);
            sMethodEnableScreenUpdate = ReflectUtil.getMethodSafely(View.class, "enableScreenUpdate", boolean.class);
            sMethodSetDisplayScheme = ReflectUtil.getMethodSafely(View.class, "setDisplayScheme", int.class);
            sMethodWaitForUpdateFinished = ReflectUtil.getMethodSafely(View.class, "waitForUpdateFinished");
            sMethodSetVCom = ReflectUtil.getMethodSafely(deviceControllerClass, "setVCom", Context.class, int.class, String.class);
            sMethodGetVCom = ReflectUtil.getMethodSafely(deviceControllerClass, "getVCom", String.class);
            sMethodSetWaveform = ReflectUtil.getMethodSafely(deviceControllerClass, "updateWaveform", String.class, String.class);
            sMethodReadSystemConfig = ReflectUtil.getMethodSafely(deviceControllerClass, "readSystemConfig", String.class);
            sMethodSaveSystemConfig = ReflectUtil.getMethodSafely(deviceControllerClass, "saveSystemConfig", String.class, String.class);
            sMethodUpdateMetadataDB = ReflectUtil.getMethodSafely(deviceControllerClass, "updateMetadataDB", String.class, String.class);
            sMethodHasBluetooth = ReflectUtil.getMethodSafely(deviceControllerClass, "hasBluetooth");
            sMethodHas5WayButton = ReflectUtil.getMethodSafely(deviceControllerClass,"has5WayButton");
            sMethodHasPageButton = ReflectUtil.getMethodSafely(deviceControllerClass,"hasPageButton");
            sMethodEnableA2 = ReflectUtil.getMethodSafely(View.class, "enableA2");
            sMethodDisableA2 = ReflectUtil.getMethodSafely(View.class, "disableA2");
            return sInstance;
        }

        private IMX7Controller() {
        }

        @Override
        public void moveTo(float x, float y, float size) {

        }

        @Override
        public EpdController.UpdateMode getSystemDefaultUpdateMode() {
            // A null result, whether from a missing handle or a failed call, is reported as GU.
            // Any other integer is decoded by updateModeFromValue.
            Integer mode = (Integer)ReflectUtil.invokeMethodSafely(sMethodGetSystemDefaultUpdateMode, null);
            if (mode == null) {
                return EpdController.UpdateMode.GU;
            }
            return updateModeFromValue(mode);
        }

        /**
         * Runs a device-controller method as a static call with a null receiver. The context
         * argument is not used here, so callers that need a Context must also pass it in args. A
         * null handle returns null without invoking anything, and the callers below treat that
         * null as failure or absence.
         */
        private Object invokeDeviceControllerMethod(Context context, Method method, Object... args) {
            if (method == null) {
                return null;
            }
            return ReflectUtil.invokeMethodSafely(method, null, args);
        }

        @Override
        public void useBigPen(boolean on) {
            invokeDeviceControllerMethod(null, sMethodUseBigPen, on);
        }

        @Override
        public void enableTpd(boolean on) {
            // The boolean becomes 1 when on and 0 when off, matching the int parameter found in
            // createController.
            ReflectUtil.invokeMethodSafely(sMethodEnableTpd, null, on? 1 : 0);
        }

        @Override
        public boolean hasWifi(Context context) {
            // A missing handle or a null result is taken to mean the feature is absent, so each
            // has* query defaults to false.
            Boolean has = (Boolean)invokeDeviceControllerMethod(context, sMethodHasWifi);
            if (has == null) {
                return false;
            }
            return has.booleanValue();
        }

        @Override
        public boolean hasTTS(Context context) {
            Boolean has = (Boolean)invokeDeviceControllerMethod(context, sMethodHasTTS);
            if (has == null) {
                return false;
            }
            return has.booleanValue();
        }

        @Override
        public boolean hasAudio(Context context) {
            Boolean has = (Boolean)invokeDeviceControllerMethod(context, sMethodHasAudio);
            if (has == null) {
                return false;
            }
            return has.booleanValue();
        }

        @Override
        public boolean hasFrontLight(Context context) {
            Boolean has = (Boolean)invokeDeviceControllerMethod(context, sMethodHasFrontLight);
            if (has == null) {
                return false;
            }
            return has.booleanValue();
        }

        @Override
        public boolean hasBluetooth(Context context) {
            Boolean has = (Boolean)invokeDeviceControllerMethod(context, sMethodHasBluetooth);
            if (has == null) {
                return false;
            }
            return has.booleanValue();
        }

        @Override
        public boolean has5WayButton(Context context) {
            Boolean has = (Boolean)invokeDeviceControllerMethod(context, sMethodHas5WayButton);
            if (has == null){
                return false;
            }
            return has.booleanValue();
        }

        @Override
        public boolean hasPageButton(Context context) {
            Boolean has = (Boolean)invokeDeviceControllerMethod(context, sMethodHasPageButton);
            if (has == null){
                return false;
            }
            return has.booleanValue();
        }

        @Override
        public boolean openFrontLight(Context context) {
            // The context is passed twice: once to the helper, which ignores it, and once as the
            // real argument to the reflected openFrontLight(Context).
            Boolean ok = (Boolean)invokeDeviceControllerMethod(context, sMethodOpenFrontLight, context);
            if (ok == null) {
                return false;
            }

            return ok.booleanValue();
        }

        @Override
        public boolean closeFrontLight(Context context) {
            Boolean ok = (Boolean)invokeDeviceControllerMethod(context, sMethodCloseFrontLight, context);
            if (ok == null) {
                return false;
            }

            return ok.booleanValue();
        }

        @Override
        public int getFrontLightDeviceValue(Context context) {
            // A null result gives brightness 0, the same as the minimum reported by
            // getFrontLightBrightnessMinimum.
            Integer value = (Integer)invokeDeviceControllerMethod(context, sMethodGetFrontLightValue, context);
            if (value == null) {
                return 0;
            }
            return value.intValue();
        }

        @Override
        public boolean setFrontLightDeviceValue(Context context, int value) {
            // Success is judged only by a non-null return, so a reflected method that returns
            // nothing would count as failure here.
            Object object = invokeDeviceControllerMethod(context, sMethodSetFrontLightValue, context, value);
            return object != null;
        }

        @Override
        public int getFrontLightBrightnessMinimum(Context context)
        {
            return 0;
        }

        @Override
        public int getFrontLightBrightnessMaximum(Context context)
        {
            // Fixed range 0 to 255. The preset list below stays inside it.
            return 255;
        }

        @Override
        public List<Integer> getFrontLightValueList(Context context)
        {
            // Eleven presets in steps of 16, from 0 up to 160 (0, 16, 32, ... 160).
            return Arrays.asList(0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160);
        }

        @Override
        public int getFrontLightConfigValue(Context context)
        {
            Integer value = (Integer)invokeDeviceControllerMethod(context, sMethodGetFrontLightConfigValue, context);
            return value == null ? 0 : value.intValue();
        }

        @Override
        public boolean setFrontLightConfigValue(Context context, int value)
        {
            // The reflected call's outcome is not examined, and the method returns true whatever
            // it did.
            invokeDeviceControllerMethod(context, sMethodSetFrontLightConfigValue, context, value);
            return true;
        }

        @Override
        public boolean setLedColor(String name, int color) {
            invokeDeviceControllerMethod(null, sMethodSetLedColor, name, color);
            return true;
        }

        @Override
        public void updateWaveform(Context context, String d, String du) {
            invokeDeviceControllerMethod(context, sMethodSetWaveform, d, du);
        }

        @Override
        public boolean saveSystemConfig(Context context, String name, String content) {
            // True only when the reflected call returned Boolean.TRUE. Null and false both give
            // false.
            Boolean ok = (Boolean)invokeDeviceControllerMethod(context, sMethodSaveSystemConfig,name, content);
            return ok != null && ok.booleanValue();
        }
        @Override
        public String readSystemConfig(Context context, String path) {
            Object object = invokeDeviceControllerMethod(context, sMethodReadSystemConfig, path);
            // Null and an empty result both come back as "". Anything else is converted with
            // toString, so callers never see null.
            if (object == null || object.equals("")) {
                return "";
            }
            return object.toString();
        }

        @Override
        public void updateMetadataDB(Context context, String path, String value) {
            invokeDeviceControllerMethod(context, sMethodUpdateMetadataDB,path, value);
        }

        @Override
        public boolean isEInkScreen() {
            return true;
        }

        @Override
        public File getExternalStorageDirectory() {
            // The storage locations are fixed paths and are not asked from the system.
            return new File("/mnt/sdcard");
        }

        @Override
        public File getRemovableSDCardDirectory() {
            return new File("/mnt/extsd");
        }

        @Override
        public File getStorageRootDirectory() {
            return new File("/mnt");
        }

        @Override
        public void refreshScreen(View v, EpdController.UpdateMode mode) {
            try {
                // With assertions on, a missing handle raises AssertionError. That is an Error,
                // not an Exception, so it escapes the catch below. With assertions off, invoking a
                // null handle throws NullPointerException, which the catch swallows.
                // postInvalidate and invalidate behave the same way.
                assert sMethodRefreshScreen != null;
                sMethodRefreshScreen.invoke(v, getUpdateMode(mode));
            } catch (Exception e) {
            }
        }

        @Override
        public void postInvalidate(View v, EpdController.UpdateMode mode) {
            try {
                assert sMethodPostInvalidate != null;
                sMethodPostInvalidate.invoke(v, getUpdateMode(mode));
            } catch (Exception e) {
            }
        }

        @Override
        public void refreshScreenRegion(View v, int left, int top, int right, int bottom, EpdController.UpdateMode mode) {
            // The mode is converted before the try, so an AssertionError from getUpdateMode's
            // default branch is not caught here either.
            int updateMode = getUpdateMode(mode);
            try {
                assert sMethodRefreshScreenRegion != null;
                // The region is passed as left, top, right, bottom followed by the mode, in the
                // order of the five-int overload resolved in createController.
                sMethodRefreshScreenRegion.invoke(v, left, top, right, bottom, updateMode);
            } catch (Exception e) {
            }
        }

        @Override
        public String getPlatform() {
            return PLATFORM_NAME;
        }

        @Override
        public EpdController.EPDMode getEpdMode() {
            // The platform always reports AUTO here, whatever setEpdMode was last given.
            return EpdController.EPDMode.AUTO;
        }

        @Override
        public void setVCom(Context context, int value, String path) {
            // Unlike getVCom, the setter also passes the Context through to the reflected method.
            invokeDeviceControllerMethod(context, sMethodSetVCom, context, value, path);
        }

        @Override
        public int getVCom(Context context, String path) {
            Integer value = (Integer)invokeDeviceControllerMethod(context, sMethodGetVCom, path);
            if (value == null) {
                return 0;
            }
            return value.intValue();
        }

        public int getWindowRotation() {
            if (sMethodGetWindowRotation == null) {
                return 0;
            }
            try {
                // Invoked as a static method with a null receiver. The boxed result is unboxed to
                // int, and the three reflective failures listed give 0.
                Object object = sMethodGetWindowRotation.invoke(null);
                return (int)object;
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            }
            return 0;
        }

        public boolean setWindowRotation(int value) {
            if (sMethodSetWindowRotation == null) {
                return false;
            }
            try {
                // Passes the requested rotation with the fixed extra arguments true and 1.
                // Reflective failures return false instead of throwing.
                sMethodSetWindowRotation.invoke(null, value, true, 1);
                return true;
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            }
            return false;
        }

        /**
         * Decodes a raw mode value by comparing it with the composed masks in order DW, GU, GC, so
         * if two masks are equal the earlier one wins. Any other value, such as the animation
         * mask, falls back to GC.
         */
        private static EpdController.UpdateMode updateModeFromValue(int value) {
            if (value == sModeDW) {
                return EpdController.UpdateMode.DW;
            } else if (value == sModeGU) {
                return EpdController.UpdateMode.GU;
            } else if (value == sModeGC) {
                return EpdController.UpdateMode.GC;
            }
            return EpdController.UpdateMode.GC;
        }

        /**
         * Maps the coarse EPD modes to update modes: AUTO, TEXT and AUTO_PART become GU, FULL
         * becomes GC, and every other constant becomes DW. setEpdMode relies on this mapping.
         */
        private static EpdController.UpdateMode getEpdMode(EpdController.EPDMode mode) {
            switch (mode) {
                case AUTO:
                case TEXT:
                case AUTO_PART: return EpdController.UpdateMode.GU;
                case FULL: return EpdController.UpdateMode.GC;
                default: return EpdController.UpdateMode.DW;
            }
        }

        /**
         * Combines the policy mask with the GU mode bits. For Automatic the result is
         * sPolicyAutomatic | sModeGU. An unlisted policy throws when assertions are on, and
         * otherwise leaves policyValue at 0, so the result is sModeGU alone.
         */
        private static int getPolicyValue(EpdController.UpdatePolicy policy) {
            int policyValue = 0;
            switch (policy) {
                case Automatic:
                    policyValue = sPolicyAutomatic;
                    break;
                case GUIntervally:
                    policyValue = sPolicyGUIntervally;
                    break;
                default:
                    if (!assertionsDisabled) {
                        throw new AssertionError();
                    }
            }
            return policyValue | sModeGU;
        }

        private static int getUpdateMode(EpdController.UpdateMode mode) {
            // This GC default is reached only through the default branch, for enum constants not
            // listed here and only when assertions are off.
            int updateMode = sModeGC;
            switch (mode) {
                case GU:
                    return sModeGU;
                case GC:
                    return sModeGC;
                case DW:
                // GU_FAST has no mask of its own and uses the same DW value.
                case GU_FAST:
                    return sModeDW;
                case ANIMATION:
                    return sModeAnimation;
                case GC4:
                    return sModeGC4;
                case ANIMATION_QUALITY:
                    return sModeAnimationQuality;
                case REGAL:
                    // REGAL is used only when its composed mask is non-zero. Otherwise the break
                    // leaves the switch and reaches the GC4 return below. For example, if
                    // sModeRegal is 0, getUpdateMode(REGAL) returns sModeGC4.
                    if (sModeRegal != 0) {
                        return sModeRegal;
                    } else {
                        break;
                    }
                case REGAL_D:
                    if (sModeRegalD != 0) {
                        return sModeRegalD;
                    } else {
                        break;
                    }
                default:
                    if (!assertionsDisabled) {
                        throw new AssertionError();
                    }
                    return updateMode;
            }
            // Regal modes fall back to GC4 when the firmware does not provide them
            return sModeGC4;
        }

        @Override
        public void waitForUpdateFinished() {
            // Called statically with no arguments. Any blocking happens inside the reflected
            // method, not here.
            ReflectUtil.invokeMethodSafely(sMethodWaitForUpdateFinished, null);
        }

        @Override
        public boolean supportDFB() {
            // Direct pen drawing counts as supported exactly when the lineTo handle was found.
            return sMethodLineTo != null;
        }

        @Override
        public boolean supportRegal() {
            return false;
        }

        /**
         * Encodes the scheme as 0 for SNAPSHOT, 1 for QUEUE and 2 for QUEUE_AND_MERGE. An unlisted
         * scheme throws when assertions are on, and otherwise gets 1, the QUEUE value.
         */
        private int getUpdateScheme(EpdController.UpdateScheme scheme) {
            switch (scheme) {
                case SNAPSHOT:
                    return 0;
                case QUEUE:
                    return 1;
                case QUEUE_AND_MERGE:
                    return 2;
                default:
                    if (!assertionsDisabled) {
                        throw new AssertionError();
                    }
                    return 1;
            }
        }

        /**
         * The policy is encoded with getPolicyValue, and value is passed through unchanged. Any
         * exception, including a missing method, turns into false.
         */
        public boolean setUpdatePolicy(View view, EpdController.UpdatePolicy policy, int value) {
            try {
                // The javadoc's 'any exception' covers Exception only. With assertions enabled,
                // this AssertionError and one from getPolicyValue's default branch are Errors and
                // propagate instead of giving false.
                assert sMethodSetUpdatePolicy != null;
                sMethodSetUpdatePolicy.invoke(view, getPolicyValue(policy), value);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean isFileOnRemovableSDCard(File file) {
            // A plain prefix test on absolute paths. For example, /mnt/extsd/books/a.pdf starts
            // with /mnt/extsd and returns true, while /mnt/sdcard/a.pdf returns false.
            return file.getAbsolutePath().startsWith(getRemovableSDCardDirectory().getAbsolutePath());
        }

        @Override
        public TouchType getTouchType(Context context) {
            // The touch type is asked for only after isTouchable reports true. A null or false
            // answer means the device has no touch, so None is returned.
            Boolean isTouchable = (Boolean)invokeDeviceControllerMethod(context, sMethodIsTouchable);
            if (isTouchable == null || !isTouchable.booleanValue()) {
                return TouchType.None;
            }
            Integer touchType = (Integer) invokeDeviceControllerMethod(context, sMethodGetTouchType);
            // The null check runs first, so the Integer is never unboxed when null. Null and code
            // 0 both give Unknown.
            if (touchType == null || touchType == sTouchTypeUnknown) {
                return TouchType.Unknown;
            }
            if (touchType == sTouchTypeIR) {
                return TouchType.IR;
            }
            if (touchType == sTouchTypeCapacitive) {
                return TouchType.Capacitive;
            }
            // A code other than 0, 1 or 2, for example 3, throws when assertions are on and
            // otherwise returns Unknown.
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
            return TouchType.Unknown;
        }

        @Override
        public boolean setEpdMode(Context context, EpdController.EPDMode mode) {
            // Converts the EPD mode through the private getEpdMode overload and applies it with
            // the queue-and-merge scheme and Integer.MAX_VALUE as the third argument. The result
            // of that call is not passed on, and the method returns false.
            setSystemUpdateModeAndScheme(getEpdMode(mode), EpdController.UpdateScheme.QUEUE_AND_MERGE, Integer.MAX_VALUE);
            return false;
        }

        @Override
        public boolean setSystemDefaultUpdateMode(EpdController.UpdateMode mode) {
            // Success means invokeMethodSafely returned non-null, the same test as the other
            // system and view mode setters below.
            return ReflectUtil.invokeMethodSafely(sMethodSetSystemDefaultUpdateMode, null, getUpdateMode(mode)) != null;
        }

        public boolean setFirstDrawUpdateMode(EpdController.UpdateMode mode) {
            return ReflectUtil.invokeMethodSafely(sMethodSetFirstDrawUpdateMode, null, getUpdateMode(mode)) != null;
        }

        @Override
        public boolean setSystemUpdateModeAndScheme(EpdController.UpdateMode mode, EpdController.UpdateScheme scheme, int value) {
            // The mode and scheme are both encoded before the call, so an unlisted constant can
            // raise AssertionError before anything is invoked.
            return ReflectUtil.invokeMethodSafely(sMethodSetSystemUpdateModeAndScheme, null, getUpdateMode(mode), getUpdateScheme(scheme), value) != null;
        }

        @Override
        public boolean clearSystemUpdateModeAndScheme() {
            return ReflectUtil.invokeMethodSafely(sMethodClearSystemUpdateModeAndScheme, null) != null;
        }

        @Override
        public boolean setDisplayScheme(int scheme) {
            // The scheme int is passed through unencoded, and the method returns true whatever the
            // call did.
            ReflectUtil.invokeMethodSafely(sMethodSetDisplayScheme, null, scheme);
            return true;
        }

        @Override
        public void stopTpd() {
            // stopTpd and startTpd take no arguments and go through the helper, so a missing
            // handle does nothing.
            invokeDeviceControllerMethod(null, sMethodStopTpd);
        }

        @Override
        public void startTpd() {
            invokeDeviceControllerMethod(null, sMethodStartTpd);
        }

        @Override
        public void led(Context context, boolean on) {
            invokeDeviceControllerMethod(context, sMethodLed, on);
        }

        @Override
        public void setPainterStyle(boolean post, Paint.Style style, Paint.Join join, Paint.Cap cap) {
            try {
                // Called statically with the post flag and the three Paint settings passed
                // unchanged.
                ReflectUtil.invokeMethodSafely(sMethodSetPainterStyle, null, post, style, join, cap);
            } catch (Exception e) {
            }
        }

        @Override
        public void lineTo(float x, float y, EpdController.UpdateMode mode) {
            // The mode is converted outside the try, so an AssertionError from getUpdateMode
            // reaches the caller. quadTo is built the same way.
            int updateMode = getUpdateMode(mode);
            try {
                ReflectUtil.invokeMethodSafely(sMethodLineTo, null, x, y, updateMode);
            } catch (Exception e) {
            }
        }

        @Override
        public void quadTo(float x, float y, EpdController.UpdateMode mode) {
            int updateMode = getUpdateMode(mode);
            try {
                ReflectUtil.invokeMethodSafely(sMethodQuadTo, null, x, y, updateMode);
            } catch (Exception e) {
            }
        }

        @Override
        public void screenshot(View v, int level, String format) {
            try {
                // Unlike the stroke setters, this and the two methods below invoke their handle on
                // the given View instead of statically.
                ReflectUtil.invokeMethodSafely(sMethodScreenshot, v, level, format);
            } catch (Exception e) {
            }
        }

        @Override
        public void enablePost(View view, int enable) {
            try {
                ReflectUtil.invokeMethodSafely(sMethodEnablePost, view, enable);
            } catch (Exception e) {
            }
        }

        @Override
        public void enableScreenHandWriting(View v, int value) {
            try {
                ReflectUtil.invokeMethodSafely(sMethodEnableHandWriting, v, value);
            } catch (Exception e) {
            }
        }

        @Override
        public void enterScribbleMode(View v) {
            // Entering scribble mode passes 0 to enablePost and leaving passes 1, so the two must
            // stay paired to restore the view.
            enablePost(v, 0);
        }

        @Override
        public void leaveScribbleMode(View v) {
            enablePost(v, 1);
        }

        @Override
        public float startStroke(float x, float y, float pressure, float size, float length, float time) {
            try {
                // The boxed result is cast to float. A null result fails during unboxing, the
                // NullPointerException is caught, and the input x is returned instead. The same
                // fallback applies to addStrokePoint and finishStroke.
                return (float)ReflectUtil.invokeMethodSafely(sMethodStartStroke, null, x, y, pressure, size, length, time);
            } catch (Exception e) {
            }
            return x;
        }

        @Override
        public float addStrokePoint(float x, float y, float pressure, float size, float length, float time) {
            try {
                return (float)ReflectUtil.invokeMethodSafely(sMethodAddStrokePoint, null, x, y, pressure, size, length, time);
            } catch (Exception e) {
            }
            return x;
        }

        @Override
        public float finishStroke(float x, float y, float pressure, float size, float length, float time) {
            try {
                return (float)ReflectUtil.invokeMethodSafely(sMethodFinishStroke, null, x, y, pressure, size, length, time);
            } catch (Exception e) {
            }
            return x;
        }

        @Override
        public void setScreenHandWritingRegionLimit(View v, int top, int left, int right, int bottom) {
            try {
                // Arguments go through in the order top, left, right, bottom, as received, into
                // the four-int reflected method.
                ReflectUtil.invokeMethodSafely(sMethodSetScreenHandWritingRegionLimit, v, top, left, right, bottom);
            } catch (Exception e) {
            }
        }

        @Override
        public void applyGammaCorrection(boolean gamma, int retain) {
            ReflectUtil.invokeMethodSafely(sMethodApplyGammaCorrection, null, gamma, retain);
        }

        @Override
        public boolean supportScreenHandWriting() {
            // Screen handwriting counts as supported exactly when the enableHandWriting handle was
            // found.
            return sMethodEnableHandWriting != null;
        }

        @Override
        public void setStrokeColor(int color) {
            try {
                ReflectUtil.invokeMethodSafely(sMethodSetStrokeColor, null, color);
            } catch (Exception e) {
            }
        }

        @Override
        public void setStrokeWidth(float width) {
            try {
                ReflectUtil.invokeMethodSafely(sMethodSetStrokeWidth, null, width);
            } catch (Exception e) {
            }
        }

        @Override
        public void setStrokeStyle(int style) {
            try {
                ReflectUtil.invokeMethodSafely(sMethodSetStrokeStyle, null, style);
            } catch (Exception e) {
            }
        }

        @Override
        public void invalidate(View view, EpdController.UpdateMode mode) {
            try {
                assert sMethodInvalidate != null;
                sMethodInvalidate.invoke(view, getUpdateMode(mode));
            } catch (Exception e) {
            }
        }

        @Override
        public boolean setViewDefaultUpdateMode(View view, EpdController.UpdateMode mode) {
            // The view's default mode is stored as a composed mask, and getViewDefaultUpdateMode
            // decodes it back. Masks other than DW, GU and GC therefore read back as GC.
            return ReflectUtil.invokeMethodSafely(sMethodSetViewDefaultUpdateMode, view, getUpdateMode(mode)) != null;
        }

        @Override
        public EpdController.UpdateMode getViewDefaultUpdateMode(View view) {
            // A null result is reported as GU, matching getSystemDefaultUpdateMode.
            Integer mode = (Integer)ReflectUtil.invokeMethodSafely(sMethodGetViewDefaultUpdateMode, view);
            if (mode == null) {
                return EpdController.UpdateMode.GU;
            }
            return updateModeFromValue(mode);
        }

        @Override
        public void resetViewUpdateMode(View view) {
            ReflectUtil.invokeMethodSafely(sMethodResetViewUpdateMode, view);
        }

        @Override
        public boolean applyApplicationFastMode(String name, boolean enable, boolean clear) {
            // Success is judged by a non-null return, like the other system setters.
            return ReflectUtil.invokeMethodSafely(sMethodApplyApplicationFastMode, null, name, enable, clear) != null;
        }

        @Override
        public boolean enableScreenUpdate(View view, boolean enable) {
            try {
                // The handle is invoked directly. If it was never found, the resulting
                // NullPointerException is caught, and the method returns true either way.
                sMethodEnableScreenUpdate.invoke(view, enable);
            } catch (Exception e) {
            }
            return true;
        }

        @Override
        public void enableA2ForSpecificView(View view) {
            // The enableA2 and disableA2 handles take no arguments and act only on the given view.
            ReflectUtil.invokeMethodSafely(sMethodEnableA2, view);
        }

        @Override
        public void disableA2ForSpecificView(View view) {
            ReflectUtil.invokeMethodSafely(sMethodDisableA2, view);
        }

    }
}
