/*
 * The sentinel that LazyPrefs holds until the preferences are opened.
 */
package prefs;

public final class Uninitialized {
    public static final Object VALUE = new Object();

    private Uninitialized() {
    }
}
