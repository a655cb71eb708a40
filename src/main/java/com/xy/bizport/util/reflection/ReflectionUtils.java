/*
 * Finds a class by name and wraps it in a MethodCaller; getMethodCaller returns null for a missing
 * class, and invokeStatic calls a method through that wrapper and logs any failure.
 */
package com.xy.bizport.util.reflection;

import cn.com.xy.sms.sdk.log.LogManager;

public class ReflectionUtils {
    /**
     * A MethodCaller for the class, or null when the class is absent.
     */
    public static MethodCaller getMethodCaller(String className) {
        try {
            return new MethodCaller(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Object invokeStatic(String tag, String className, String methodName, Class<?>[] types, Object[] args) {
        try {
            return new MethodCaller(Class.forName(className)).invoke(methodName, types, args);
        } catch (Throwable e) {
            LogManager.d(tag, "invokeStatic " + className + "." + methodName + " failed: " + e);
            return null;
        }
    }
}
