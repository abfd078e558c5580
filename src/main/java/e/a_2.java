/*
 * The platform's SDK level, read by IoUtils.closeWithSuppressed.
 */
package e;

import android.os.Build;

public final class a_2 {
    public static final Integer a = Build.VERSION.SDK_INT;

    private a_2() {
    }
}
