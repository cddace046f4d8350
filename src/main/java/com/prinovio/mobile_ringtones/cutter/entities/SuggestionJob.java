package com.prinovio.mobile_ringtones.cutter.entities;

import android.content.Intent;
import android.content.IntentFilter;

import com.evernote.android.job.Job;
import com.prinovio.mobile_ringtones.cutter.receivers.DialogReceiver;
import com.prinovio.mobile_ringtones.cutter.receivers.NotificationReciever;
import com.prinovio.mobile_ringtones.cutter.service.SuggestionsService;

public class SuggestionJob extends Job {

    public static final String TAG = "SuggestionJob_tag";

    @Override
    protected Result onRunJob(Params params) {

        // Starts SuggestionsService and then registers both receivers on the job's context before
        // reporting success.
        Intent suggestionIntent = new Intent(getContext(), SuggestionsService.class);

        getContext().startService(suggestionIntent);

        // Broadcasts reach these receivers only through the exact actions "DialogReceiver" and
        // "Notification_intent".
        getContext().registerReceiver(new DialogReceiver(), new IntentFilter("DialogReceiver"));
        getContext().registerReceiver(new NotificationReciever(), new IntentFilter("Notification_intent"));


        return Result.SUCCESS;
    }


}
