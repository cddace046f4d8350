/*
 * Tests DBHelper's songs table together with TestMediaStore. Marks are written with a title, a
 * type, a date in seconds and a path. FilterMusicByDate is checked for which path it returns for a
 * given type and cutoff, and for whether it fills the MusicFile's details from the media store
 * row.
 */
package com.prinovio.mobile_ringtones.cutter.Database;

import static com.prinovio.mobile_ringtones.cutter.Constants.NOTIFICATION_KEY;
import static com.prinovio.mobile_ringtones.cutter.Constants.RINGTONE_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.prinovio.mobile_ringtones.TestMediaStore;
import com.prinovio.mobile_ringtones.cutter.models.MusicFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    /**
     * Dates are in seconds, like now and the media store's date_added.
     */
    private static final long DAY = 86400L;
    private final long now = System.currentTimeMillis() / 1000L;
    private final long monthAgo = now - 30 * DAY;
    private DBHelper db;
    private String a;
    private String b;

    @Before
    public void setUp() {
        TestMediaStore.install();
        Context ctx = RuntimeEnvironment.getApplication();
        // Neither file is created, and only A gets a media store row, so its size there is 0.
        a = new File(ctx.getCacheDir(), "a.mp3").getAbsolutePath();
        b = new File(ctx.getCacheDir(), "b.mp3").getAbsolutePath();
        TestMediaStore.addSong(ctx, new File(a), "Song A", "Artist A", "Album A", 180000);
        db = new DBHelper(ctx);
    }

    @Test
    public void findsSongOfTypeSinceDateWithMediaStoreDetails() {
        db.MarkSongAsAlerted("Song A", RINGTONE_KEY, 0, now - 40 * DAY, a, false);
        db.MarkSongAsAlerted("Song B", NOTIFICATION_KEY, 0, now, b, false);
        // A is older than 30 days and B is a notification tone: the service then looks further back
        assertNull(db.FilterMusicByDate(monthAgo, RINGTONE_KEY));
        // 322344281 seconds is long before monthAgo, so A's mark from 40 days back falls inside
        // this cutoff.
        MusicFile song = db.FilterMusicByDate(322344281L, RINGTONE_KEY);
        assertEquals(a, song.getMusicPath());
        assertEquals("Song A", song.getMusicTitle());
        // Duration, artist and album come from A's media store row, since the marks carry only a
        // title and a path.
        assertEquals(Integer.valueOf(180000), song.getDuration());
        assertEquals("Artist A", song.getArtist());
        assertEquals("Album A", song.getAlbum());
        // a later mark moves the song's date
        db.MarkSongAsSelected("Song A", RINGTONE_KEY, 0, now, a, true);
        // The new mark's date falls after monthAgo, so A is found with the 30-day cutoff.
        assertEquals(a, db.FilterMusicByDate(monthAgo, RINGTONE_KEY).getMusicPath());
    }

    @Test
    public void alertedSongIsSkippedAndStaysSo() {
        db.MarkSongAsAlerted("Song A", RINGTONE_KEY, 0, now - 2 * DAY, a, false);
        db.MarkSongAsAlerted("Song B", RINGTONE_KEY, 0, now - DAY, b, false);
        // Both songs are unalerted and within 30 days, and B, the later of the two, comes back.
        assertEquals(b, db.FilterMusicByDate(monthAgo, RINGTONE_KEY).getMusicPath());
        // the overlay shows B: its row is updated, no unalerted row of B is left
        db.MarkSongAsAlerted("Song B", RINGTONE_KEY, 0, now, b, true);
        // With B alerted, A is the only candidate left.
        assertEquals(a, db.FilterMusicByDate(monthAgo, RINGTONE_KEY).getMusicPath());
        // the tone tracker records B again on its next run
        db.MarkSongAsAlerted("Song B", RINGTONE_KEY, 0, now, b, false);
        // An unalerted mark of B made after its alerted one still leaves B skipped.
        assertEquals(a, db.FilterMusicByDate(monthAgo, RINGTONE_KEY).getMusicPath());
        db.MarkSongAsAlerted("Song A", RINGTONE_KEY, 0, now, a, true);
        // Once both songs are alerted nothing is found, even with the far earlier cutoff.
        assertNull(db.FilterMusicByDate(322344281L, RINGTONE_KEY));
    }
}
