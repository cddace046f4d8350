/*
 * Reads a language code from the default shared preferences, falling back to the device's
 * language, and writes it into the activity's Resources configuration in place.
 */
package com.prinovio.mobile_ringtones.feedback

import android.app.Activity
import android.preference.PreferenceManager

import java.util.Locale

/**
 * Applies the app's saved language to an activity's resources. With no saved language the
 * device's language is used.
 */
object LocaleHelper {

    private const val KEY_LANGUAGE = "Locale.Helper.Selected.Language"

    @JvmStatic
    fun onCreate(activity: Activity) {
        val language = PreferenceManager.getDefaultSharedPreferences(activity)
            .getString(KEY_LANGUAGE, Locale.getDefault().language)!!
        val locale = Locale(language)
        val resources = activity.resources
        val configuration = resources.configuration
        // Only resources looked up after this call see the new locale, so it needs to run before
        // the activity inflates its views.
        configuration.locale = locale
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
