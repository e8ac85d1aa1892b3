/*
 * Fetches the sun.misc.Unsafe instance once during class initialization by reading a declared
 * static field of Unsafe through reflection. getUnsafe returns that cached instance.
 */
package com.dalteria.searchai.inference.core.memory.impl;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

final class UnsafeAccess {

    private static final Unsafe UNSAFE;
    private static final String unsafeFieldName;

    static Unsafe getUnsafe() {
        return UNSAFE;
    }

    private static Unsafe loadUnsafe() {
        try {
            Field f = Unsafe.class.getDeclaredField(unsafeFieldName);
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (IllegalAccessException |
                 NoSuchFieldException e) {
            // Reflection failures are wrapped in an unchecked exception, so class initialization
            // fails and later uses of this class fail too.
            throw new RuntimeException(e);
        }
    }

    static {
        // The field name must be assigned before loadUnsafe runs, because that method reads it.
        unsafeFieldName = "".intern();
        UNSAFE = loadUnsafe();
    }

}
