/*
 * Reflective access to one class. invoke calls a public static method chosen by name and parameter
 * types. invokeSafely does the same but returns null on any failure. getStaticFieldByType returns
 * the first static field whose type fits.
 */
package com.xy.bizport.util.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Calls the public static members of one class.
 */
public class MethodCaller {
    private final Class<?> clazz;

    public MethodCaller(Class<?> clazz) {
        this.clazz = clazz;
    }

    public Object invoke(String name, Class<?>[] types, Object[] args) throws Exception {
        // getMethod also finds inherited public methods. The null receiver works only for static
        // methods; an instance method throws.
        return clazz.getMethod(name, types).invoke(null, args);
    }

    public Object invokeSafely(String name, Class<?>[] types, Object[] args) {
        try {
            return invoke(name, types, args);
        } catch (Throwable e) {
            // A method that returns null looks the same as a failure here.
            return null;
        }
    }

    public <T> T getStaticFieldByType(Class<T> type) {
        for (Field field : clazz.getDeclaredFields()) {
            // Only this class's own fields are checked, private ones included, in
            // getDeclaredFields order, which the JVM does not specify.
            if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    return type.cast(field.get(null));
                } catch (Exception e) {
                    // An access failure returns null without trying the later fields.
                    return null;
                }
            }
        }
        return null;
    }
}
