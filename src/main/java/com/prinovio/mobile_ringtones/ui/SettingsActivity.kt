/*
 * Shows and edits the app's settings screen: cache size with a clear action, a notification
 * switch, the default ringtone, the app version, and links to the policy and feedback screens.
 * onCreate resolves the stored ringtone title first, then binds the views, loads saved values,
 * attaches listeners and measures the cache, in that order, because each step reads fields the one
 * before filled. A picked ringtone comes back through onActivityResult, which looks it up by title
 * in the media store with getCursor and hands the rows to ChangeRingtone. ChangeRingtone rewrites
 * each row and makes it the phone's default ringtone.
 */
package com.prinovio.mobile_ringtones.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import android.provider.Settings.System.DEFAULT_RINGTONE_URI
import android.util.Log
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.prinovio.mobile_ringtones.R
import com.prinovio.mobile_ringtones.feedback.Feedback_home
import com.prinovio.mobile_ringtones.manager.PrefManager

import es.dmoral.toasty.Toasty

import java.io.File
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

class SettingsActivity : AppCompatActivity() {

    private lateinit var prf: PrefManager
    private lateinit var linear_layout_clea_cache: LinearLayout
    private lateinit var text_view_cache_value: TextView
    private lateinit var tvRingTone: TextView
    private lateinit var switch_button_notification: Switch
    private lateinit var text_view_version: TextView
    private lateinit var linearLayout_policy_privacy: LinearLayout
    private lateinit var linear_layout_ringTone: LinearLayout
    private lateinit var linearLayout_contact_us: LinearLayout
    /**
     * Order matters: getCursor takes an index into this array, where 0 is the internal audio store
     * and 1 the external one.
     */
    var contentUris: Array<Uri> = arrayOf(
        MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    )
    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the looper of the
     * thread running onCreate.
     */
    lateinit var mHandler: Handler
    /**
     * Set in onCreate before initView runs, because initView puts it in the ringtone label.
     */
    lateinit var ringToneName: String

    companion object {
        /**
         * Key in the default shared preferences that holds the ringtone URI as a string.
         */
        private const val KEY_PREF_RINGTONE = "defaultRingtone"

        // clear cache
        @JvmStatic
        fun deleteCache(context: Context) {
            // Any failure while deleting is ignored; the internal and external caches are cleared.
            try {
                val dir = context.cacheDir
                deleteDir(dir)
                deleteDir(context.externalCacheDir)
            } catch (e: Exception) {
            }
        }

        /**
         * Deletes depth first and stops at the first child that cannot be deleted, returning false
         * and leaving the rest in place. A null path or one that is neither a directory nor a file
         * also gives false.
         */
        @JvmStatic
        fun deleteDir(dir: File?): Boolean {
            return if (dir != null && dir.isDirectory) {
                val children: Array<String> = dir.list()
                for (i in children.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) {
                        return false
                    }
                }
                dir.delete()
            } else if (dir != null && dir.isFile) {
                dir.delete()
            } else {
                false
            }
        }

        /**
         * Picks the unit from the base-1024 logarithm, cut down to a whole number. For example,
         * 1536 gives 1.06, so group 1 and 1536 / 1024 = 1.5, shown as "1.5 kB". 5,000,000 gives
         * group 2 and is shown as "4.8 MB". Zero or negative sizes return "0 Bytes".
         */
        @JvmStatic
        fun readableFileSize(size: Long): String {
            if (size <= 0) return "0 Bytes"
            val units = arrayOf("Bytes", "kB", "MB", "GB", "TB")
            val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
            val df =
                DecimalFormat("#,##0.#")
            return df.format(size / 1024.0.pow(digitGroups.toDouble()))
                .toString() + " " + units[digitGroups]
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        prf = PrefManager(applicationContext)
        supportActionBar!!.setTitle(resources.getString(R.string.action_settings))
        mHandler = Handler()
        // Falls back to the system default ringtone URI when no value is stored under the key.
        var defaultSound: Uri?=null
        defaultSound =
            Uri.parse(
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(KEY_PREF_RINGTONE, DEFAULT_RINGTONE_URI.toString())
            )

        // Only the fallback case is written back, so the key holds a value from then on.
        if (defaultSound == DEFAULT_RINGTONE_URI) {
            val editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putString(
                KEY_PREF_RINGTONE,
                DEFAULT_RINGTONE_URI.toString()
            )
            editor.apply()
        }
        val ringtone = RingtoneManager.getRingtone(this, defaultSound)
        ringToneName = ringtone.getTitle(this)

        // initView needs ringToneName. setValues and initAction need the bound views, and
        // setValues runs before the switch listener exists, so loading the saved state does not
        // write it back.
        initView()
        setValues()
        initAction()
        initializeCache()
    }

