/*
 * Persistent background job that builds and caches waveform data for one audio file five seconds
 * after being queued, then posts the file path on EventBus; any throwable leads to a retry with
 * exponential backoff.
 */
package com.prinovio.mobile_ringtones.cutter.entities;

import androidx.annotation.Nullable;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.prinovio.mobile_ringtones.App;
import com.prinovio.mobile_ringtones.cutter.service.CheapSoundFile;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public final class WaveFormJob extends Job {
    private static final int PRIORITY = 1;
    private final String FilePath;

    public final int getPRIORITY() {
        return PRIORITY;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        File file = new File(FilePath);
        // The same path always gives the same hash, so repeat jobs for one file check one cache
        // name; a hash of -42 appends "-42".
        String name =   App.getInstance().getMusicCache() + FilePath.hashCode();
        File cacheFile = new File(name);
        // Waveform already cached: an empty file is rebuilt
        if (cacheFile.exists() && cacheFile.length() > 0) {
            return;
        }
        // Failures here are thrown on, so they reach the retry policy too.
        try {
            CheapSoundFile soundFile = CheapSoundFile.create(file.getAbsolutePath(), null);
            // A null result ends the job quietly: no event is posted and, since nothing is thrown,
            // no retry happens.
            if (soundFile == null) {
                return;
            }
            soundFile.computeDoublesForAllZoomLevels();
            soundFile.SaveCache(FilePath);
            EventBus.getDefault().post(new WaveFormCompletionEvent(FilePath));
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    @Nullable
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Retries for any throwable; the delay grows from a 1000 ms base as runCount rises, and
        // maxRunCount is not used here.
        return RetryConstraint.createExponentialBackoff(runCount, 1000L);
    }

    @Override
     protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    public WaveFormJob(String FilePath) {
        // Priority 1, first run delayed 5000 ms, and persisted so the queue keeps it across
        // restarts.
        super(new Params(PRIORITY).setDelayMs(5000L).persist());
        this.FilePath = FilePath;
    }
}
