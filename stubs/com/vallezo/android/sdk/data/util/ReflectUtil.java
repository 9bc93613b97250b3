// Stand-in for the e-ink device SDK's ReflectUtil (not served): reflection that never throws. A class,
// method or field that can't be had, or a call that fails, gives null (0 for an int field).
package com.vallezo.android.sdk.data.util;

import java.lang.reflect.Method;

public class ReflectUtil {

    public static Class<?> classForName(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Method getMethodSafely(Class<?> cls, String name, Class<?>... parameterTypes) {
        if (cls == null) {
            return null;
        }
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Method getDeclaredMethodSafely(Class<?> cls, String name, Class<?>... parameterTypes) {
        if (cls == null) {
            return null;
        }
        try {
            Method method = cls.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invokeMethodSafely(Method method, Object receiver, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(receiver, args);
        } catch (Throwable e) {
            return null;
        }
    }

    public static int getStaticIntFieldSafely(Class<?> cls, String name) {
        if (cls == null) {
            return 0;
        }
        try {
            return cls.getField(name).getInt(null);
        } catch (Throwable e) {
            return 0;
        }
    }
}
