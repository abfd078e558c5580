/*
 * Provides two static helpers. One computes a hash collection capacity from an expected size using
 * a 0.75 load factor. The other closes a resource and attaches any close failure to an exception
 * that is already pending.
 */
package io;

import android.os.Build;

import java.io.Closeable;
import java.lang.reflect.Method;

public abstract class IoUtils {
    /**
     * For example, -1 stays -1, 2 gives 3, and 12 gives 12/0.75+1 = 17. From 1073741824 upward the
     * result is Integer.MAX_VALUE, so the division never overflows an int.
     */
    public static final int capacityFor(int expectedSize) {
        if (expectedSize < 0) return expectedSize;
        if (expectedSize < 3) return expectedSize + 1;
        if (expectedSize < Integer.MAX_VALUE / 2 + 1) return (int) (expectedSize / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }
    public static final void closeWithSuppressed(Closeable toClose, Throwable suppressed) {
        try {
            if (toClose == null) return;
            // When no exception is pending, a close failure reaches the caller through rethrow.
            if (suppressed == null) {
                toClose.close();
                return;
            }
            try {
                toClose.close();
            } catch (Throwable closeFailure) {
                // The same instance is skipped because a Throwable cannot suppress itself, and
                // addSuppressed would throw.
                if (suppressed != closeFailure) {
                    Integer num = SdkVersion.VALUE;
                    // A null value or one of at least KITKAT selects addSuppressed directly.
                    // Otherwise the reflective Method is used when it is present, and when it is
                    // absent the close failure is dropped.
                    if (num == null || num.intValue() >= Build.VERSION_CODES.KITKAT) {
                        suppressed.addSuppressed(closeFailure);
                    } else {
                        Method m = AddSuppressed.METHOD;
                        if (m != null) {
                            m.invoke(suppressed, closeFailure);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows the exception unchanged, without wrapping checked ones.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
