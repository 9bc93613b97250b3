/*
 * Adapts the SDK's generic device controller to RK31XX e-ink hardware by calling hidden framework
 * methods on View, Environment and a device-controller class through reflection. createController
 * resolves every Method handle and composes the integer update-mode flags once, storing them in
 * static fields that all instance methods share; the private constructor makes it the only way to
 * get an instance, so the fields are filled before any wrapper runs. Private helpers turn SDK
 * enums such as UpdateMode, UpdateScheme and UpdatePolicy into those integers before each
 * reflective call, and updateModeFromValue turns integers read back into enums again. Many
 * wrappers turn a null result, a null handle or a caught exception into a default such as false,
 * zero, GU or the input width.
 */
package com.vallezo.android.sdk.device;

import android.content.Context;
import android.graphics.Paint;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;

import com.vallezo.android.sdk.data.util.ReflectUtil;
import com.vallezo.android.sdk.utils.FileUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class RK31XXFactory$RK31XXController extends IDeviceFactory.DefaultController {

    /**
     * Being true, the guarded AssertionError throws below are skipped, so each method continues to
     * its fallback return or straight to its invoke call.
     */
    static final boolean assertionsDisabled = true;
    /**
     * Single shared instance, set on the first createController call and returned on every later
     * one.
     */
    private static RK31XXFactory$RK31XXController sInstance;
    /**
     * Scheme integers handed to the framework's setWaveformAndScheme; getUpdateScheme maps
     * SNAPSHOT, QUEUE and QUEUE_AND_MERGE to 0, 1 and 2.
     */
    private static final int sSchemeSNAPSHOT = 0;
    private static final int sSchemeQUEUE = 1;
    private static final int sSchemeQUEUE_AND_MERGE = 2;
    /**
     * Policy masks copied from the helper class's AUTO and GC mask constants; getPolicyValue ORs
     * one of them onto sModeGU.
     */
    private static int sPolicyAutomatic;
    private static int sPolicyGUIntervally;
    /**
     * Composed mode flags, each built in createController by ORing region, wait, waveform and
     * update-kind constants; getUpdateMode chooses among them.
     */
    private static int sModeAnimation;
    private static int sModeAnimationQuality;
    private static int sModeDW;
    private static int sModeGC;
    private static int sModeGC4;
    private static int sModeGU;
    private static int sModeRegal;
    private static int sModeRegalD;
    /**
     * Reflective handles for the hidden methods. Any of them may be null, and the wrappers guard
     * that case in different ways: a null check, a caught exception, or a default chosen when the
     * result is null.
     */
    private static Method sMethodAddStrokePoint;
    private static Method sMethodApplyApplicationFastMode;
    private static Method sMethodApplyGammaCorrection;
    private static Method sMethodCloseFrontLight;
    private static Method sMethodDisableA2;
    private static Method sMethodEnableA2;
    private static Method sMethodEnableScreenUpdate;
    private static Method sMethodFinishStroke;
    private static Method sMethodGetFrontLightConfigValue;
    private static Method sMethodGetFrontLightMaxValue;
    private static Method sMethodGetFrontLightValue;
    private static Method sMethodGetFrontLightValueList;
    private static Method sMethodGetRemovableSDCardDirectory;
    private static Method sMethodGetStorageRootDirectory;
    private static Method sMethodGetSystemDefaultUpdateMode;
    private static Method sMethodGetTouchType;
    private static Method sMethodGetViewDefaultUpdateMode;
    private static Method sMethodGotoSleep;
    private static Method sMethodHas5WayButton;
    private static Method sMethodHasAudio;
    private static Method sMethodHasBluetooth;
    private static Method sMethodHasCustomizeKeyMapping;
    private static Method sMethodHasFrontLight;
    private static Method sMethodHasPageButton;
    private static Method sMethodHasTTS;
    private static Method sMethodHasWifi;
    private static Method sMethodInvalidate;
    private static Method sMethodIsTouchable;
    private static Method sMethodLed;
    private static Method sMethodLineTo;
    private static Method sMethodMoveTo;
    private static Method sMethodOpenFrontLight;
    private static Method sMethodPostInvalidate;
    private static Method sMethodQuadTo;
    private static Method sMethodReadSystemConfig;
    private static Method sMethodRefreshScreen;
    private static Method sMethodRefreshScreenRegion;
    private static Method sMethodResetViewUpdateMode;
    private static Method sMethodSaveSystemConfig;
    private static Method sMethodScreenshot;
    private static Method sMethodSetDisplayScheme;
    private static Method sMethodSetFrontLightConfigValue;
    private static Method sMethodSetFrontLightValue;
    private static Method sMethodSetLedColor;
    private static Method sMethodSetPainterStyle;
    private static Method sMethodSetStrokeColor;
    private static Method sMethodSetStrokeStyle;
    private static Method sMethodSetStrokeWidth;
    private static Method sMethodSetSystemDefaultUpdateMode;
    private static Method sMethodSetSystemUpdateModeAndScheme;
    private static Method sMethodSetUpdatePolicy;
    private static Method sMethodSetVCom;
    private static Method sMethodSetViewDefaultUpdateMode;
    private static Method sMethodSetWaveform;
    private static Method sMethodSupportRegal;
    /**
     * Codes compared against the framework's getTouchType result in getTouchType;
     * sTouchTypeUnknown keeps the field default 0.
     */
    private static int sTouchTypeCapacitive = 2;
    private static int sTouchTypeIR = 1;
    private static int sTouchTypeUnknown;
    private static Method sMethodEnablePost;
    private static Method sMethodUpdateMetadataDB;
    private static Method sMethodEnableHandWriting;
    private static Method sMethodSetScreenHandWritingRegionLimit;
    private static Method sMethodStartStroke;
    private static Method sMethodWaitForUpdateFinished;
    private static Method sMethodUseBigPen;
    private static Method sMethodSetFirstDrawUpdateMode;
    private static Method sMethodEnableTpd;
    private static Method sMethodClearSystemUpdateModeAndScheme;
    private static Method sMethodStopTpd;
    private static Method sMethodStartTpd;
    private static Method sMethodGetVCom;
    private static Method sMethodGetWindowRotation;
    private static Method sMethodSetWindowRotation;

    /**
     * Private so createController is the only way to obtain an instance, which ensures the static
     * handles are resolved before any instance method runs.
     */
    private RK31XXFactory$RK31XXController() {
    }

    // Resolves the hidden Onyx framework methods and EPD flag values by reflection on first use.
    public static RK31XXFactory$RK31XXController createController() {
        // Later calls return the cached instance without repeating any lookup or flag composition.
        if (sInstance != null) {
            return sInstance;
        }
        // The instance is stored before the handles are resolved, but every lookup below finishes
        // before it is returned to the first caller.
        sInstance = new RK31XXFactory$RK31XXController();
        // Rotation methods are resolved on View and later invoked with a null receiver, so they
        // are called like static methods.
        sMethodGetWindowRotation = ReflectUtil.getMethodSafely(View.class, "getWindowRotation", new Class[0]);
        sMethodSetWindowRotation = ReflectUtil.getMethodSafely(View.class, "setWindowRotation", Integer.TYPE, Boolean.TYPE, Integer.TYPE);
        // Every flag below is read from this helper class's static int fields and then combined,
        // so the composed modes depend only on those constants.
        Class helperClass = ReflectUtil.classForName("android.onyx.ViewUpdateHelper");
        int autoMask = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_ONYX_AUTO_MASK");
        int gcMask = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_ONYX_GC_MASK");
        int autoModeRegional = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_AUTO_MODE_REGIONAL");
        int waitModeNoWait = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_WAIT_MODE_NOWAIT");
        int waitModeWait = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_WAIT_MODE_WAIT");
        int waveformDu = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_WAVEFORM_MODE_DU");
        int waveformAnim = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_WAVEFORM_MODE_ANIM");
        int waveformGc4 = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_WAVEFORM_MODE_GC4");
        int waveformGc16 = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_WAVEFORM_MODE_GC16");
        int waveformRegal = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_WAVEFORM_MODE_REAGL");
        int regalModeRegalD = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_REAGL_MODE_REAGLD");
        int updateModePartial = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_UPDATE_MODE_PARTIAL");
        int updateModeFull = ReflectUtil.getStaticIntFieldSafely(helperClass, "EINK_UPDATE_MODE_FULL");
        // The two masks are stored unchanged; they are only combined with a mode later, in
        // getPolicyValue.
        sPolicyAutomatic = autoMask;
        sPolicyGUIntervally = gcMask;
        // The composed modes differ in waveform and in wait and update kind: DW pairs the DU
        // waveform with no-wait partial updates, while GU swaps in GC16 with the same no-wait
        // partial flags.
        sModeDW = (autoModeRegional | waitModeNoWait | updateModePartial) | waveformDu;
        sModeGU = (autoModeRegional | waitModeNoWait | waveformGc16) | updateModePartial;
        // GC is the only mode built with the wait flag and the full-update flag; every other
        // composed mode is no-wait and partial.
        sModeGC = ((autoModeRegional | waitModeWait) | waveformGc16) | updateModeFull;
        sModeAnimation = (autoModeRegional | waitModeNoWait | waveformAnim) | updateModePartial;
        // Taken as a single constant from the helper class instead of being composed from parts
        // like its neighbours.
        sModeAnimationQuality = ReflectUtil.getStaticIntFieldSafely(helperClass, "UI_A2_QUALITY_MODE");
        sModeGC4 = (autoModeRegional | waitModeNoWait | waveformGc4) | updateModePartial;
        sModeRegal = (autoModeRegional | waitModeNoWait | waveformRegal) | updateModePartial;
        // REGAL_D sets both the REAGLD flag and the REAGL waveform on top of the shared no-wait
        // partial flags.
        sModeRegalD = (autoModeRegional | waitModeNoWait | regalModeRegalD) | waveformRegal | updateModePartial;
        // Hardware queries such as front light, LED, sleep and config storage are resolved on this
        // class, and the wrappers call them statically.
        Class deviceControllerClass = ReflectUtil.classForName("android.onyx.hardware.DeviceController");
        // Front-light handles take a Context as their only or first parameter, which is why the
        // wrappers repeat the Context inside their argument lists.
        sMethodOpenFrontLight = ReflectUtil.getMethodSafely(deviceControllerClass, "openFrontLight", Context.class);
        sMethodCloseFrontLight = ReflectUtil.getMethodSafely(deviceControllerClass, "closeFrontLight", Context.class);
        sMethodGetFrontLightValue = ReflectUtil.getMethodSafely(deviceControllerClass, "getFrontLightValue", Context.class);
        sMethodGetFrontLightValueList = ReflectUtil.getMethodSafely(deviceControllerClass, "getFrontLightValues", Context.class);
        sMethodGetFrontLightMaxValue = ReflectUtil.getMethodSafely(deviceControllerClass, "getMaxBrightnessValue", Context.class);
        sMethodSetFrontLightValue = ReflectUtil.getMethodSafely(deviceControllerClass, "setFrontLightValue", Context.class, Integer.TYPE);
        sMethodGetFrontLightConfigValue = ReflectUtil.getMethodSafely(deviceControllerClass, "getFrontLightConfigValue", Context.class);
        sMethodSetFrontLightConfigValue = ReflectUtil.getMethodSafely(deviceControllerClass, "setFrontLightConfigValue", Context.class, Integer.TYPE);
        sMethodUseBigPen = ReflectUtil.getMethodSafely(deviceControllerClass, "useBigPen", Boolean.TYPE);
        sMethodStopTpd = ReflectUtil.getMethodSafely(deviceControllerClass, "stopTpd", new Class[0]);
        sMethodStartTpd = ReflectUtil.getMethodSafely(deviceControllerClass, "startTpd", new Class[0]);
        sMethodGotoSleep = ReflectUtil.getMethodSafely(deviceControllerClass, "gotoSleep", Context.class, Long.TYPE);
        // Unlike the other touch-panel handles, this one is resolved on View and takes an int, so
        // enableTpd converts its boolean to 1 or 0.
        sMethodEnableTpd = ReflectUtil.getMethodSafely(View.class, "enableOnyxTpd", Integer.TYPE);
        sMethodLed = ReflectUtil.getMethodSafely(deviceControllerClass, "led", Boolean.TYPE);
        sMethodSetLedColor = ReflectUtil.getMethodSafely(deviceControllerClass, "setLedColor", String.class, Integer.TYPE);
        sMethodSetUpdatePolicy = ReflectUtil.getMethodSafely(View.class, "setUpdatePolicy", Integer.TYPE, Integer.TYPE);
        sMethodPostInvalidate = ReflectUtil.getMethodSafely(View.class, "postInvalidate", Integer.TYPE);
        sMethodRefreshScreen = ReflectUtil.getMethodSafely(View.class, "refreshScreen", Integer.TYPE);
        // Same name as refreshScreen above; the five-int parameter list selects the region
        // overload (left, top, width, height, mode).
        sMethodRefreshScreenRegion = ReflectUtil.getMethodSafely(View.class, "refreshScreen", Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
        sMethodScreenshot = ReflectUtil.getMethodSafely(View.class, "screenshot", Integer.TYPE, String.class);
        sMethodSetStrokeColor = ReflectUtil.getMethodSafely(View.class, "setStrokeColor", Integer.TYPE);
        sMethodSetStrokeStyle = ReflectUtil.getMethodSafely(View.class, "setStrokeStyle", Integer.TYPE);
        sMethodSetStrokeWidth = ReflectUtil.getMethodSafely(View.class, "setStrokeWidth", Float.TYPE);
        // The Paint enum types in the signature must match the framework method exactly, or this
        // overload will not be found.
        sMethodSetPainterStyle = ReflectUtil.getMethodSafely(View.class, "setPainterStyle", Boolean.TYPE, Paint.Style.class, Paint.Join.class, Paint.Cap.class);
        sMethodSupportRegal = ReflectUtil.getMethodSafely(View.class, "supportRegal", new Class[0]);
        sMethodMoveTo = ReflectUtil.getMethodSafely(View.class, "moveTo", Float.TYPE, Float.TYPE, Float.TYPE);
        sMethodLineTo = ReflectUtil.getMethodSafely(View.class, "lineTo", Float.TYPE, Float.TYPE, Integer.TYPE);
        sMethodQuadTo = ReflectUtil.getMethodSafely(View.class, "quadTo", Float.TYPE, Float.TYPE, Integer.TYPE);
        sMethodEnablePost = ReflectUtil.getMethodSafely(View.class, "enablePost", Integer.TYPE);
        sMethodEnableHandWriting = ReflectUtil.getMethodSafely(View.class, "enableHandWriting", Integer.TYPE);
        sMethodSetScreenHandWritingRegionLimit = ReflectUtil.getMethodSafely(View.class, "setScreenHandWritingRegionLimit", Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
        sMethodApplyGammaCorrection = ReflectUtil.getMethodSafely(View.class, "applyGammaCorrection", Boolean.TYPE, Integer.TYPE);
        // The three stroke handles share one six-float signature: width, x, y, pressure, size and
        // time.
        sMethodStartStroke = ReflectUtil.getMethodSafely(View.class, "startStroke", Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE);
        sMethodAddStrokePoint = ReflectUtil.getMethodSafely(View.class, "addStrokePoint", Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE);
        sMethodFinishStroke = ReflectUtil.getMethodSafely(View.class, "finishStroke", Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE);
        sMethodInvalidate = ReflectUtil.getMethodSafely(View.class, "invalidate", Integer.TYPE);
        sMethodSetViewDefaultUpdateMode = ReflectUtil.getMethodSafely(View.class, "setDefaultUpdateMode", Integer.TYPE);
        sMethodGetViewDefaultUpdateMode = ReflectUtil.getMethodSafely(View.class, "getDefaultUpdateMode", new Class[0]);
        sMethodResetViewUpdateMode = ReflectUtil.getMethodSafely(View.class, "resetUpdateMode", new Class[0]);
        // The SDK's system default mode is backed by the framework's global update-mode getter and
        // setter.
        sMethodGetSystemDefaultUpdateMode = ReflectUtil.getMethodSafely(View.class, "getGlobalUpdateMode", new Class[0]);
        sMethodSetSystemDefaultUpdateMode = ReflectUtil.getMethodSafely(View.class, "setGlobalUpdateMode", Integer.TYPE);
        sMethodSetFirstDrawUpdateMode = ReflectUtil.getMethodSafely(View.class, "setFirstDrawUpdateMode", Integer.TYPE);
        // Parameters are mode, scheme and count, matching the argument order
        // setSystemUpdateModeAndScheme passes.
        sMethodSetSystemUpdateModeAndScheme = ReflectUtil.getMethodSafely(View.class, "setWaveformAndScheme", Integer.TYPE, Integer.TYPE, Integer.TYPE);
        sMethodClearSystemUpdateModeAndScheme = ReflectUtil.getMethodSafely(View.class, "resetWaveformAndScheme", new Class[0]);
        sMethodApplyApplicationFastMode = ReflectUtil.getMethodSafely(View.class, "applyApplicationFastMode", String.class, Boolean.TYPE, Boolean.TYPE);
        sMethodEnableScreenUpdate = ReflectUtil.getMethodSafely(View.class, "enableScreenUpdate", Boolean.TYPE);
        sMethodSetDisplayScheme = ReflectUtil.getMethodSafely(View.class, "setDisplayScheme", Integer.TYPE);
        sMethodWaitForUpdateFinished = ReflectUtil.getMethodSafely(View.class, "waitForUpdateFinished", new Class[0]);
        sMethodSetVCom = ReflectUtil.getMethodSafely(View.class, "setVCom", Integer.TYPE, String.class);
        sMethodHasBluetooth = ReflectUtil.getMethodSafely(deviceControllerClass, "hasBluetooth", Context.class);
        sMethodHas5WayButton = ReflectUtil.getMethodSafely(deviceControllerClass, "has5WayButton", Context.class);
        sMethodHasPageButton = ReflectUtil.getMethodSafely(deviceControllerClass, "hasPageButton", Context.class);
        sMethodIsTouchable = ReflectUtil.getMethodSafely(deviceControllerClass, "isTouchable", Context.class);
        sMethodGetTouchType = ReflectUtil.getMethodSafely(deviceControllerClass, "getTouchType", Context.class);
        sMethodHasWifi = ReflectUtil.getMethodSafely(deviceControllerClass, "hasWifi", Context.class);
        sMethodHasAudio = ReflectUtil.getMethodSafely(deviceControllerClass, "hasAudio", Context.class);
        // hasTTS is resolved with no parameters, so its wrapper passes an empty argument array
        // instead of the Context.
        sMethodHasTTS = ReflectUtil.getMethodSafely(deviceControllerClass, "hasTTS", new Class[0]);
        sMethodHasFrontLight = ReflectUtil.getMethodSafely(deviceControllerClass, "hasFrontLight", Context.class);
        sMethodGetVCom = ReflectUtil.getMethodSafely(deviceControllerClass, "getVCom", String.class);
        sMethodSetWaveform = ReflectUtil.getMethodSafely(deviceControllerClass, "updateWaveform", String.class, String.class);
        sMethodReadSystemConfig = ReflectUtil.getMethodSafely(deviceControllerClass, "readSystemConfig", String.class);
        sMethodSaveSystemConfig = ReflectUtil.getMethodSafely(deviceControllerClass, "saveSystemConfig", String.class, String.class);
        sMethodUpdateMetadataDB = ReflectUtil.getMethodSafely(deviceControllerClass, "updateMetadataDB", String.class, String.class);
        sMethodHasCustomizeKeyMapping = ReflectUtil.getMethodSafely(deviceControllerClass, "hasCustomizeKeyMapping", Context.class);
        sMethodEnableA2 = ReflectUtil.getMethodSafely(View.class, "enableA2", new Class[0]);
        sMethodDisableA2 = ReflectUtil.getMethodSafely(View.class, "disableA2", new Class[0]);
        // Storage directories come from Environment methods that are resolved here and invoked
        // statically.
        sMethodGetStorageRootDirectory = ReflectUtil.getMethodSafely(Environment.class, "getStorageRootDirectory", new Class[0]);
        sMethodGetRemovableSDCardDirectory = ReflectUtil.getMethodSafely(Environment.class, "getRemovableSDCardDirectory", new Class[0]);
        return sInstance;
    }

    /**
     * Maps the coarse EPD mode to an update mode: TEXT, AUTO and AUTO_PART give GU, FULL gives GC,
     * and any other mode gives DW, the same mapping setEpdMode applies inline.
     */
    private static EpdController.UpdateMode getEpdMode(EpdController.EPDMode mode) {
        switch (mode) {
            case TEXT:
            case AUTO:
            case AUTO_PART:
                return EpdController.UpdateMode.GU;
            case FULL:
                return EpdController.UpdateMode.GC;
            default:
                return EpdController.UpdateMode.DW;
        }
    }

    /**
     * Starts from sModeGU and ORs in the chosen mask; for example Automatic yields sModeGU |
     * sPolicyAutomatic. Any other policy returns plain sModeGU.
     */
    private static int getPolicyValue(EpdController.UpdatePolicy updatePolicy) {
        int mode = sModeGU;
        switch (updatePolicy) {
            case Automatic:
                mode |= sPolicyAutomatic;
                break;
            case GUIntervally:
                mode |= sPolicyGUIntervally;
                break;
            default:
                if (!assertionsDisabled) {
                    throw new AssertionError();
                }
                return mode;
        }
        return mode;
    }

    // REGAL modes fall back to GC4 when the framework does not define them.
    private static int getUpdateMode(EpdController.UpdateMode updateMode) {
        // DW and GU_FAST share the DU-based value, and a mode not listed here returns sModeGC.
        switch (updateMode) {
            case DW:
            case GU_FAST:
                return sModeDW;
            case GU:
                return sModeGU;
            case GC:
                return sModeGC;
            case ANIMATION:
                return sModeAnimation;
            case ANIMATION_QUALITY:
                return sModeAnimationQuality;
            case GC4:
                return sModeGC4;
            case REGAL_D:
                // The composed value is zero only when every flag ORed into it was zero, so a
                // missing REAGLD constant alone does not trigger the GC4 fallback.
                return sModeRegalD == 0 ? sModeGC4 : sModeRegalD;
            case REGAL:
                return sModeRegal == 0 ? sModeGC4 : sModeRegal;
            default:
                if (!assertionsDisabled) {
                    throw new AssertionError();
                }
                return sModeGC;
        }
    }

    /**
     * Returns the fixed scheme integer; a scheme not listed here falls back to QUEUE, which is 1.
     */
    private int getUpdateScheme(EpdController.UpdateScheme updateScheme) {
        switch (updateScheme) {
            case SNAPSHOT:
                return sSchemeSNAPSHOT;
            case QUEUE:
                return sSchemeQUEUE;
            case QUEUE_AND_MERGE:
                return sSchemeQUEUE_AND_MERGE;
            default:
                if (!assertionsDisabled) {
                    throw new AssertionError();
                }
                return sSchemeQUEUE;
        }
    }

    /**
     * Invokes the handle with a null receiver, so the target is called as a static method, and
     * returns null without calling anything when the handle is null. The context parameter is not
     * forwarded; targets that need it receive it again inside args.
     */
    private Object invokeDeviceControllerMethod(Context context, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        return ReflectUtil.invokeMethodSafely(method, null, args);
    }

    /**
     * Reverse of getUpdateMode for three modes only. Checks run DW, GU, GC in that order, so if
     * two composed values were equal the earlier one wins, and any other value, for example
     * sModeAnimation, reads back as GC.
     */
    private EpdController.UpdateMode updateModeFromValue(int value) {
        if (value == sModeDW) {
            return EpdController.UpdateMode.DW;
        }
        if (value == sModeGU) {
            return EpdController.UpdateMode.GU;
        }
        if (value == sModeGC) {
            return EpdController.UpdateMode.GC;
        }
        return EpdController.UpdateMode.GC;
    }

    @Override
    public float addStrokePoint(float width, float x, float y, float pressure, float size, float time) {
        // If the call throws or yields null, the Float cast or unboxing fails inside the try, and
        // the caught exception makes the method return the input width unchanged.
        try {
            return ((Float) ReflectUtil.invokeMethodSafely(sMethodAddStrokePoint, null, Float.valueOf(width), Float.valueOf(x), Float.valueOf(y), Float.valueOf(pressure), Float.valueOf(size), Float.valueOf(time))).floatValue();
        } catch (Exception unused) {
            return width;
        }
    }

    @Override
    public boolean applyApplicationFastMode(String application, boolean enable, boolean clear) {
        // Reported as success only when the reflective call yields a non-null value.
        return ReflectUtil.invokeMethodSafely(sMethodApplyApplicationFastMode, null, application, Boolean.valueOf(enable), Boolean.valueOf(clear)) != null;
    }

    @Override
    public void applyGammaCorrection(boolean apply, int value) {
        ReflectUtil.invokeMethodSafely(sMethodApplyGammaCorrection, null, Boolean.valueOf(apply), Integer.valueOf(value));
    }

    @Override
    public boolean clearSystemUpdateModeAndScheme() {
        // Uses the same non-null rule as applyApplicationFastMode to report success.
        return ReflectUtil.invokeMethodSafely(sMethodClearSystemUpdateModeAndScheme, null, new Object[0]) != null;
    }

    @Override
    public boolean closeFrontLight(Context context) {
        // A missing handle or a null result reads as false.
        Boolean result = (Boolean) invokeDeviceControllerMethod(context, sMethodCloseFrontLight, context);
        return result == null ? false : result.booleanValue();
    }

    @Override
    public void disableA2ForSpecificView(View view) {
        // The given view is the receiver, so A2 is switched per view rather than system-wide;
        // enableA2ForSpecificView below is its counterpart.
        ReflectUtil.invokeMethodSafely(sMethodDisableA2, view, new Object[0]);
    }

    @Override
    public void enableA2ForSpecificView(View view) {
        ReflectUtil.invokeMethodSafely(sMethodEnableA2, view, new Object[0]);
    }

    @Override
    public void enablePost(View view, int enable) {
        // Any exception from the call is caught and ignored, leaving the view as it was.
        try {
            ReflectUtil.invokeMethodSafely(sMethodEnablePost, view, Integer.valueOf(enable));
        } catch (Exception unused) {
        }
    }

    @Override
    public void enableScreenHandWriting(View view, int enable) {
        try {
            ReflectUtil.invokeMethodSafely(sMethodEnableHandWriting, view, Integer.valueOf(enable));
        } catch (Exception unused) {
        }
    }

    @Override
    public boolean enableScreenUpdate(View view, boolean enable) {
        try {
            // Invoked directly rather than through ReflectUtil; a null handle throws
            // NullPointerException inside the try, and the method returns true whatever happens.
            sMethodEnableScreenUpdate.invoke(view, Boolean.valueOf(enable));
        } catch (Exception unused) {
        }
        return true;
    }

    @Override
    public void enableTpd(boolean enable) {
        // The target takes an int, so the boolean is passed as 1 or 0, with a null receiver.
        ReflectUtil.invokeMethodSafely(sMethodEnableTpd, null, Integer.valueOf(enable ? 1 : 0));
    }

    @Override
    public void enterScribbleMode(View view) {
        try {
            // Scribble mode is entered by calling enablePost with 0 on the view; leaveScribbleMode
            // passes 1 to reverse it.
            ReflectUtil.invokeMethodSafely(sMethodEnablePost, view, Integer.valueOf(0));
        } catch (Exception unused) {
        }
    }

    @Override
    public float finishStroke(float width, float x, float y, float pressure, float size, float time) {
        // Same fallback as addStrokePoint: any exception, including unboxing a null result,
        // returns the input width.
        try {
            return ((Float) ReflectUtil.invokeMethodSafely(sMethodFinishStroke, null, Float.valueOf(width), Float.valueOf(x), Float.valueOf(y), Float.valueOf(pressure), Float.valueOf(size), Float.valueOf(time))).floatValue();
        } catch (Exception unused) {
            return width;
        }
    }

    @Override
    public String getCapacitiveScreenInfo() {
        // Reads the file as lines and returns the text after the first line that starts with the
        // prefix; null when no line matches.
        List lines = FileUtils.readStringListOfFile(new File("/sys/devices/ff140000.i2c/i2c-1/1-0024/ic_ver"));
        for (int i = 0; i < lines.size(); i++) {
            if (((String) lines.get(i)).startsWith("Firmware Configuration Version:")) {
                // For a line "Firmware Configuration Version: 0x12", indexOf(": ") + 1 points at
                // the space after the colon, so substring gives " 0x12" and trim gives "0x12".
                return ((String) lines.get(i)).substring(((String) lines.get(i)).indexOf(": ") + 1).trim();
            }
        }
        return null;
    }

    @Override
    public EpdController.EPDMode getEpdMode() {
        // Fixed value; the framework is not asked for the current mode.
        return EpdController.EPDMode.AUTO;
    }

    @Override
    public File getExternalStorageDirectory() {
        // Fixed path and name here, while the removable card and storage root below come from
        // Environment.
        return new File("/mnt/sdcard");
    }

    @Override
    public String getExternalStorageDirectoryName() {
        return "sdcard";
    }

    @Override
    public int getFrontLightBrightnessMaximum(Context context) {
        // Zero when the handle is missing or the framework returns null.
        Integer value = (Integer) invokeDeviceControllerMethod(context, sMethodGetFrontLightMaxValue, context);
        return value == null ? 0 : value.intValue();
    }

    @Override
    public int getFrontLightBrightnessMinimum(Context context) {
        return 0;
    }

    @Override
    public int getFrontLightConfigValue(Context context) {
        Integer value = (Integer) invokeDeviceControllerMethod(context, sMethodGetFrontLightConfigValue, context);
        return value == null ? 0 : value.intValue();
    }

    @Override
    public int getFrontLightDeviceValue(Context context) {
        Integer value = (Integer) invokeDeviceControllerMethod(context, sMethodGetFrontLightValue, context);
        return value == null ? 0 : value.intValue();
    }

    @Override
    public List<Integer> getFrontLightValueList(Context context) {
        // The framework's list is returned as-is; a missing handle gives null.
        return (List) invokeDeviceControllerMethod(context, sMethodGetFrontLightValueList, context);
    }

    @Override
    public String getPlatform() {
        return "RK31XX";
    }

    @Override
    public File getRemovableSDCardDirectory() {
        // isFileOnRemovableSDCard treats a null result from this call as the file not being on the
        // card.
        return (File) ReflectUtil.invokeMethodSafely(sMethodGetRemovableSDCardDirectory, null, new Object[0]);
    }

    @Override
    public String getRemovableSDCardDirectoryName() {
        return "external_sd";
    }

    @Override
    public File getStorageRootDirectory() {
        return (File) ReflectUtil.invokeMethodSafely(sMethodGetStorageRootDirectory, null, new Object[0]);
    }

    @Override
    public EpdController.UpdateMode getSystemDefaultUpdateMode() {
        // A null reading defaults to GU; otherwise updateModeFromValue returns only DW, GU or GC.
        Integer value = (Integer) ReflectUtil.invokeMethodSafely(sMethodGetSystemDefaultUpdateMode, null, new Object[0]);
        return value == null ? EpdController.UpdateMode.GU : updateModeFromValue(value.intValue());
    }

    @Override
    public IDeviceFactory.TouchType getTouchType(Context context) {
        // A missing handle, a null result or false all give TouchType.None before the type code is
        // read.
        Boolean touchable = (Boolean) invokeDeviceControllerMethod(context, sMethodIsTouchable, context);
        if (touchable == null || !touchable.booleanValue()) {
            return IDeviceFactory.TouchType.None;
        }
        Integer type = (Integer) invokeDeviceControllerMethod(context, sMethodGetTouchType, context);
        // A null reading or code 0 gives Unknown, 1 gives IR, 2 gives Capacitive, and any other
        // code, for example 3, also ends as Unknown.
        if (type == null || type.intValue() == sTouchTypeUnknown) {
            return IDeviceFactory.TouchType.Unknown;
        }
        if (type.intValue() == sTouchTypeIR) {
            return IDeviceFactory.TouchType.IR;
        }
        if (type.intValue() == sTouchTypeCapacitive) {
            return IDeviceFactory.TouchType.Capacitive;
        }
        if (!assertionsDisabled) {
            throw new AssertionError();
        }
        return IDeviceFactory.TouchType.Unknown;
    }

    @Override
    public String getUpgradePackageName() {
        return "update.upx";
    }

    @Override
    public int getVCom(Context context, String path) {
        // Only the path is passed to the framework; the Context is not forwarded.
        Integer value = (Integer) invokeDeviceControllerMethod(context, sMethodGetVCom, path);
        return value == null ? 0 : value.intValue();
    }

    @Override
    public EpdController.UpdateMode getViewDefaultUpdateMode(View view) {
        // Same defaults as getSystemDefaultUpdateMode, but the value is read from the given view.
        Integer value = (Integer) ReflectUtil.invokeMethodSafely(sMethodGetViewDefaultUpdateMode, view, new Object[0]);
        return value == null ? EpdController.UpdateMode.GU : updateModeFromValue(value.intValue());
    }

    public int getWindowRotation() {
        // A missing handle or any of the caught reflective exceptions yields rotation 0.
        if (sMethodGetWindowRotation != null) {
            try {
                return ((Integer) sMethodGetWindowRotation.invoke(null, new Object[0])).intValue();
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException unused) {
            }
        }
        return 0;
    }

    @Override
    public void gotoSleep(Context context, long time) {
        // Both the Context and the time are forwarded, matching the (Context, long) lookup.
        invokeDeviceControllerMethod(context, sMethodGotoSleep, context, Long.valueOf(time));
    }

    @Override
    public boolean has5WayButton(Context context) {
        // Like the other has checks below, a missing handle or a null result reads as false.
        Boolean result = (Boolean) invokeDeviceControllerMethod(context, sMethodHas5WayButton, context);
        return result == null ? false : result.booleanValue();
    }

    @Override
    public boolean hasAudio(Context context) {
        Boolean result = (Boolean) invokeDeviceControllerMethod(context, sMethodHasAudio, context);
        return result == null ? false : result.booleanValue();
    }

    @Override
    public boolean hasBluetooth(Context context) {
        Boolean result = (Boolean) invokeDeviceControllerMethod(context, sMethodHasBluetooth, context);
        return result == null ? false : result.booleanValue();
    }

    @Override
    public boolean hasCustomizeKeyMapping(Context context) {
        Boolean result = (Boolean) invokeDeviceControllerMethod(context, sMethodHasCustomizeKeyMapping, context);
        return result == null ? false : result.booleanValue();
    }

    @Override
    public boolean hasFrontLight(Context context) {
        Boolean result = (Boolean) invokeDeviceControllerMethod(context, sMethodHasFrontLight, context);
        return result == null ? false : result.booleanValue();
    }

    @Override
    public boolean hasPageButton(Context context) {
        Boolean result = (Boolean) invokeDeviceControllerMethod(context, sMethodHasPageButton, context);
        return result == null ? false : result.booleanValue();
    }

    @Override
    public boolean hasTTS(Context context) {
        // No arguments are passed because hasTTS was resolved with an empty parameter list; the
        // Context is ignored.
        Boolean result = (Boolean) invokeDeviceControllerMethod(context, sMethodHasTTS, new Object[0]);
        return result == null ? false : result.booleanValue();
    }

    @Override
    public boolean hasWifi(Context context) {
        Boolean result = (Boolean) invokeDeviceControllerMethod(context, sMethodHasWifi, context);
        return result == null ? false : result.booleanValue();
    }

    @Override
    public void invalidate(View view, EpdController.UpdateMode updateMode) {
        // The SDK mode is mapped to its flag value first; any exception from the invoke, including
        // NullPointerException from a missing handle, is caught, so the call then does nothing.
        int modeValue = getUpdateMode(updateMode);
        try {
            if (assertionsDisabled || sMethodInvalidate != null) {
                sMethodInvalidate.invoke(view, new Object[]{Integer.valueOf(modeValue)});
                return;
            }
            throw new AssertionError();
        } catch (Exception unused) {
        }
    }

    @Override
    public boolean isEInkScreen() {
        return true;
    }

    @Override
    public boolean isFileOnRemovableSDCard(File file) {
        // Prefix test on absolute paths; false when the card directory is null.
        File sdCardDirectory = getRemovableSDCardDirectory();
        return sdCardDirectory != null && file.getAbsolutePath().startsWith(sdCardDirectory.getAbsolutePath());
    }

    @Override
    public void leaveScribbleMode(View view) {
        try {
            ReflectUtil.invokeMethodSafely(sMethodEnablePost, view, Integer.valueOf(1));
        } catch (Exception unused) {
        }
    }

    @Override
    public void led(Context context, boolean on) {
        // Only the on flag reaches the framework.
        invokeDeviceControllerMethod(context, sMethodLed, Boolean.valueOf(on));
    }

    @Override
    public void lineTo(float x, float y, EpdController.UpdateMode updateMode) {
        // The mapped mode is the third argument, after the coordinates, and the call has a null
        // receiver.
        int modeValue = getUpdateMode(updateMode);
        try {
            ReflectUtil.invokeMethodSafely(sMethodLineTo, null, Float.valueOf(x), Float.valueOf(y), Integer.valueOf(modeValue));
        } catch (Exception unused) {
        }
    }

    @Override
    public void moveTo(float x, float y, float width) {
        try {
            ReflectUtil.invokeMethodSafely(sMethodMoveTo, null, Float.valueOf(x), Float.valueOf(y), Float.valueOf(width));
        } catch (Exception unused) {
        }
    }

    @Override
    public PowerManager.WakeLock newWakeLock(Context context, String tag) {
        // The flag word is passed unchanged to PowerManager.newWakeLock together with the caller's
        // tag.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(536870938, tag);
    }

    @Override
    public boolean openFrontLight(Context context) {
        Boolean result = (Boolean) invokeDeviceControllerMethod(context, sMethodOpenFrontLight, context);
        return result == null ? false : result.booleanValue();
    }

    @Override
    public void postInvalidate(View view, EpdController.UpdateMode updateMode) {
        // Same pattern as invalidate, using the postInvalidate overload that takes an int mode.
        int modeValue = getUpdateMode(updateMode);
        try {
            if (assertionsDisabled || sMethodPostInvalidate != null) {
                sMethodPostInvalidate.invoke(view, new Object[]{Integer.valueOf(modeValue)});
                return;
            }
            throw new AssertionError();
        } catch (Exception unused) {
        }
    }

    @Override
    public void quadTo(float x, float y, EpdController.UpdateMode updateMode) {
        int modeValue = getUpdateMode(updateMode);
        try {
            ReflectUtil.invokeMethodSafely(sMethodQuadTo, null, Float.valueOf(x), Float.valueOf(y), Integer.valueOf(modeValue));
        } catch (Exception unused) {
        }
    }

    @Override
    public String readSystemConfig(Context context, String key) {
        // A null or empty result gives an empty string; anything else is returned through
        // toString.
        Object value = invokeDeviceControllerMethod(context, sMethodReadSystemConfig, key);
        return (value == null || value.equals("")) ? "" : value.toString();
    }

    @Override
    public void refreshScreen(View view, EpdController.UpdateMode updateMode) {
        // Whole-view refresh with the mapped mode; refreshScreenRegion below adds the bounds
        // before the mode.
        int modeValue = getUpdateMode(updateMode);
        try {
            if (assertionsDisabled || sMethodRefreshScreen != null) {
                sMethodRefreshScreen.invoke(view, new Object[]{Integer.valueOf(modeValue)});
                return;
            }
            throw new AssertionError();
        } catch (Exception unused) {
        }
    }

    @Override
    public void refreshScreenRegion(View view, int left, int top, int width, int height, EpdController.UpdateMode updateMode) {
        int modeValue = getUpdateMode(updateMode);
        try {
            if (assertionsDisabled || sMethodRefreshScreenRegion != null) {
                // Arguments go in the order left, top, width, height, mode, matching the five-int
                // lookup in createController.
                sMethodRefreshScreenRegion.invoke(view, new Object[]{Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(modeValue)});
                return;
            }
            throw new AssertionError();
        } catch (Exception unused) {
        }
    }

    @Override
    public void resetViewUpdateMode(View view) {
        ReflectUtil.invokeMethodSafely(sMethodResetViewUpdateMode, view, new Object[0]);
    }

    @Override
    public boolean saveSystemConfig(Context context, String key, String value) {
        // A missing handle or null result reads as false.
        Boolean result = (Boolean) invokeDeviceControllerMethod(context, sMethodSaveSystemConfig, key, value);
        return result == null ? false : result.booleanValue();
    }

    @Override
    public void screenshot(View view, int rotation, String path) {
        try {
            // Rotation precedes the path, as in the (int, String) lookup signature.
            ReflectUtil.invokeMethodSafely(sMethodScreenshot, view, Integer.valueOf(rotation), path);
        } catch (Exception unused) {
        }
    }

    @Override
    public boolean setDisplayScheme(int scheme) {
        // Returns true regardless of whether the call took effect.
        ReflectUtil.invokeMethodSafely(sMethodSetDisplayScheme, null, Integer.valueOf(scheme));
        return true;
    }

    @Override
    public boolean setEpdMode(Context context, EpdController.EPDMode mode) {
        EpdController.UpdateMode updateMode;
        // Applies the same mapping as the private getEpdMode, then sets the system mode with
        // QUEUE_AND_MERGE and Integer.MAX_VALUE as the count; the method returns false regardless
        // of that call's outcome.
        switch (mode) {
            case TEXT:
            case AUTO:
            case AUTO_PART:
                updateMode = EpdController.UpdateMode.GU;
                break;
            case FULL:
                updateMode = EpdController.UpdateMode.GC;
                break;
            default:
                updateMode = EpdController.UpdateMode.DW;
                break;
        }
        setSystemUpdateModeAndScheme(updateMode, EpdController.UpdateScheme.QUEUE_AND_MERGE, Integer.MAX_VALUE);
        return false;
    }

    public boolean setFirstDrawUpdateMode(EpdController.UpdateMode updateMode) {
        // The mode is mapped to its flag value, and a non-null result counts as success.
        return ReflectUtil.invokeMethodSafely(sMethodSetFirstDrawUpdateMode, null, Integer.valueOf(getUpdateMode(updateMode))) != null;
    }

    @Override
    public boolean setFrontLightConfigValue(Context context, int value) {
        // Returns true without looking at the result, unlike setFrontLightDeviceValue, which
        // reports whether the call returned a non-null value.
        invokeDeviceControllerMethod(context, sMethodSetFrontLightConfigValue, context, Integer.valueOf(value));
        return true;
    }

    @Override
    public boolean setFrontLightDeviceValue(Context context, int value) {
        return invokeDeviceControllerMethod(context, sMethodSetFrontLightValue, context, Integer.valueOf(value)) != null;
    }

    @Override
    public boolean setLedColor(String color, int on) {
        // A null Context is acceptable here because invokeDeviceControllerMethod never forwards
        // its context parameter.
        invokeDeviceControllerMethod(null, sMethodSetLedColor, color, Integer.valueOf(on));
        return true;
    }

    @Override
    public void setPainterStyle(boolean antiAlias, Paint.Style style, Paint.Join join, Paint.Cap cap) {
        try {
            ReflectUtil.invokeMethodSafely(sMethodSetPainterStyle, null, Boolean.valueOf(antiAlias), style, join, cap);
        } catch (Exception unused) {
        }
    }

    @Override
    public void setScreenHandWritingRegionLimit(View view, int left, int top, int right, int bottom) {
        try {
            // Bounds are passed as left, top, right, bottom, not as width and height like
            // refreshScreenRegion.
            ReflectUtil.invokeMethodSafely(sMethodSetScreenHandWritingRegionLimit, view, Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(right), Integer.valueOf(bottom));
        } catch (Exception unused) {
        }
    }

    @Override
    public void setStrokeColor(int color) {
        try {
            ReflectUtil.invokeMethodSafely(sMethodSetStrokeColor, null, Integer.valueOf(color));
        } catch (Exception unused) {
        }
    }

    @Override
    public void setStrokeStyle(int style) {
        try {
            ReflectUtil.invokeMethodSafely(sMethodSetStrokeStyle, null, Integer.valueOf(style));
        } catch (Exception unused) {
        }
    }

    @Override
    public void setStrokeWidth(float width) {
        try {
            ReflectUtil.invokeMethodSafely(sMethodSetStrokeWidth, null, Float.valueOf(width));
        } catch (Exception unused) {
        }
    }

    @Override
    public boolean setSystemDefaultUpdateMode(EpdController.UpdateMode updateMode) {
        return ReflectUtil.invokeMethodSafely(sMethodSetSystemDefaultUpdateMode, null, Integer.valueOf(getUpdateMode(updateMode))) != null;
    }

    @Override
    public boolean setSystemUpdateModeAndScheme(EpdController.UpdateMode updateMode, EpdController.UpdateScheme updateScheme, int count) {
        // Passes the mapped mode, a scheme integer from 0 to 2 and the count; for example
        // setEpdMode with FULL arrives here with sModeGC, 2 and Integer.MAX_VALUE.
        return ReflectUtil.invokeMethodSafely(sMethodSetSystemUpdateModeAndScheme, null, Integer.valueOf(getUpdateMode(updateMode)), Integer.valueOf(getUpdateScheme(updateScheme)), Integer.valueOf(count)) != null;
    }

    /**
     * Returns true only when the reflective call completes without an exception. Those
     * exceptions, including a missing method, give false.
     */
    public boolean setUpdatePolicy(View view, EpdController.UpdatePolicy updatePolicy, int guInterval) {
        // Policy value is sModeGU ORed with the chosen mask; guInterval is passed unchanged as the
        // second argument.
        int policyValue = getPolicyValue(updatePolicy);
        try {
            if (assertionsDisabled || sMethodSetUpdatePolicy != null) {
                sMethodSetUpdatePolicy.invoke(view, new Object[]{Integer.valueOf(policyValue), Integer.valueOf(guInterval)});
                return true;
            }
            throw new AssertionError();
        } catch (Exception unused) {
            return false;
        }
    }

    @Override
    public void setVCom(Context context, int value, String path) {
        // Value and path are forwarded; the Context is not.
        invokeDeviceControllerMethod(context, sMethodSetVCom, Integer.valueOf(value), path);
    }

    @Override
    public boolean setViewDefaultUpdateMode(View view, EpdController.UpdateMode updateMode) {
        // The mode is mapped before the call and the given view is the receiver; a non-null result
        // counts as success.
        return ReflectUtil.invokeMethodSafely(sMethodSetViewDefaultUpdateMode, view, Integer.valueOf(getUpdateMode(updateMode))) != null;
    }

    public boolean setWindowRotation(int rotation) {
        if (sMethodSetWindowRotation != null) {
            try {
                // The rotation is followed by the fixed arguments true and 1, matching the (int,
                // boolean, int) lookup; true is returned only when invoke completes.
                sMethodSetWindowRotation.invoke(null, new Object[]{Integer.valueOf(rotation), Boolean.valueOf(true), Integer.valueOf(1)});
                return true;
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException unused) {
            }
        }
        return false;
    }

    @Override
    public boolean shouldVerifyUpdateModel() {
        return false;
    }

    @Override
    public float startStroke(float width, float x, float y, float pressure, float size, float time) {
        // Same fallback as addStrokePoint: any exception returns the input width.
        try {
            return ((Float) ReflectUtil.invokeMethodSafely(sMethodStartStroke, null, Float.valueOf(width), Float.valueOf(x), Float.valueOf(y), Float.valueOf(pressure), Float.valueOf(size), Float.valueOf(time))).floatValue();
        } catch (Exception unused) {
            return width;
        }
    }

    @Override
    public void startTpd() {
        // Resolved with no parameters, so nothing is forwarded and the null Context is unused.
        invokeDeviceControllerMethod(null, sMethodStartTpd);
    }

    @Override
    public void stopTpd() {
        invokeDeviceControllerMethod(null, sMethodStopTpd);
    }

    @Override
    public boolean supportDFB() {
        // Support is judged only by whether the lineTo handle was resolved; nothing is called.
        return sMethodLineTo != null;
    }

    @Override
    public boolean supportRegal() {
        // Returns false early when the handle is missing; otherwise the framework's Boolean is
        // used, with a null result read as false.
        Boolean supported = null;
        if (sMethodSupportRegal == null) {
            return false;
        }
        Object result = ReflectUtil.invokeMethodSafely(sMethodSupportRegal, null, new Object[0]);
        if (result != null) {
            supported = (Boolean) result;
        }
        return supported == null ? false : supported.booleanValue();
    }

    @Override
    public boolean supportScreenHandWriting() {
        // Support is judged by whether the enableHandWriting handle was resolved, the same handle
        // enableScreenHandWriting calls.
        return sMethodEnableHandWriting != null;
    }

    @Override
    public void updateMetadataDB(Context context, String path, String value) {
        // Path and value are forwarded; the Context is not.
        invokeDeviceControllerMethod(context, sMethodUpdateMetadataDB, path, value);
    }

    @Override
    public void updateWaveform(Context context, String path, String target) {
        invokeDeviceControllerMethod(context, sMethodSetWaveform, path, target);
    }

    @Override
    public void useBigPen(boolean use) {
        invokeDeviceControllerMethod(null, sMethodUseBigPen, Boolean.valueOf(use));
    }

    @Override
    public void waitForUpdateFinished() {
        // Static call with no arguments; its result is discarded.
        ReflectUtil.invokeMethodSafely(sMethodWaitForUpdateFinished, null, new Object[0]);
    }
}
