/*
 * Wraps one private SharedPreferences file. setString saves with apply, which updates memory at
 * once and writes to disk later.
 */
package com.prinovio.mobile_ringtones.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings of the settings screen, such as whether notifications are on.
 */
public class PrefManager {

    private final SharedPreferences preferences;

    public PrefManager(Context context) {
        this.preferences = context.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // An unset key reads as an empty string, the same as a stored empty value.
        return preferences.getString(key, "");
    }
}
