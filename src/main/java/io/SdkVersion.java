/*
 * The platform's SDK level, read by IoUtils.closeWithSuppressed.
 */
package io;

import android.os.Build;

public final class SdkVersion {
    public static final Integer VALUE = Build.VERSION.SDK_INT;

    private SdkVersion() {
    }
}
