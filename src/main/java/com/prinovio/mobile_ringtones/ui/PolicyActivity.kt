/*
 * Shows activity_policy with an up arrow and a title taken from resources. Both ways out call the
 * base back handling and then set the slide transition, which has to follow it to apply to this
 * exit.
 */
package com.prinovio.mobile_ringtones.ui

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.prinovio.mobile_ringtones.R

/**
 * Shows the app's privacy policy. Back and the toolbar up button leave with the same slide
 * animation as SettingsActivity.
 */
class PolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        // The action bar is null when the theme has none, and the screen then shows without a
        // title or up arrow.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(resources.getString(R.string.settings_label_privacy_policy))
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                super.onBackPressed()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                return true
            }
        }
        // Any other menu item goes to the base handling.
        return super.onOptionsItemSelected(item)
    }
}
