/*
 * Robolectric tests of App's start. One test launches the manifest's launcher activity through
 * Launch and reads its screen; the other checks how App's onCreate schedules the suggestion job.
 */
package com.prinovio.mobile_ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.entities.SuggestionJob;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;
import com.prinovio.mobile_ringtones.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsFromTheManifestOnTheSettingsScreen() throws Exception {
        // Launch sets the media store's default ringtone to a song titled Morning Bells, so the
        // screen's ringtone line is expected to show that title.
        Activity activity = Launch.launch(App.getInstance());

        assertTrue(activity instanceof SettingsActivity);
        TextView ringtone = activity.findViewById(R.id.tvRingTone);
        assertTrue(ringtone.getText().toString().contains("Morning Bells"));
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.text_view_version)).getText().toString());
    }

    @Test
    public void schedulesTheSuggestionOnceAndNotOnTheDayItShowed() {
        App app = App.getInstance();
        // Robolectric creates App before the test body runs, so one request already exists, and a
        // second onCreate leaves the count at one.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG).size());
        app.onCreate();
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG).size());

        JobManager.instance().cancelAllForTag(SuggestionJob.TAG);
        // Storing today's day of the year under Displayed_Check_key marks the suggestion as shown
        // today, so onCreate then schedules nothing.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        new SharedPref(app).SaveString(Constants.Displayed_Check_key, today);
        app.onCreate();
        assertEquals(0, JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG).size());
    }
}
