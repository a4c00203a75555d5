/*
 * Sets to null, by reflection, the static singleton fields of each class passed in, so a test does
 * not reuse an instance built for an earlier test's application.
 */
package com.pelratec.earphone;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Tests: forgets the app's static singletons, which outlive Robolectric's per-test application. */
public final class Singletons {

    private Singletons() {
    }

    public static void reset(Class<?>... classes) {
        try {
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    // Only static, non-final fields typed exactly as the declaring class are
                    // cleared; other statics keep their values.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                            && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
