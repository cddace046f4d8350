/*
 * Checks which stored cut SuggestionsService turns into a ringtone. The cuts map is read under the
 * song's artist, album and title with punctuation removed. The duration key matching the media
 * store's 245000 ms is chosen, or else the nearest one. suggest writes a 40 s WAV in which every
 * sample holds its own second, so the first sample of the saved tone names the start second that
 * was used. The broadcast's KEY_SAVED_RINGTONE_PATH extra gives the saved file.
 */
package com.prinovio.mobile_ringtones.cutter.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.prinovio.mobile_ringtones.TestMediaStore;
import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.FirebaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsServiceTest {

    @Test
    public void savesThirtySecondsFromTheCutOfTheNearestDuration() throws Exception {
        // 240000 and 250000 are equally near 245000: the first in key order wins
        List<Intent> saved = suggest(Map.of("100000", Map.of("9000", 1), "240000", Map.of("3000", 1),
                "250000", Map.of("6000", 1)), "Art");

        byte[] tone = Files.readAllBytes(Paths.get(saved.get(0).getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)));
        // 30 s at 2048 bytes a second, after the 44-byte header.
        assertEquals(44 + 30 * 2048, tone.length);
        // 100000 is 145000 away and 240000 only 5000 away, so 240000's start of 3000 ms gives a
        // first sample of 3.
        assertEquals(3, tone[44]);
    }

    @Test
    public void takesOnlyTheCutOfTheExactDuration() throws Exception {
        // 245000 matches the song exactly, so its 12000 ms start wins over 240000, which is 5000
        // off.
        List<Intent> saved = suggest(Map.of("240000", Map.of("3000", 1), "245000", Map.of("12000", 1)), "Art");

        assertEquals(1, saved.size());
        assertEquals(12, Files.readAllBytes(Paths.get(saved.get(0).getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)))[44]);
    }

    @Test
    public void findsTheCutUnderTheSongsTagsWithoutPunctuation() throws Exception {
        // The song's tags read "Art." while the cuts sit under "Art".
        List<Intent> saved = suggest(Map.of("245000", Map.of("12000", 1)), "Art.");

        assertEquals(12, Files.readAllBytes(Paths.get(saved.get(0).getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)))[44]);
    }

    // runs the service on a 245000 ms song by artist with these stored cuts (under Art) and gives its
    // broadcasts; recognition runs and knows no song, so the song's own tags are looked up
    private static List<Intent> suggest(Map<String, ?> cuts, String artist) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestMediaStore.install();
        // 40 s of WAV at 1024 samples a second: one frame a second, each sample holding its second
        File song = File.createTempFile("song", ".wav");
        song.deleteOnExit();
        // 40 s × 1024 samples × 2 bytes = 81920 data bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + 81920).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 81920).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(1024).putInt(2048).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(81920);
        for (int i = 0; i < 40960; i++) {
            // Sample i holds i / 1024, its second; since that stays under 40, the low byte at
            // offset 44 of a saved tone reads the same number.
            wav.putShort((short) (i / 1024));
        }
        Files.write(song.toPath(), wav.array());
        // 245000 is the value the stored duration keys are compared with, even though the file
        // lasts 40 s.
        Uri uri = TestMediaStore.addSong(ctx, song, "Song", artist, "Alb", 245000);
        TestMediaStore.setDefault(ctx, RingtoneManager.TYPE_RINGTONE, uri);
        TestMediaStore.setDefault(ctx, RingtoneManager.TYPE_NOTIFICATION, uri);
        FirebaseUtil.GetMusicDataRef().child("Art/Alb/Song/cuts").setValue(cuts);

        Robolectric.buildService(SuggestionsService.class).create().get().onHandleIntent(null);
        // recognition and the cut run on threads of their own
        for (int i = 0; i < 300 && shadowOf((Application) ctx).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf((Application) ctx).getBroadcastIntents();
    }
}
