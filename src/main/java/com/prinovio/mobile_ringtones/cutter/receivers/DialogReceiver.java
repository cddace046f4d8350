/*
 * Turns the notification tap's broadcast into the suggestion overlay: every received intent builds
 * a new SuggestionAlertDialog and passes it the intent, extras and all.
 */
package com.prinovio.mobile_ringtones.cutter.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinovio.mobile_ringtones.cutter.dialogs.SuggestionAlertDialog;

/**
 * Receives the "DialogReceiver" broadcast that a tap on the suggestion notification sends, and
 * shows the suggestion overlay with its extras.
 */
public final class DialogReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new SuggestionAlertDialog(context).InitAlertDialog(context, intent);
    }
}
