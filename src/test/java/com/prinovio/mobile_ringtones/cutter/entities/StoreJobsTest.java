/*
 * Tests the background work behind suggestions. ToneChangeTracker saves the default tone so that
 * DBHelper's date query finds it, SuggestionJob registers its receiver, and MusicInfoJob replays
 * an upload that MusicInfoUploader saved for retry. Each test starts from a "Store Song" row in
 * TestMediaStore with a 180000 ms duration. Jobs come from AppJobCreator, get their context by
 * reflection on Job's setContext, and then run through onRunJob with no parameters.
 */
package com.prinovio.mobile_ringtones.cutter.entities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.prinovio.mobile_ringtones.TestMediaStore;
import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.Database.DBHelper;
import com.prinovio.mobile_ringtones.cutter.FirebaseUtil;
import com.prinovio.mobile_ringtones.cutter.models.MusicFile;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    private Context ctx;
    private File song;
    private Uri uri;

    @Before
    public void setUp() {
        TestMediaStore.install();
        ctx = RuntimeEnvironment.getApplication();
        song = new File(ctx.getCacheDir(), "song.mp3");
        uri = TestMediaStore.addSong(ctx, song, "Store Song", "Store Artist", "Store Album", 180000);
    }

    @Test
    public void trackedRingtoneIsFoundByTheSuggestionQuery() {
        TestMediaStore.setDefault(ctx, RingtoneManager.TYPE_RINGTONE, uri);
        TestMediaStore.setDefault(ctx, RingtoneManager.TYPE_NOTIFICATION, uri);
        new ToneChangeTracker(ctx);
        // The cutoff is in seconds: now minus 2592000, which is 30 days of 86400 s, so a tone
        // tracked just now falls inside it.
        MusicFile found = new DBHelper(ctx).FilterMusicByDate(System.currentTimeMillis() / 1000 - 2592000, Constants.RINGTONE_KEY);
        assertEquals(song.getAbsolutePath(), found.getMusicPath());
        assertEquals(180000, found.getDuration().intValue());
    }

    @Test
    public void suggestionJobRegistersItsReceiversOnce() {
        // There are two runs, and the receiver count below must still be 1, so the second run must
        // not register again.
        for (int i = 0; i < 2; i++) {
            Job job = new AppJobCreator().create(SuggestionJob.TAG);
            // The job is not run by JobManager here, so its context is set directly.
            ReflectionHelpers.callInstanceMethod(Job.class, job, "setContext", ClassParameter.from(Context.class, ctx));
            assertEquals(Job.Result.SUCCESS, ((SuggestionJob) job).onRunJob(null));
        }
        assertEquals(1, shadowOf((Application) ctx).getReceiversForIntent(new Intent("DialogReceiver")).size());
    }

    @Test
    public void retryJobReplaysTheStoredUpload() {
        // Recognition is switched off so the upload relies on the media store's tags.
        new SharedPref(ctx).SaveBoolean(Constants.KEY_REC_CHECK, false);
        MusicInfoUploader uploader = new MusicInfoUploader(ctx, "Store Song", song.getAbsolutePath(), 30, 12.7, 42.0, "RINGTONE");
        // Lets the first upload's main-thread work finish before its data is saved for retry.
        shadowOf(Looper.getMainLooper()).idle();
        uploader.SaveDataForRetry();
        // Saving for retry schedules exactly one MusicInfoJob request.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(MusicInfoJob.TAG).size());

        Job job = new AppJobCreator().create(MusicInfoJob.TAG);
        ReflectionHelpers.callInstanceMethod(Job.class, job, "setContext", ClassParameter.from(Context.class, ctx));
        assertEquals(Job.Result.SUCCESS, ((MusicInfoJob) job).onRunJob(null));
        // Runs the replayed upload's queued writes before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the replay counts a cut under the stored duration (the media store's) and start point
        final Object[] cuts = new Object[1];
        FirebaseUtil.GetMusicDataRef().child("Store Artist").child("Store Album").child("Store Song")
                .child("cuts").child("180000").child("12").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        cuts[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        // The count is exactly 1, so the replay's cut is the only one under 180000/12; Firebase
        // hands whole numbers back as Long.
        assertEquals(1L, cuts[0]);
    }
}
