/*
 * Checks that creating a MusicInfoUploader stores a song in the Firebase music tree under artist,
 * album and title keys, and counts each cut by duration and start second. Before each test, a
 * temporary MP3 is registered in TestMediaStore and the music tree is emptied. After each test,
 * the canned recognition answer is cleared so it can't reach the next test. read attaches a
 * one-time listener and then drains the main looper, so stored values can be checked
 * synchronously.
 */
package com.prinovio.mobile_ringtones.cutter.entities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.acrcloud.utils.ACRCloudRecognizer;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.prinovio.mobile_ringtones.TestMediaStore;
import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.FirebaseUtil;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MusicInfoUploaderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private File song;

    @Before
    public void addSong() throws Exception {
        TestMediaStore.install();
        song = File.createTempFile("song", ".mp3");
        song.deleteOnExit();
        Files.write(song.toPath(), new byte[4096]);
        // The artist "Art.ist" is expected back as the key "Artist", and 200000 becomes both
        // default_duration and the cuts key.
        TestMediaStore.addSong(ctx, song, "Song", "Art.ist", "Alb", 200000);
        // Emptying the tree first means every count starts at 1, whatever earlier tests stored.
        FirebaseUtil.GetMusicDataRef().setValue(null);
    }

    @After
    public void reset() {
        ACRCloudRecognizer.setAnswerForTests(null);
    }

    private void upload() {
        // The 12.7 s start is counted under the key "12", so the fraction is dropped.
        new MusicInfoUploader(ctx, "Song", song.getPath(), 200000, 12.7, 42.7, Constants.RINGTONE_KEY);
    }

    private static Object read(String path) {
        return read(FirebaseUtil.GetMusicDataRef().child(path));
    }

    // the stored data at ref, once the main thread has run what is waiting
    public static Object read(DatabaseReference ref) {
        // A one-element array lets the listener, an anonymous class, hand its value back.
        Object[] value = {null};
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener's call is queued on the main looper; without idling, value[0] would still
        // be null here.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    @Test
    public void withoutRecognitionStoresTheMediaStoreInfoAndCountsTheCut() {
        new SharedPref(ctx).SaveBoolean(Constants.KEY_REC_CHECK, false);
        upload();
        assertEquals("{cuts={200000={12=1}}, default_duration=200000, release_date=2020}", read("Artist/Alb/Song").toString());
        upload();
        // A second upload with the same duration and start adds to the existing count, which is
        // read back as a Long.
        assertEquals(2L, read("Artist/Alb/Song/cuts/200000/12"));
    }

    @Test
    public void storesTheRecognizedSongUnderKeysWithoutPunctuation() throws Exception {
        // the first match has no album to be stored under
        ACRCloudRecognizer.setAnswerForTests("{\"metadata\":{\"music\":[{\"title\":\"Hi\",\"artists\":[{\"name\":\"D.J. Ray\"}]},"
                + "{\"title\":\"Hi, You!\",\"label\":\"L-1\","
                + "\"acrid\":\"a1\",\"score\":90,\"album\":{\"name\":\"Vol.2\"},\"artists\":[{\"name\":\"D.J. Ray\"}],"
                + "\"external_ids\":{\"isrc\":\"I1\"},\"external_metadata\":{\"youtube\":{\"vid\":\"v9\"}}}]}}");
        upload();
        // Recognition answers from another thread, so this polls up to 300 times, 10 ms apart
        // (about 3 s), until the cuts appear.
        for (int i = 0; i < 300 && read("DJ Ray/Vol2/Hi You/cuts") == null; i++) {
            Thread.sleep(10);
        }
        // The second match supplies the keys with punctuation dropped: "D.J. Ray" becomes "DJ
        // Ray", "Vol.2" becomes "Vol2" and "Hi, You!" becomes "Hi You", while the label value
        // keeps "L-1".
        assertEquals("{album=Vol2, cuts={200000={12=1}}, default_duration=0, id_acrid=a1, id_isrc=I1, label=L-1,"
                + " play_offset=0, score=90, youtube_id=v9}", read("DJ Ray/Vol2/Hi You").toString());
    }
}
