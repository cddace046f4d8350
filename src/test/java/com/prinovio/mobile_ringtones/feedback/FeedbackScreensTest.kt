/*
 * Tests the feedback screens. Feedback_home's first option opens the app's store page, or toasts
 * when nothing can open it. The other three options close home and open Feedback_options with a
 * type and a matching icon. The form refuses to post with a blank title or message.
 */
package com.prinovio.mobile_ringtones.feedback

import android.app.Activity
import android.view.View
import com.prinovio.mobile_ringtones.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackScreensTest {

    private fun home() = Robolectric.buildActivity(Feedback_home::class.java).setup().get()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun firstOptionOpensStoreOrToasts() {
        val h = home()
        h.click(R.id.feedback_option1)
        assertEquals("market://details?id=" + h.packageName, shadowOf(h).nextStartedActivity.dataString)
        // From here on, Robolectric starts only activities that resolve, so the market intent
        // fails and the toast path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        h.click(R.id.feedback_option1)
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherOptionsOpenTheForm() {
        // Each triple holds the option's view, the icon the form must show and the feedback_type
        // it must receive.
        for ((option, icon, type) in listOf(Triple(R.id.feedback_option2, R.drawable.feedback_ic2, "dislike"),
                Triple(R.id.feedback_option3, R.drawable.feedback_ic3, "Bug"),
                Triple(R.id.feedback_option4, R.drawable.feedback_ic4, "new idea"))) {
            val h = home()
            h.click(option)
            assertTrue(h.isFinishing)
            val form = shadowOf(h).nextStartedActivity
            assertEquals(type, form.getStringExtra("feedback_type"))
            // The started intent is replayed into a real form so its icon can be checked.
            val o = Robolectric.buildActivity(Feedback_options::class.java, form).setup().get()
            assertEquals(icon, shadowOf(o.feedback_option_icon.drawable).createdFromResId)
        }
    }

    @Test
    fun postWithAnEmptyFieldToasts() {
        val o = Robolectric.buildActivity(Feedback_options::class.java).setup().get()
        // Sets both fields, taps post and checks the latest toast against the given string.
        fun post(title: String, message: String, toast: Int) {
            o.editTextTitle.setText(title)
            o.editTextSummery.setText(message)
            o.click(R.id.feedback_buttonPost)
            assertEquals(o.getString(toast), ShadowToast.getTextOfLatestToast())
        }
        post("", "m", R.string.feedback_options_title_nodata_toast)
        post("t", "", R.string.feedback_options_summery_nodata_toast)
    }
}
