/*
 * Throwable's addSuppressed method, or null when it can't be had; IoUtils.closeWithSuppressed
 * calls it on older platforms.
 */
package d;

import java.lang.reflect.Method;

public final class a_2 {
    public static final Method a = find();

    private a_2() {
    }

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (Exception e) {
            return null;
        }
    }
}
