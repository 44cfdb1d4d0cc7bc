package org.dalvavia.orion.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named key/value store backed by SharedPreferences. The put and clear calls stage their
 * change and return this store, so the caller finishes with commit().
 */
public class Preferences {

    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor = null;

    /**
     * Open the store with the given name.
     *
     * @param context any context of the app
     * @param name the SharedPreferences file name
     * @return the store
     */
    public static Preferences getPreferences(Context context, String name) {
        return new Preferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    private Preferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public int getInteger(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public Preferences putInteger(String key, int value) {
        editor().putInt(key, value);
        return this;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public Preferences putString(String key, String value) {
        editor().putString(key, value);
        return this;
    }

    /**
     * Stage the removal of every key in the store.
     */
    public Preferences clear() {
        editor().clear();
        return this;
    }

    /**
     * Write the staged changes synchronously.
     *
     * @return true when the changes were written
     */
    public boolean commit() {
        boolean written = editor().commit();
        editor = null;
        return written;
    }
}
