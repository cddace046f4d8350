/*
 * Tests the rows of SettingsActivity and its companion helpers readableFileSize and deleteDir.
 * Before every test, setUp registers a 9000 ms "Alpha" song in TestMediaStore as the default
 * ringtone. start builds a fully set-up activity, so a second activity shows only what the first
 * one saved. dialogButton presses a button on the latest AlertDialog and drains the main looper so
 * the button's work is done before the checks. Ringtone tests feed the picker's result back with
 * receiveResult.
 */
package com.prinovio.mobile_ringtones.ui

import android.app.Activity
import android.app.AppOpsManager
import android.content.*
import android.media.RingtoneManager
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.prinovio.mobile_ringtones.*
import com.prinovio.mobile_ringtones.feedback.Feedback_home
import com.prinovio.mobile_ringtones.ui.SettingsActivity.Companion.deleteDir
import com.prinovio.mobile_ringtones.ui.SettingsActivity.Companion.readableFileSize
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.*
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestMediaStore.install()
        TestMediaStore.setDefault(app, RingtoneManager.TYPE_RINGTONE,
            TestMediaStore.addSong(app, File(app.filesDir, "a.mp3"), "Alpha", "x", "y", 9000))
    }

    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsToneCacheAndVersion() {
        // 1536 bytes is 1.5 × 1024, shown as "1.5 kB".
        File(app.cacheDir, "c").writeBytes(ByteArray(1536))
        val a = start()
        assertEquals("Default(Default (Alpha) )", a.text(R.id.tvRingTone))
        assertEquals("Cache: 1.5 kB", a.text(R.id.text_view_cache_value))
        assertEquals("1.0", a.text(R.id.text_view_version))
    }

    @Test
    fun clearCache() {
        // A file inside a subfolder checks that clearing removes folders too, leaving the cache
        // directory empty.
        File(app.cacheDir, "d/e").apply { parentFile!!.mkdirs() }.writeText("x")
        val a = start()
        a.click(R.id.linear_layout_clea_cache)
        assertEquals(0, app.cacheDir.list()!!.size)
        assertEquals("Cache: 0 Bytes", a.text(R.id.text_view_cache_value))
    }

    @Test
    fun notificationSwitchIsKept() {
        start().click(R.id.switch_button_notification)
        // A new activity reads the saved state: one click on a fresh screen leaves the switch off
        // there.
        assertFalse(start().findViewById<Switch>(R.id.switch_button_notification).isChecked)
    }

    @Test
    fun pickedToneBecomesDefault() {
        val a = start()
        a.click(R.id.linear_layout_ringTone)
        // The ringtone row starts the system picker for a result.
        val picker = shadowOf(a).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        val b = TestMediaStore.addSong(app, File(app.filesDir, "b.mp3"), "Beta", "x", "y", 9000)
        // The new row is flagged as a ringtone before it is picked.
        app.contentResolver.update(b, ContentValues().apply { put(MediaStore.Audio.Media.IS_RINGTONE, 1) }, null, null)
        // the phone plays the row the screen inserts anew
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(9000, 0) }
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, b))
        // The row shows the picked tone's title.
        assertEquals("Beta", a.text(R.id.tvRingTone))
    }

    @Test
    fun pickedToneThatCantBeSetKeepsTheOld() {
        val a = start()
        // silent: the picker gives no Uri
        pick(a, Intent())
        // a tone whose row the app may not rewrite
        Robolectric.setupContentProvider(SystemStore::class.java, MediaStore.AUTHORITY)
        // This row is added through SystemStore, whose delete throws a SecurityException.
        val b = TestMediaStore.addSong(app, File(app.filesDir, "b.mp3"), "Beta", "x", "y", 9000)
        app.contentResolver.update(b, ContentValues().apply { put(MediaStore.Audio.Media.IS_RINGTONE, 1) }, null, null)
        pick(a, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, b))
        // Neither the empty pick nor the failing one changes the label.
        assertEquals("Default(Default (Alpha) )", a.text(R.id.tvRingTone))
    }

    private fun pick(a: Activity, picked: Intent) {
        a.click(R.id.linear_layout_ringTone)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
    }

    /**
     * Only delete is overridden; every other call behaves as in TestMediaStore.
     */
    class SystemStore : TestMediaStore() {
        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
            throw SecurityException("not the app's")
    }

    @Test
    fun withoutAccessAsksForIt() {
        // MODE_ERRORED for WRITE_SETTINGS makes the app lack that access, so the ringtone row asks
        // for it first.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val a = start()
        a.click(R.id.linear_layout_ringTone)
        // Declining toasts a request for the permission.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(a.getString(R.string.pleaseAllowPermission), ShadowToast.getTextOfLatestToast())
        a.click(R.id.linear_layout_ringTone)
        // Accepting opens the system's write-settings screen.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun policyAndContactUsOpen() {
        val a = start()
        a.click(R.id.linearLayout_contact_us)
        assertEquals(Feedback_home::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.click(R.id.linearLayout_policy_privacy)
        // The policy screen is built from the started intent; its home button finishes it with the
        // slide_enter animation.
        val p = Robolectric.buildActivity(PolicyActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        p.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(p.isFinishing)
        assertEquals(R.anim.slide_enter, shadowOf(p).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun readableFileSizeRules() {
        assertEquals("0 Bytes", readableFileSize(0))
        // 1023 is below 1024, so it stays in bytes and is shown with a grouping comma.
        assertEquals("1,023 Bytes", readableFileSize(1023))
        // 3 shl 20 is 3145728, exactly 3 × 1024 × 1024, so it is printed with no decimals.
        assertEquals("3 MB", readableFileSize(3L shl 20))
    }

    @Test
    fun deleteDirRules() {
        val d = File(app.filesDir, "t/u").apply { mkdirs() }
        File(d, "f").writeText("x")
        // A folder with content is removed entirely and reports true.
        assertTrue(deleteDir(d.parentFile))
        // The folder is already gone, so deleteDir reports false.
        assertFalse(deleteDir(d))
        d.mkdirs()
        // a dangling link is neither file nor folder: the walk stops
        Files.createSymbolicLink(File(d, "l").toPath(), File(d, "gone").toPath())
        assertFalse(deleteDir(d.parentFile))
    }
}
