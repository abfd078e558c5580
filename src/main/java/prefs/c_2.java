/*
 * The sentinel that LazyPrefs holds until the preferences are opened.
 */
package prefs;

public final class c_2 {
    public static final Object a = new Object();

    private c_2() {
    }
}
