/*
 * Runs SuggestionsService through onHandleIntent with recognition switched off, then checks the
 * section file it writes. suggest registers the song as the default ringtone and notification,
 * drains the main looper after the service runs, and returns the expected output path without its
 * extension. frames measures a file in CheapSoundFile frames at its zoom level. Sections are
 * checked by frame counts and, for WAV, also by their first sample.
 */
package com.prinovio.mobile_ringtones.cutter.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.prinovio.mobile_ringtones.R;
import com.prinovio.mobile_ringtones.TestMediaStore;
import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

// SuggestionsService with no stored cuts: the section comes from the sound's loud moments
@RunWith(RobolectricTestRunner.class)
public class OfflineSelectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so a test can call SaveRingTone again on the same service.
     */
    private SuggestionsService service;

    // the song is the default ringtone, so the service picks it
    private String suggest(File song, int durationMs) {
        Context ctx = RuntimeEnvironment.getApplication();
        TestMediaStore.install();
        Uri uri = TestMediaStore.addSong(ctx, song, "Test tone", "Artist", "Album", durationMs);
        TestMediaStore.setDefault(ctx, RingtoneManager.TYPE_RINGTONE, uri);
        TestMediaStore.setDefault(ctx, RingtoneManager.TYPE_NOTIFICATION, uri);
        new SharedPref(ctx).SaveBoolean(Constants.KEY_REC_CHECK, false);
        service = Robolectric.buildService(SuggestionsService.class).create().get();
        service.onHandleIntent(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The file name is the title with its space removed, so "Test tone" becomes "Testtone";
        // the caller adds the extension.
        return Environment.getExternalStorageDirectory() + "/" + ctx.getString(R.string.app_name) + "/RingTone/Testtone";
    }

    private static int frames(String path) throws IOException {
        CheapSoundFile sound = CheapSoundFile.create(path, null);
        sound.computeDoublesForAllZoomLevels();
        // The index of the last entry at the zoom level serves as the frame count.
        return sound.mLenByZoomLevel[sound.mZoomLevel] - 1;
    }

    @Test
    public void wavSongGivesWavSectionFromItsLoudPart() throws IOException {
        // loud 20-25 s: moments 20000..24875 ms, the group ends at the one before the last (24750),
        // stretched to 30 s: 20000-50000 ms, frames 160-400
        String out = suggest(CheapSoundFileTest.wav(tmp.newFile("s.wav"), 60, 20, 25), 60000) + ".wav";
        byte[] data = Files.readAllBytes(new File(out).toPath());
        // 240 frames of 1024 two-byte samples: frames 160 to 400 at 8 frames a second, which is 30
        // s.
        assertEquals(44 + 240 * 2048, data.length);
        // Rebuilds the first 16-bit little-endian sample; a value of 10000 means the section opens
        // inside the loud part.
        assertEquals(10000, data[44] & 0xff | data[45] << 8);
    }

    @Test
    public void mp3SongGivesMp3SectionEndingAtTheSongsEnd() throws IOException {
        // 72 frames of 72 ms, loud 2-3.5 s: moments 2160..3456 ms, group 2160-3384 ms (not stretched
        // past the end), frames 30-47
        String mp3 = getClass().getResource("/quiet_loud.mp3").getPath();
        assertEquals(72, frames(mp3)); // LAME's Xing frame before them holds no sound
        String out = suggest(new File(mp3), 5184) + ".mp3";
        // Frames 30 to 47 of the song make 17 frames.
        assertEquals(17, frames(out));
        // an end past the song's duration stops there: frames 14 (1 s) to 72
        service.SaveRingTone(1000, 9000);
        // 72 − 14 = 58 frames, written again to the same output path.
        assertEquals(58, frames(out));
    }
}
