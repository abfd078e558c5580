/*
 * Whether the preferences exist is decided by an identity comparison with Uninitialized.VALUE,
 * which prefs holds until the first call to getPreferences.
 */
package prefs;

import android.content.Context;

import app.LambdaLabel;

import java.io.Serializable;

/**
 * Opens the "wentread" shared preferences on first access, once, using double-checked locking.
 */
public final class LazyPrefs implements Serializable {
    public LambdaLabel contextHolder;
    /**
     * The field is volatile, so the unlocked fast read in getPreferences sees a fully published
     * value.
     */
    public volatile Object prefs;
    public final Object lock;

    public LazyPrefs(LambdaLabel contextAccessor) {
        this.contextHolder = contextAccessor;
        this.prefs = Uninitialized.VALUE;
        this.lock = this;
    }

    public final Object getPreferences() {
        Object t = this.prefs;
        if (t != Uninitialized.VALUE) {
            return t;
        }
        synchronized (this.lock) {
            t = this.prefs;
            if (t == Uninitialized.VALUE) {
                LambdaLabel contextAccessor = this.contextHolder;
                t = contextAccessor.activity.getSharedPreferences("wentread", Context.MODE_PRIVATE);
                this.prefs = t;
                // The accessor is dropped after creation to release its activity reference, since
                // it is never read again.
                this.contextHolder = null;
            }
        }
        return t;
    }

    /**
     * Returns the value's string form if it was already created, else a note that it was not.
     */
    @Override
    public final String toString() {
        return this.prefs != Uninitialized.VALUE
            ? String.valueOf(getPreferences())
            : "Lazy value not initialized yet.";
    }

}
