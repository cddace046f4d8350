/*
 * Wraps one private SharedPreferences file, "app_prefs", behind typed load and save calls. Every
 * instance opens the same file, so a value saved through one instance is seen through the next.
 * Saves use apply, which updates memory at once and writes to disk in the background, so a read
 * right after a save already sees the new value.
 */
package com.prinovio.mobile_ringtones.cutter.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store: last known default tones, the recognition flag, the day the
 * suggestion overlay last showed and an upload waiting for retry.
 */
public class SharedPref {

    private final SharedPreferences preferences;

    public SharedPref(Context context) {
        this.preferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public String LoadString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int LoadInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean LoadBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void SaveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void SaveInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void SaveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void RemoveValue(String key) {
        preferences.edit().remove(key).apply();
    }
}
