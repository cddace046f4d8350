/*
 * Broadcast receiver that turns an incoming intent describing a saved tone into a high-importance
 * notification. It reads the saved path, title, source path and duration extras. It copies them
 * into a new "DialogReceiver" broadcast, wrapped in a PendingIntent that becomes the
 * notification's tap action. The text comes from string resources plus a stored username: the
 * collapsed text shortens the title, while the expanded big-text style shows it in full. Every
 * call posts under the same notification id, so a newer notification replaces an older one.
 */
package com.prinovio.mobile_ringtones.cutter.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.prinovio.mobile_ringtones.R;
import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;

public final class NotificationReciever extends BroadcastReceiver {

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Log.e("NotificationReciever", "start");
        String filePath = intent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH);
        // The title extra must be present, because a null title fails at the length check below.
        String fileName = intent.getStringExtra("title");
        String fromPath = intent.getStringExtra("path");
        // Defaults to 0 when the sender put no duration extra.
        int duration = intent.getIntExtra(Constants.KEY_TONE_DURATION, 0);
        Intent resultIntent = new Intent("DialogReceiver");
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        String set_ringtone_title = context.getString(R.string.settings_RingTone_Title);
        resultIntent.putExtra("title", fileName);
        resultIntent.putExtra("path", fromPath);
        resultIntent.putExtra(Constants.KEY_SAVED_RINGTONE_PATH, filePath);
        resultIntent.putExtra(Constants.KEY_TONE_DURATION, duration);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification overwrite the extras
        // of the earlier pending broadcast instead of adding a second one.
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // With no saved username the title is just the first resource string followed by "!".
        String userName = new SharedPref(context).LoadString("PREF_USERNAME", "");
        String mContentTitle = context.getResources().getString(R.string.notification_alert_title1) + userName + "!";
        String bigTextMessage = context.getResources().getString(R.string.notification_alert_title2) +
                " " +
                fileName +
                " " +
                context.getResources().getString(R.string.notification_alert_title3) +
                " " +
                set_ringtone_title;
        // Shorten long titles for the collapsed notification text
        String title2 = fileName;
        // Example: a 20-character title keeps its first 16 characters and gains "..", giving 18;
        // titles of 16 characters or fewer stay whole.
        if (title2.length() > 16) {
            title2 = title2.substring(0, 16) + "..";
        }
        CharSequence text = context.getResources().getString(R.string.notification_alert_title2) +
                " " +
                title2 +
                " " +
                context.getResources().getString(R.string.notification_alert_title3) +
                " " +
                set_ringtone_title;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the channel must exist before posting, and calling this again with
            // the same id does not create a duplicate.
            NotificationChannel notificationChannel = new NotificationChannel(Constants.NOTIFICATION_DEFAULT_CHANNEL_ID, Constants.NOTIFICATION_DEFAULT_CHANNEL_TITLE, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_DEFAULT_CHANNEL_ID);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher).setLargeIcon(icon).setTicker(text).setContentTitle(mContentTitle).setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(bigTextMessage)).setContentIntent(resultPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With auto-cancel off, tapping leaves the notification shown, and non-ongoing
                // keeps it dismissable by swipe.
                mBuilder.setAutoCancel(false);
                mBuilder.setOngoing(false);
            } else {
                mBuilder.setAutoCancel(true);
            }
            notificationManager.notify(Constants.NOTIFICATION_NOTIFY_ID, mBuilder.build());
            Log.e("NotificationReciever", "Pushed notification");
        } else {
            // Before O the builder's channel id is ignored by the platform, so no channel is
            // created here.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_DEFAULT_CHANNEL_ID);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher).setLargeIcon(icon).setTicker(text).setContentTitle(mContentTitle).setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(bigTextMessage)).setContentIntent(resultPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBuilder.setAutoCancel(false);
                mBuilder.setOngoing(false);
            } else {
                mBuilder.setAutoCancel(true);
            }
            notificationManager.notify(Constants.NOTIFICATION_NOTIFY_ID, mBuilder.build());
        }
    }
}
