/*
 * End-to-end Robolectric tests of the suggestion flow. A WAV is registered as the default
 * ringtone, the scheduled SuggestionJob runs, and SuggestionsService cuts the song and posts one
 * notification. Tapping it puts an overlay on the WindowManager whose buttons play, edit, set or
 * dismiss the cut. The helpers drive the main looper by hand and poll for work done on other
 * threads, and overlay builds this whole chain and returns the overlay's root view.
 */
package com.prinovio.mobile_ringtones.cutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.JobParameters;
import android.content.ContentValues;
import android.content.Intent;
import android.database.*;
import android.graphics.Canvas;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.v21.PlatformJobService;
import com.prinovio.mobile_ringtones.*;
import com.prinovio.mobile_ringtones.cutter.Database.DBHelper;
import com.prinovio.mobile_ringtones.cutter.entities.SuggestionJob;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;
import com.prinovio.mobile_ringtones.cutter.receivers.*;
import com.prinovio.mobile_ringtones.cutter.service.SuggestionsService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SuggestionOverlayTest {

    /**
     * 22 characters with punctuation. The notification keeps the first 16 and adds "..", the
     * overlay keeps the first 20, and the cut's file name keeps only letters and digits, giving
     * TumHiHoLive2020.
     */
    private static final String TITLE = "Tum Hi Ho! (Live) 2020";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the ShadowMediaPlayer create listener on the overlay's preparing thread and read
     * on the test thread, hence volatile.
     */
    private volatile MediaPlayer player;
    private volatile Thread preparing;
    private File song;
    /**
     * The cut's path, read from the notification's intent in overlay.
     */
    private String cut;

    @Before
    public void setUp() {
        // A fresh provider for each test, so no rows carry over.
        TestMediaStore.install();
    }

    @Test
    public void jobCutsTheDefaultRingtoneSongAndNotifiesOnce() throws Exception {
        addSong(TITLE, 50);
        runJob();
        // A 512-byte cut is deleted rather than used, as the last test shows, so this cut must be
        // larger.
        assertTrue(new File(appDir(), "RingTone/TumHiHoLive2020.wav").length() > 512);
        assertEquals(1, notifications().size());
        assertTrue(notified().contains(" Tum Hi Ho! (Live.. "));
    }

    @Test
    public void serviceWithoutASongToastsAndWritesNothing() throws Exception {
        // A Uri with no row behind it. Registering it lets MediaPlayer open it, so the missing
        // song is the only error.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        defaults(tone);
        service(null);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error No file found", ShadowToast.getTextOfLatestToast());
        // The app's folder on external storage is never created.
        assertFalse(appDir().exists());
    }

    @Test
    public void notificationTapShowsTheOverlayWithGreetingAndTitle() throws Exception {
        View root = overlay();
        assertEquals("Hello!", text(root, R.id.customdialog_text1));
        assertTrue(text(root, R.id.customdialog_text2).contains(" Tum Hi Ho! (Live) 20.. "));
    }

    @Test
    public void playStartsAndPausesTheCutWhileTheRingFollows() throws Exception {
        View root = overlay();
        // The thread exists only once the overlay creates its player, so the test waits for it
        // before joining.
        until(() -> preparing != null);
        preparing.join(5000); // the overlay prepares its player on a thread of its own
        View play = root.findViewById(R.id.alert_play_pause_view);
        play.performClick();
        assertTrue(player.isPlaying());
        // Three seconds of main-looper time with playback on.
        idle(3);
        float ring = sweep(root);
        assertTrue(ring > 30); // 3 s of the 30 s cut: 36 degrees
        play.performClick();
        assertFalse(player.isPlaying());
        idle(3);
        // While paused, three more seconds move the ring by at most 3 degrees.
        assertEquals(ring, sweep(root), 3);
    }

    @Test
    public void editOpensTheEditorWhichCachesTheWaveform() throws Exception {
        View root = overlay();
        root.findViewById(R.id.Dialog_EditButton).performClick();
        // Edit removes the overlay before the editor starts.
        assertTrue(views().isEmpty());
        Intent edit = shadowOf(app).getNextStartedActivity();
        View editor = Robolectric.buildActivity(Activity_Editor.class, edit).setup().get().findViewById(android.R.id.content);
        assertEquals("Tum Hi Ho! (Live) 20..", text(editor, R.id.editor_title));
        until(() -> text(editor, R.id.editor_status).equals(app.getString(R.string.editor_waveform_ready)));
        // The waveform cache file is named by the music cache path plus the hashCode of the song's
        // path.
        assertTrue(new File(App.getInstance().getMusicCache() + song.getPath().hashCode()).length() > 0);
        // A second editor built from the same intent reports ready at once, reading the cached
        // file.
        View again = Robolectric.buildActivity(Activity_Editor.class, edit).setup().get().findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.editor_waveform_ready), text(again, R.id.editor_status));
    }

    @Test
    public void setMakesTheCutTheDefaultRingtone() throws Exception {
        View root = overlay();
        root.findViewById(R.id.Dialog_Setbutton).performClick();
        idle(5);
        assertTrue(views().isEmpty());
        // The new default must match the Uri saved under RINGTONE_KEY, and its media store row
        // must be flagged is_ringtone and point at the cut.
        Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(tone.toString(), new SharedPref(app).LoadString(Constants.RINGTONE_KEY, ""));
        Cursor row = app.getContentResolver().query(tone, new String[]{"_data"}, "is_ringtone = 1", null, null);
        row.moveToFirst();
        assertEquals(cut, row.getString(0));
        // The original song's row in DBHelper's songs table, with type RINGTONE, is marked
        // selected.
        assertEquals("1", DatabaseUtils.stringForQuery(new DBHelper(app).getReadableDatabase(),
                "SELECT selected FROM songs WHERE path = ? AND type = 'RINGTONE'", new String[]{song.getPath()}));
    }

    @Test
    public void setKeepsTheToneWhenTheMediaStoreRefusesTheCut() throws Exception {
        View root = overlay();
        Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Replaces the media store after the overlay is up, so the set button's insert gets null
        // back.
        Robolectric.setupContentProvider(RefusingStore.class, MediaStore.AUTHORITY);
        root.findViewById(R.id.Dialog_Setbutton).performClick();
        idle(5);
        assertTrue(views().isEmpty());
        // The default ringtone is left as it was.
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    public static class RefusingStore extends TestMediaStore {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void backRemovesTheOverlayAndDeletesTheCut() throws Exception {
        View root = overlay();
        root.requestFocus();
        // Only a down event is sent, and that alone removes the overlay and deletes the cut.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(views().isEmpty());
        assertFalse(new File(cut).exists());
    }

    @Test
    public void notificationTextCutsTitlesLongerThan16Chars() {
        // A title of exactly 16 characters is kept whole, between spaces.
        new NotificationReciever().onReceive(app, new Intent().putExtra("title", "Sixteen chars ok"));
        assertTrue(notified().contains(" Sixteen chars ok "));
        // One character more: the first 16 are kept and ".." is added.
        new NotificationReciever().onReceive(app, new Intent().putExtra("title", "Seventeen chars!!"));
        assertTrue(notified().contains(" Seventeen chars!.. "));
        assertNotNull(notifications().get(0).getSmallIcon().loadDrawable(app));
    }

    @Test
    public void setDeletesACutOf512BytesWithoutRegisteringIt() throws Exception {
        File tiny = new File(app.getExternalCacheDir(), "tiny.mp3");
        Files.write(tiny.toPath(), new byte[512]);
        // MediaPlayer fails with IOException on this file, so the overlay gets no player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(tiny.getPath()), new IOException());
        new DialogReceiver().onReceive(app, new Intent().putExtra("title", "Tiny").putExtra("path", tiny.getPath())
                .putExtra(Constants.KEY_SAVED_RINGTONE_PATH, tiny.getPath()));
        // Runs what is due on the main looper so that the overlay is attached.
        idle(0);
        // no duration extra and no player: the ring's poll finds nothing to follow
        views().get(0).findViewById(R.id.alert_play_pause_view).performClick();
        idle(1);
        views().get(0).findViewById(R.id.Dialog_Setbutton).performClick();
        idle(5);
        assertFalse(tiny.exists());
        // No default ringtone is ever set in this test, and the set button leaves it unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    // the phone's part: a WAV of 125 ms frames, loud from 12 s to 20 s, as the default tones
    private void addSong(String title, int seconds) throws IOException {
        song = new File(Environment.getExternalStorageDirectory(), "Music/song" + seconds + ".wav");
        song.getParentFile().mkdirs();
        // n samples at 8192 Hz, 16-bit mono. 50 s gives 409600 samples, 819200 data bytes and,
        // with the 44-byte header, an 819244-byte file.
        int n = seconds * 8192;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size. The fmt chunk gives PCM, one channel, 8192 Hz,
        // 16384 bytes a second and 2-byte frames of 16 bits, little-endian as WAV needs.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8192).putInt(16384).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // Samples 98304 to 163839, from 12 s to 20 s, use amplitude 20000, and the rest use
            // 1000.
            b.putShort((short) ((i >= 12 * 8192 && i < 20 * 8192 ? 20000 : 1000) * Math.sin(i * 0.3)));
        }
        Files.write(song.toPath(), b.array());
        // The media store row gets seconds * 1000 ms as its duration.
        defaults(TestMediaStore.addSong(app, song, title, "Artist", "Album", seconds * 1000));
    }

    private void defaults(Uri tone) {
        // The ringtone and notification defaults both point at the same Uri.
        TestMediaStore.setDefault(app, RingtoneManager.TYPE_RINGTONE, tone);
        TestMediaStore.setDefault(app, RingtoneManager.TYPE_NOTIFICATION, tone);
    }

    // runs the SuggestionJob that App scheduled as JobScheduler would, then the service it starts
    private void runJob() throws Exception {
        // The job App scheduled at start, whose id lets the platform job service run it.
        int id = JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG).iterator().next().getJobId();
        PlatformJobService jobs = Robolectric.setupService(PlatformJobService.class);
        jobs.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null));
        // Waits until the job reports itself finished before taking the service it started.
        until(((ShadowJobService) Shadow.extract(jobs))::getIsJobFinished);
        service(shadowOf(app).getNextStartedService());
        // The service cuts and notifies off the test thread, so the test polls.
        until(() -> !notifications().isEmpty());
    }

    private View overlay() throws Exception {
        addSong(TITLE, 50);
        runJob();
        Notification n = notifications().get(0);
        // The tap's saved intent carries the cut's path.
        cut = shadowOf(n.contentIntent).getSavedIntent().getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH);
        // The cut is registered as 30 s long so the ring has a duration to follow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cut), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Set before the tap so that the overlay's player, and the thread that creates it, are
        // caught.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player = created;
            preparing = Thread.currentThread();
        });
        n.contentIntent.send();
        // Two seconds let the overlay attach and start preparing.
        idle(2);
        return views().get(0);
    }

    private void service(Intent intent) {
        // Runs create, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(SuggestionsService.class, intent).create().startCommand(0, 1);
    }

    private void idle(int seconds) {
        // The main looper is paused in these tests. This moves its clock forward and runs what
        // falls due; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Up to 400 polls 50 ms apart, about 20 s, each also running the main looper, where work
        // from other threads posts its results. The final assert fails if the condition never
        // held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    private float sweep(View root) {
        Canvas canvas = new Canvas();
        root.findViewById(R.id.dialog_progressbar).draw(canvas);
        // Arc 0 is the ring's track and arc 1 the progress, in CircleProgressBar's draw order. The
        // legacy graphics mode records both arcs.
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnArc(1).sweepAngle;
    }

    private File appDir() {
        // The app's folder on external storage, named by app_name.
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
    }

    private List<View> views() {
        // The overlay is added to the WindowManager rather than to an activity, so its views are
        // read from there.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private String notified() {
        return notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
