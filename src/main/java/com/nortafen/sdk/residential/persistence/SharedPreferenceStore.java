/*
 * Reads and writes single string values of an injected SharedPreferences by key.
 */
package com.nortafen.sdk.residential.persistence;

import android.content.SharedPreferences;

import javax.inject.Inject;

/**
 * Strings kept by key in one SharedPreferences file. Setting null removes the key.
 */
public class SharedPreferenceStore {

    private final SharedPreferences preferences;

    @Inject
    public SharedPreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getData(String key) {
        // A key that was never set, or was removed, gives null.
        return preferences.getString(key, null);
    }

    public void setData(String key, String value) {
        if (value == null) {
            // apply changes the in-memory value at once and writes it to disk in the background.
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }
}
