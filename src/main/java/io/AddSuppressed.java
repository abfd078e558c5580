/*
 * Throwable's addSuppressed method, or null when it can't be had; IoUtils.closeWithSuppressed
 * calls it on older platforms.
 */
package io;

import java.lang.reflect.Method;

public final class AddSuppressed {
    public static final Method METHOD = find();

    private AddSuppressed() {
    }

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (Exception e) {
            return null;
        }
    }
}
