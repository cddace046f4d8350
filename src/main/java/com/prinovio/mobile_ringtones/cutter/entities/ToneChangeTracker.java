/*
 * Each time one is built, the constructor compares the device's current default ringtone,
 * notification and alarm URIs with the URIs saved in shared preferences under their keys. For each
 * type whose URI differs and is not the default placeholder value, it looks up that tone's title,
 * finds every external audio file with that exact title and records each file path in the database
 * under the type's key. All the work happens in the constructor, so the setters only affect later
 * direct calls to FetchAndInsertdatafromDB.
 */
package com.prinovio.mobile_ringtones.cutter.entities;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.Database.DBHelper;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;

public class ToneChangeTracker {

    private Context context;
    private SharedPref sharedPref;
    private  DBHelper dbHelper;

    public final DBHelper getDbHelper() {
        return dbHelper;
    }

    public final void setDbHelper(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public final SharedPref getSharedPref() {
        return sharedPref;
    }

    public final void setSharedPref(SharedPref sharedPref) {
        this.sharedPref = sharedPref;
    }

    /**
     * Queries external audio for rows whose title matches exactly, newest first, and passes each
     * row's file path to MarkSongAsAlerted with types, zero, false and the current time in whole
     * seconds (milliseconds divided by 1000). With no match nothing is written; three files
     * sharing one title give three records.
     */
    public final void FetchAndInsertdatafromDB(String title, String types) {
        Cursor cursor = null;
        String[] projection = new String[]{"_data"};
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "title=?", new String[]{title}, "date_added DESC");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    dbHelper.MarkSongAsAlerted(title, types, 0, System.currentTimeMillis() / 1000L, cursor.getString(0), false);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when the query loop or a database call
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public ToneChangeTracker(Context context) {

        this.context = context;
        // Both helpers are created before the checks below, since FetchAndInsertdatafromDB needs
        // dbHelper.
        sharedPref = new SharedPref(this.context);
        dbHelper = new DBHelper(this.context);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(this.context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(this.context.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(this.context.getApplicationContext(), RingtoneManager.TYPE_ALARM);
        String ringtoneuri = sharedPref.LoadString(Constants.RINGTONE_KEY, Constants.Default_Shared_Value);
        String notificationuri = sharedPref.LoadString(Constants.NOTIFICATION_KEY, Constants.Default_Shared_Value);
        String alarmuri = sharedPref.LoadString(Constants.ALARM_KEY, Constants.Default_Shared_Value);
        // Record a tone whenever the system default differs from the stored one
        String ringtonetitle = RingtoneManager.getRingtone(this.context, ringtone).getTitle(this.context);
        // Comparison ignores case; a null system URI equals neither string, so it passes both
        // tests.
        if(!(ringtoneuri.equalsIgnoreCase(ringtone != null ? ringtone.toString() : null)) && !(Constants.Default_Shared_Value.equalsIgnoreCase(ringtone != null ? ringtone.toString() : null))) {
            FetchAndInsertdatafromDB(ringtonetitle, Constants.RINGTONE_KEY);
        }
        String notificationtitle = RingtoneManager.getRingtone(this.context, notification).getTitle(this.context);
        if(!(notificationuri.equalsIgnoreCase(notification != null ? notification.toString() : null)) && !(Constants.Default_Shared_Value.equalsIgnoreCase(notification != null ? notification.toString() : null))) {
            FetchAndInsertdatafromDB(notificationtitle, Constants.NOTIFICATION_KEY);
        }

        // Only the alarm check is wrapped, so an alarm failure is dropped while ringtone or
        // notification failures leave the constructor.
        try {
            String alarmtitle = RingtoneManager.getRingtone(this.context, alarm).getTitle(this.context);
            if(!(alarmuri.equalsIgnoreCase(alarm != null ? alarm.toString() : null)) && !(Constants.Default_Shared_Value.equalsIgnoreCase(alarm != null ? alarm.toString() : null))) {
                FetchAndInsertdatafromDB(alarmtitle, Constants.ALARM_KEY);
            }
        }catch (Exception e){

        }

    }
}
