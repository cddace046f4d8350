/*
 * Maps a job tag from the job library to a new job instance: the suggestion and music-info tags
 * each get a fresh job, and any other tag gets null.
 */
package com.prinovio.mobile_ringtones.cutter.entities;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public final class AppJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case SuggestionJob.TAG:
                return new SuggestionJob();
            case MusicInfoJob.TAG:
                return new MusicInfoJob();
            default:
                return null;
        }
    }
}
