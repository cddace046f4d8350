/*
 * Tests how CheapSoundFile reads MP3 and WAV data, and how WaveFormJob caches waveforms. wav
 * builds PCM files whose loudness is known per second, so frame counts, times and loud moments can
 * be worked out by hand. The MP3 test lays out frame headers byte by byte between an ID3v2 tag and
 * an ID3v1 tag. The class registers itself with EventBus to collect the path that each
 * WaveFormCompletionEvent carries.
 */
package com.prinovio.mobile_ringtones.cutter.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinovio.mobile_ringtones.App;
import com.prinovio.mobile_ringtones.cutter.entities.WaveFormCompletionEvent;
import com.prinovio.mobile_ringtones.cutter.entities.WaveFormJob;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheapSoundFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> cached = new ArrayList<>();

    // 16-bit mono WAV at 8192 Hz, 8 frames a second: a square wave of 100, of 10000 from loudFrom to loudTo s
    static File wav(File file, int seconds, int loudFrom, int loudTo) throws IOException {
        // The buffer holds 44 header bytes plus 16384 data bytes a second, which is 8192 samples
        // of 2 bytes each.
        ByteBuffer b = ByteBuffer.allocate(44 + seconds * 16384).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8; the 16-byte fmt chunk then gives PCM, one
        // channel, 8192 Hz, 16384 bytes a second, 2-byte blocks and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + seconds * 16384).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8192).putInt(16384).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(seconds * 16384);
        for (int i = 0; i < seconds * 8192; i++) {
            // The amplitude is chosen by sample index: with loudFrom 4 and loudTo 6, samples 32768
            // to 49151 are loud.
            int a = i >= loudFrom * 8192 && i < loudTo * 8192 ? 10000 : 100;
            b.putShort((short) (i % 2 == 0 ? a : -a));
        }
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Subscribe
    public void onWaveForm(WaveFormCompletionEvent event) {
        cached.add(event.getMessage());
    }

    @Test
    public void waveFormJobCachesMp3AndWav() throws Throwable {
        String mp3 = getClass().getResource("/quiet_loud.mp3").getPath();
        String wav = wav(tmp.newFile("w.wav"), 2, 0, 1).getPath();
        // The subscription covers only the two runs, so their events reach onWaveForm and later
        // tests are not subscribed.
        EventBus.getDefault().register(this);
        new WaveFormJob(mp3).onRun();
        new WaveFormJob(wav).onRun();
        EventBus.getDefault().unregister(this);
        assertEquals(List.of(mp3, wav), cached);
        // The cache file is named by the music cache path followed by the input path's hashCode.
        assertTrue(new File(App.getInstance().getMusicCache() + mp3.hashCode()).length() > 0);
        assertTrue(new File(App.getInstance().getMusicCache() + wav.hashCode()).length() > 0);
    }

    @Test
    public void mp3FramesFollowId3TagAcrossBitRateChange() throws IOException {
        // ID3v2 tag starting like a frame, two MPEG-1 frames at 128 kbps (417 bytes), two at 64 kbps
        // with padding (209 bytes), an ID3v1 tag
        ByteBuffer b = ByteBuffer.allocate(30 + 2 * 417 + 2 * 209 + 128);
        // The size byte 20 plus the 10-byte header ends the tag at offset 30, where the real
        // frames begin; the frame-like word written at offset 10 lies inside the tag.
        b.put(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20}).putInt(0xFFFB52C0).position(30);
        for (int i = 0; i < 4; i++) {
            // Each 4-byte header is followed by the rest of its frame: 413 bytes for a 417-byte
            // frame and 205 bytes for a 209-byte frame.
            b.putInt(i < 2 ? 0xFFFB90C0 : 0xFFFB52C0).position(b.position() + (i < 2 ? 413 : 205));
        }
        b.put("TAG".getBytes());
        File mp3 = tmp.newFile(), cut = tmp.newFile();
        Files.write(mp3.toPath(), b.array());
        CheapSoundFile sound = CheapSoundFile.create(mp3.getPath(), null);
        // Frames 0 to 3 give 2 × 417 + 209 = 1043 bytes below, so the end frame itself is left
        // out.
        sound.WriteFile(cut, 0, 3, false, false, 0);
        byte[] frames = Files.readAllBytes(cut.toPath());
        assertEquals(2 * 417 + 209, frames.length);
        // Offset 834 is where the third frame starts; as signed bytes, its header begins -1, -5,
        // 0x52.
        assertArrayEquals(new byte[]{-1, -5, 0x52}, Arrays.copyOfRange(frames, 834, 837));

        Files.write(mp3.toPath(), "ID3 and then no frame".getBytes());
        // A file that starts with "ID3" but has no frame behind it makes create return null.
        assertNull(CheapSoundFile.create(mp3.getPath(), null));
    }

    @Test
    public void wavFramesGiveTimesAndLoudMoments() throws IOException {
        CheapSoundFile sound = CheapSoundFile.create(wav(tmp.newFile("a.wav"), 10, 4, 6).getPath(), null);
        sound.computeDoublesForAllZoomLevels();
        // At 8 frames a second, 2.5 s is 20 frames.
        assertEquals(20, sound.secondsToFrames(2.5));
        // The last pixel at the current zoom maps to 10000 ms, the whole 10 s.
        assertEquals(10000, sound.pixelsToMillisecs(sound.mLenByZoomLevel[sound.mZoomLevel] - 1));
        sound.FilterData();
        // Only the loud 4–6 s stretch counts: 2 s × 8 frames gives 16 moments, 125 ms apart,
        // running from 4000 to 4000 + 15 × 125 = 5875 ms.
        assertEquals(16, sound.dataPointsArrayList.size());
        assertEquals(4000, sound.dataPointsArrayList.get(0).getStartsec(), 0);
        assertEquals(5875, sound.dataPointsArrayList.get(15).getStartsec(), 0);
    }
}
