/*
 * Sets up app-wide state when the process starts. It registers the job creator and builds the job
 * queue that Activity_Editor hands waveform work to. It schedules the suggestion job unless the
 * overlay already showed today. A static instance lets code without an application Context reach
 * the queue and the waveform cache folder. On request it also copies a remote recognition flag
 * into SharedPref, and it gathers recognition settings from resources into a map.
 */
package com.prinovio.mobile_ringtones;

import android.app.Application;
import android.content.Context;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.evernote.android.job.JobRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.entities.AppJobCreator;
import com.prinovio.mobile_ringtones.cutter.entities.SuggestionJob;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Registers the background jobs, schedules the day's ringtone suggestion and holds the queue that
 * computes waveforms.
 */
public class App extends Application {

    /**
     * Set in onCreate, so getInstance gives null until the Application has been created; the
     * editor and CheapSoundFile.SaveCache reach the queue and the cache folder through it.
     */
    private static App instance;

    private JobManager jobManager;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The creator is added before any JobRequest is scheduled, so the SuggestionJob tag has a
        // job to map to when it fires.
        com.evernote.android.job.JobManager.create(this).addJobCreator(new AppJobCreator());
        jobManager = new JobManager(new Configuration.Builder(this).build());

        // The overlay stores the day of the year on which it last showed: one suggestion a day.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        // DAY_OF_YEAR gives, for example, "32" on the first of February; when the stored value
        // equals it, nothing is scheduled. The 30 to 60 second window runs the job soon after
        // launch, and setUpdateCurrent replaces a pending request with the same tag, so repeated
        // launches do not stack requests.
        if (!today.equals(new SharedPref(this).LoadString(Constants.Displayed_Check_key, ""))) {
            new JobRequest.Builder(SuggestionJob.TAG)
                    .setExecutionWindow(30_000L, 60_000L)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
        }
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    // folder of the cached waveforms, ending with a separator
    public String getMusicCache() {
        // mkdirs runs on every call so that the first SaveCache has a folder to write into; when
        // the folder exists it does nothing.
        File dir = new File(getCacheDir(), "music");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Copies the remote recognition flag, when the remote configuration holds one, into SharedPref.
     */
    public void CheckFireBaseRemoteConfigs(final Context context) {
        FirebaseDatabase.getInstance().getReference("remote_configs").child(Constants.KEY_REC_CHECK).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node leaves the stored flag as it was, and a failed read (onCancelled)
                // does the same.
                if (snapshot.exists()) {
                    new SharedPref(context).SaveBoolean(Constants.KEY_REC_CHECK, (Boolean) snapshot.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    public static HashMap<String, Object> GetAcrcloudConfigurations(Context context) {
        HashMap<String, Object> config = new HashMap<>();
        // Values come from string and integer resources; timeout goes in as an Integer and the
        // others as Strings.
        config.put("host", context.getString(R.string.acrcloud_host));
        config.put("access_key", context.getString(R.string.acrcloud_access_key));
        config.put("access_secret", context.getString(R.string.acrcloud_access_secret));
        config.put("timeout", context.getResources().getInteger(R.integer.acrcloud_timeout));
        return config;
    }
}