    private fun initAction() {

        linear_layout_clea_cache.setOnClickListener {
            // The size label is measured again right after deleting, so it shows what is left.
            deleteCache(applicationContext)
            initializeCache()
        }

        // Stores the state as the strings "true" and "false". setValues reads them back.
        switch_button_notification.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                prf.setString("notifications", "true")
            } else {
                prf.setString("notifications", "false")
            }
        }

        linearLayout_policy_privacy.setOnClickListener {
            val intent = Intent(applicationContext, PolicyActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.enter, R.anim.exit)
        }

        linear_layout_ringTone.setOnClickListener {
            // From Android M, changing the default ringtone needs the write-settings grant.
            // Without it, the dialog asks the user to grant it instead of opening the picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {
                    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_RINGTONE
                    )
                    intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_TITLE,
                        "Select Ringtone"
                    )
                    // Preselects the current default ringtone in the picker.
                    intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        RingtoneManager.getActualDefaultRingtoneUri(
                            applicationContext,
                            RingtoneManager.TYPE_RINGTONE
                        )
                    )
                    // Request code 1 is the one onActivityResult checks.
                    startActivityForResult(
                        intent,
                        1
                    )
                } else {
                    openPermissionDialog()
                }
            } else {
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_TYPE,
                    RingtoneManager.TYPE_RINGTONE
                )
                intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Ringtone"
                )
                intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    RingtoneManager.getActualDefaultRingtoneUri(
                        applicationContext,
                        RingtoneManager.TYPE_RINGTONE
                    )
                )
                startActivityForResult(
                    intent,
                    1
                )
            }
        }

        linearLayout_contact_us.setOnClickListener {
            val intent = Intent(applicationContext, Feedback_home::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.enter, R.anim.exit)
        }
    }

    fun openPermissionDialog() {
        val alertDialogBuilder =
            AlertDialog.Builder(this@SettingsActivity)
        alertDialogBuilder.setTitle(resources.getString(R.string.allow_access))
        alertDialogBuilder.setMessage(resources.getString(R.string.allow_access_subTitle))

        // set positive button: opens the system write-settings screen
        alertDialogBuilder.setPositiveButton(
            resources.getString(R.string.action_settingsCap)
        ) { di, i ->

            val intent =
                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(
                    Uri.parse("package:$packageName")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Nothing here checks the grant again. The user taps the ringtone row once more after
            // coming back.
            startActivity(intent)
        }

        alertDialogBuilder.setNegativeButton(
            resources.getString(R.string.not_now)
        ) { di, i ->
            Toasty.error(
                applicationContext,
                resources.getString(R.string.pleaseAllowPermission),
                Toast.LENGTH_LONG
            ).show()

            di.dismiss()

        }

        // show alert
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Results with any other request code, or a cancelled picker, are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // The silent choice gives no URI and changes nothing.
            val uri =
                data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) ?: return

            val ringtone = RingtoneManager.getRingtone(this, uri)
            val ringtoneTitle = ringtone.getTitle(this)
            // The internal audio store (index 0 of contentUris) is searched first; the external
            // store is queried only when no internal row has this title.
            if (getCursor(ringtoneTitle, 0).use { it.getCount() } > 0)
                // A fresh cursor is opened for the change, because the one used for counting was
                // already closed by use.
                getCursor(ringtoneTitle, 0).use { ChangeRingtone(it, ringtoneTitle) }
            else
                getCursor(ringtoneTitle, 1).use { ChangeRingtone(it, ringtoneTitle) }
        }
    }

    /**
     * Rows must be ringtones whose title equals the picked title. The title goes in as a bound
     * argument, not into the selection text. The column order is fixed, because ChangeRingtone
     * reads columns 0, 2, 3 and 4 by position. The !! throws if the resolver returns no cursor.
     */
    fun getCursor(ringtoneTitle: String, position: Int): Cursor {
        val columns = arrayOf(
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Audio.Media.ARTIST,
        )
        return contentResolver.query(
            contentUris[position],
            columns,
            MediaStore.Audio.Media.IS_RINGTONE + " != 0 " + " AND " + MediaStore.MediaColumns.TITLE + " = ? ",
            arrayOf(ringtoneTitle),
            null
        )!!
    }

    /**
     * Each matching row is deleted by its file path and inserted again with the ringtone flag set
     * and the notification flag cleared. The inserted URI then becomes the phone's default
     * ringtone. If several rows share the title, each is handled in turn, so the last one that
     * succeeds ends up as the default. A failure is logged and the loop moves on to the next row.
     */
    fun ChangeRingtone(cursor: Cursor, ringtoneTitle: String) {
        while (cursor.moveToNext()) {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DATA, cursor.getString(0))
            // The title column of the cursor (index 1) is not read, because the picked title is
            // written directly.
            values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle)
            values.put(MediaStore.MediaColumns.MIME_TYPE, cursor.getString(2))
            values.put(MediaStore.MediaColumns.SIZE, cursor.getString(3))
            values.put(MediaStore.Audio.Media.ARTIST, cursor.getString(4))
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 1)
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0)
            val uri =
                MediaStore.Audio.Media.getContentUriForPath(cursor.getString(0))
            // A row the app may not rewrite, such as a system tone's, throws inside the try.
            try {
                contentResolver.delete(
                    uri!!,
                    MediaStore.MediaColumns.DATA + "=?",
                    arrayOf(cursor.getString(0).toString())
                )
                val newUri = contentResolver.insert(uri, values)
                RingtoneManager.setActualDefaultRingtoneUri(
                    this,
                    RingtoneManager.TYPE_RINGTONE,
                    newUri
                )
                // GetCurrentRingtone runs while this argument is evaluated, so the label is
                // updated with the new default during this call.
                mHandler.post(GetCurrentRingtone())

            } catch (t: Throwable) {
                Log.i("throw", t.localizedMessage)
            }
        }
    }

    /**
     * Reads the current default ringtone from the system, not from the preferences, and shows its
     * title in the label. It returns null.
     */
    fun GetCurrentRingtone(): Runnable? {
        val ringtone = RingtoneManager.getRingtone(
            this,
            RingtoneManager.getActualDefaultRingtoneUri(
                this,
                RingtoneManager.TYPE_RINGTONE
            )
        )
        val ringtoneTitle = ringtone.getTitle(this)
        tvRingTone.text = ringtoneTitle
        return null
    }

    private fun initView() {
        linear_layout_clea_cache = findViewById(R.id.linear_layout_clea_cache)
        text_view_cache_value = findViewById(R.id.text_view_cache_value)
        tvRingTone=findViewById(R.id.tvRingTone)
        switch_button_notification = findViewById(R.id.switch_button_notification)
        text_view_version = findViewById(R.id.text_view_version)
        linearLayout_policy_privacy = findViewById(R.id.linearLayout_policy_privacy)
        linear_layout_ringTone = findViewById(R.id.linear_layout_ringTone)
        linearLayout_contact_us = findViewById(R.id.linearLayout_contact_us)
        // This label is replaced by the plain title once a new ringtone has been set.
        tvRingTone.setText("Default("+ringToneName+" )")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    /**
     * The action-bar up arrow behaves like back, with the same slide animation. Other items go to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                super.onBackPressed()
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Adds the internal cache and, when one exists, the external cache. A null external cache
     * directory counts as 0.
     */
    private fun initializeCache() {
        var cacheSize: Long = 0
        cacheSize += getDirSize(this.cacheDir)
        cacheSize += this.externalCacheDir?.let { getDirSize(it) } ?: 0
        text_view_cache_value.text =
            resources.getString(R.string.label_cache) + readableFileSize(cacheSize)
    }

    /**
     * Adds up file lengths through all nested directories. Entries that are neither files nor
     * directories count as 0.
     */
    fun getDirSize(dir: File): Long {
        var size: Long = 0
        for (file in dir.listFiles()) {
            size += if (file != null && file.isDirectory) {
                getDirSize(file)
            } else if (file != null && file.isFile) {
                file.length()
            } else {
                0
            }
        }
        return size
    }

    private fun setValues() {

        // Anything other than the stored string "false", including no value at all, shows the
        // switch as on.
        if (prf.getString("notifications") == "false") {
            switch_button_notification.isChecked = false
        } else {
            switch_button_notification.isChecked = true
        }

        // set version
        try {
            var pInfo: PackageInfo =
                packageManager.getPackageInfo(packageName, 0)
            var version = pInfo.versionName
            // If the package lookup fails, the error is printed and the version label keeps its
            // layout text.
            text_view_version.text = version
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

}
