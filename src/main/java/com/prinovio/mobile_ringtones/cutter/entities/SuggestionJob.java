package com.prinovio.mobile_ringtones.cutter.entities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evernote.android.job.Job;
import com.prinovio.mobile_ringtones.cutter.receivers.DialogReceiver;
import com.prinovio.mobile_ringtones.cutter.receivers.NotificationReciever;
import com.prinovio.mobile_ringtones.cutter.service.SuggestionsService;

public class SuggestionJob extends Job {

    public static final String TAG = "SuggestionJob_tag";

    // The application the receivers are registered on: they live as long as it does, so a later
    // run registers none again.
    private static Context receiversContext;

    @Override
    protected Result onRunJob(Params params) {

        // Starts SuggestionsService and then, once for the application, registers both receivers
        // before reporting success.
        Intent suggestionIntent = new Intent(getContext(), SuggestionsService.class);

        getContext().startService(suggestionIntent);

        // Broadcasts reach these receivers only through the exact actions "DialogReceiver" and
        // "Notification_intent".
        Context app = getContext().getApplicationContext();
        if (receiversContext != app) {
            receiversContext = app;
            app.registerReceiver(new DialogReceiver(), new IntentFilter("DialogReceiver"));
            app.registerReceiver(new NotificationReciever(), new IntentFilter("Notification_intent"));
        }


        return Result.SUCCESS;
    }


}
