/*
 * Retries a cut-song upload in the background: scheduleTask queues a network-bound run, and
 * onRunJob reads the song details back from shared preferences, where
 * MusicInfoUploader.SaveDataForRetry stores them, and passes them to a new MusicInfoUploader,
 * whose constructor does the work.
 */
package com.prinovio.mobile_ringtones.cutter.entities;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.models.MusicType;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;

public class MusicInfoJob extends Job {

    public static final String TAG = "MusicInfoJob_tag";

    @Override
    protected Result onRunJob(Params params) {
        SharedPref sharedPref = new SharedPref(getContext());

        String mSongTitle = sharedPref.LoadString(Constants.FIREBASE_MUISC_TITLE_NODE,"null");
        String mSongPath = sharedPref.LoadString(Constants.FIREBASE_MUISC_PATH_NODE,"null");
        Integer mSongDuration = sharedPref.LoadInt(Constants.FIREBASE_MUISC_DURATION_NODE,0);
        // Cut points are stored as text and parsed back to doubles; the uploader truncates the
        // start point to a whole number.
        Double mSongstartPoint = Double.parseDouble(sharedPref.LoadString(Constants.FIREBASE_MUISC_START_POINT_NODE,"null"));
        Double mSongendPoint =  Double.parseDouble(sharedPref.LoadString(Constants.FIREBASE_MUISC_END_POINT_NODE,"null"));
        String mSongType =  sharedPref.LoadString(Constants.FIREBASE_MUISC_TYPE_NODE, MusicType.RINGTONE.toString());

        // the uploader starts its work from the constructor
        new MusicInfoUploader(getContext(),mSongTitle,mSongPath,mSongDuration,mSongstartPoint,mSongendPoint,mSongType);
        // Success is reported once the uploader is built; recognition and database writes may
        // carry on after this returns.
        return Result.SUCCESS;
    }


    public final static void scheduleTask() {


            // Runs 30 to 40 seconds after scheduling on a connected network; setUpdateCurrent
            // replaces a pending request with this tag instead of adding another.
            new JobRequest.Builder(TAG)
                    .setExecutionWindow(30_000L, 40_000L)
                    .setUpdateCurrent(true)
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setRequirementsEnforced(true)
                    .build()
                    .schedule();


    }

}
