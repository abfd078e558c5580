/*
 * Null-safe checks shared by the app's classes.
 */
package runtime;

public final class Preconditions {
    private Preconditions() {
    }

    /** True when both are null or first equals second. */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
