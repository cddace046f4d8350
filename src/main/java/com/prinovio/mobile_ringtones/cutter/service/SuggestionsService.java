/*
 * Cuts a ringtone in the background from a song record found in the local database and broadcasts
 * the saved file's path. After the song is decoded, it is identified either by an audio
 * fingerprint lookup in RecThread or, when the KEY_REC_CHECK preference is false, by its own tags.
 * The Firebase music tree is then read under artist, album and title for stored cuts. If cuts
 * exist, a stored start time is used and 30 s are written; otherwise ManualOffineSelection picks a
 * cluster of data points from the decoded sound. Fields carry state across these asynchronous
 * steps: mFile and mSoundFile are set before any lookup, and outPath, ToneDuration and musicFile
 * feed the final broadcast.
 */
package com.prinovio.mobile_ringtones.cutter.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.acrcloud.utils.ACRCloudRecognizer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.prinovio.mobile_ringtones.App;
import com.prinovio.mobile_ringtones.R;
import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.Database.DBHelper;
import com.prinovio.mobile_ringtones.cutter.FirebaseUtil;
import com.prinovio.mobile_ringtones.cutter.entities.ToneChangeTracker;
import com.prinovio.mobile_ringtones.cutter.models.MusicFile;
import com.prinovio.mobile_ringtones.cutter.models.MusicType;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * onHandleIntent runs on the IntentService worker thread, but the Firebase callbacks that finish
 * the work arrive later on the main thread, and RecThread runs on a thread of its own.
 */
public class SuggestionsService extends IntentService {
    private static final String TAG = "SuggestionsService";

    /**
     * mHandler receives the failure runnable posted by SaveRingTone; it is created in
     * onHandleIntent, so it is bound to the worker thread's looper.
     */
    private Handler mHandler, mSaveHandler;
    /**
     * Decoded source sound, set by loadfile; ManualOffineSelection and SaveRingTone read it.
     */
    private CheapSoundFile mSoundFile;
    private File mFile;
    /**
     * Directory prefix for output files, rewritten on every makeRingtoneFilename call.
     */
    private String parentdir;
    private File outputFile;
    /**
     * Path of the file last chosen for writing; the wav fallback replaces it, and
     * PrepareNotificationBroadCast sends whatever it holds.
     */
    private String outPath;
    /**
     * Requested tone length in ms (end minus start), stored before the end is clamped to the
     * song's duration.
     */
    private int ToneDuration;
    private SharedPref mSharedPref;
    @Nullable
    private MusicFile musicFile;

    public SuggestionsService() {
        super(TAG);
    }

    @Nullable
    public final MusicFile getMusicFile() {
        return this.musicFile;
    }

    public final void setMusicFile(@Nullable MusicFile musicFile) {
        this.musicFile = musicFile;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.e(TAG, "started");


        mHandler = new Handler();
        mSaveHandler = new Handler();
        mSharedPref = new SharedPref(this);
        new ToneChangeTracker(this);
        DBHelper dbHelper = new DBHelper(this);
        // Seconds since the epoch: 2592000 = 30 × 86400, so the filter is given a time 30 days
        // back.
        long Time = (System.currentTimeMillis() / 1000) - 2592000;  //30 Days back
        musicFile = dbHelper.FilterMusicByDate(Time, Constants.RINGTONE_KEY);
        if (musicFile == null) {
            // When nothing matches the 30-day cutoff, the query is repeated with a fixed, earlier
            // timestamp.
            musicFile = dbHelper.FilterMusicByDate(322344281L, Constants.RINGTONE_KEY);
        }
        if (musicFile != null)
            musicFile.setType(MusicType.RINGTONE.toString());


        if (musicFile != null && musicFile.getMusicPath() != null) {
            mFile = new File(musicFile.getMusicPath());
            App.getInstance().CheckFireBaseRemoteConfigs(this);
            loadfile();
        } else
            Toast.makeText(this, "Error No file found", Toast.LENGTH_LONG).show();

    }


    /**
     * Decodes mFile on the calling thread. Only a successfully created sound file leads to cut
     * selection; any exception ends the run with a log entry, and nothing is saved.
     */
    public final void loadfile() {
        try {
            this.mSoundFile = CheapSoundFile.create(mFile.getAbsolutePath(), null);
            if (this.mSoundFile != null) {
                // ManualOffineSelection later reads mLenByZoomLevel[mZoomLevel] from this computed
                // data to find the sound's last pixel.
                this.mSoundFile.computeDoublesForAllZoomLevels();
                CheckRecRemoteConfigs();
                Log.e(TAG, "loadfile");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while loading sound file" + e);
        }
    }

    /**
     * Chooses how the song is named for the Firebase lookup: by fingerprinting on a new thread, or
     * directly from the record's tags.
     */
    private final void CheckRecRemoteConfigs() {
        // A preference that was never stored counts as true, so recognition is the default.
        if (mSharedPref.LoadBoolean(Constants.KEY_REC_CHECK, true)) {
            RecThread recThread = new RecThread();
            recThread.start();
        } else {
            // The record's own tags are cleaned of punctuation first; a null musicFile gives null
            // names.
            CheckFireBase(UpdateTextChars(this.musicFile != null ? this.musicFile.getArtist() : null), UpdateTextChars(this.musicFile != null ? this.musicFile.getAlbum() : null), UpdateTextChars(this.musicFile != null ? this.musicFile.getMusicTitle() : null));
        }
        Log.e(TAG, "CheckRecRemoteConfigs");
    }


    /**
     * Fallback cut when no stored cut is available. It is reached from Firebase callbacks, so
     * grouping and encoding both run on the main thread.
     */
    public final void ManualOffineSelection() {
        // FilterData fills dataPointsArrayList, which the grouping below walks.
        this.mSoundFile.FilterData();

        ArrayList<SelectionPoint> arrPoint = new ArrayList<>();
        if (mSoundFile != null) {
            int index = 0;
            int lastIndex = this.mSoundFile.dataPointsArrayList.size() - 1;
            // groupCount starts at -1 and rises by one for each close pair, so a group of n points
            // is recorded with n-2: three close points give 1, a lone point gives -1.
            int groupCount = -1;

            // Group data points whose start times lie within 2.5 s of each other
            while (true) {
                // With fewer than two data points the loop never runs, no group is recorded, and
                // the cut below starts from 0 and ends at 0.
                while (index < lastIndex) {
                    int nextIndex = index + 1;
                    if (this.mSoundFile.dataPointsArrayList.get(nextIndex).getStartsec() - this.mSoundFile.dataPointsArrayList.get(index).getStartsec() <= 2500.0) {
                        ++groupCount;
                        // The pair reaching the last point closes the group at once. For points 0,
                        // 1 and 2 all close, the group starts at point 0 and ends at point 1's
                        // time, so the final point is not counted in the end time.
                        if (this.mSoundFile.dataPointsArrayList.size() == index + 2) {
                            double groupStart = this.mSoundFile.dataPointsArrayList.get(index - groupCount).getStartsec();
                            double groupEnd = this.mSoundFile.dataPointsArrayList.get(index).getStartsec();
                            arrPoint.add(new SelectionPoint(nextIndex, groupCount, groupStart, groupEnd));
                            index = nextIndex;
                        } else {
                            index = nextIndex;
                        }
                    } else {
                        // The group's first point lies groupCount + 1 points back.
                        double groupStart = this.mSoundFile.dataPointsArrayList.get(index - groupCount - 1).getStartsec();
                        double groupEnd = this.mSoundFile.dataPointsArrayList.get(index).getStartsec();
                        arrPoint.add(new SelectionPoint(nextIndex, groupCount, groupStart, groupEnd));
                        index = nextIndex;
                        // Reset so the next point starts a new group.
                        groupCount = -1;
                    }
                }

                // Take the largest group and stretch it to at least 30 s if the sound allows it
                int count = arrPoint.size();
                double startMs = 0.0;
                double endMs = 0.0;
                int maxGroupSize = 0;
                // Strictly greater than the starting 0, so groups recorded with 0 or -1 (two
                // points or one) are never taken, ties keep the first group, and with no
                // qualifying group the cut stays 0 to 0.
                for (int i = 0; i < count; ++i) {
                    int yPosition = arrPoint.get(i).getYposition();
                    if (yPosition > maxGroupSize) {
                        startMs = arrPoint.get(i).getStartsec();
                        endMs = arrPoint.get(i).getEndsec();
                        maxGroupSize = yPosition;
                    }
                }

                double extendedEnd;
                if (endMs - startMs < 30000) {
                    // The end is pushed so the span becomes 30000 ms: for example, a group from
                    // 40000 to 52000 spans 12000 and gives an extended end of 52000 + 18000 =
                    // 70000.
                    extendedEnd = endMs + (30000 - (endMs - startMs));
                    // The extension is kept only if it ends before the time of the sound's last
                    // pixel at the current zoom level; otherwise the shorter span stays.
                    if (extendedEnd < this.mSoundFile.pixelsToMillisecs(this.mSoundFile.mLenByZoomLevel[this.mSoundFile.mZoomLevel] - 1)) {
                        endMs = extendedEnd;
                    }
                }

                int startTime = (int) startMs;
                // Starts under one second are moved to 1000 ms, so a 0-to-0 selection becomes 1000
                // to 0.
                if (startTime / 1000.0D < 1.0D) {
                    startTime = 1000;
                }

                int endTime = (int) endMs;
                this.SaveRingTone(startTime, endTime);
                // The outer loop always ends after one pass.
                break;
            }
        }

    }

    /**
     * Times are in ms. It tries mp3 first, then falls back to wav, re-decodes the output as a
     * check, and broadcasts only if every step succeeds; every failure returns quietly.
     */
    public final void SaveRingTone(int startTime, int endTime) {
        // Measured before clamping: a 60000–90000 request on an 80000 ms song still reports 30000.
        ToneDuration = endTime - startTime;

        if (musicFile.getDuration() < endTime) {
            endTime = musicFile.getDuration();
        }

        // Milliseconds are scaled to seconds before conversion, so 60000 ms becomes 60.0 s worth
        // of frames.
        final int startFrame = this.mSoundFile.secondsToFrames(startTime * 0.001D);
        final int numFrames = this.mSoundFile.secondsToFrames(endTime * 0.001D) - startFrame;
        // Five seconds' worth of frames is passed to the writers as the fade length.
        int fadeFrames = this.mSoundFile.secondsToFrames(5.0D);
        this.outPath = this.makeRingtoneFilename(musicFile != null ? musicFile.getMusicTitle() : null, ".mp3");

        Runnable saveFailedMessage;
        // With no free mp3 name, the wav fallback is not tried and nothing is broadcast.
        if (this.outPath == null) {
            Log.e("Erorr", "No Unique FileName");
        } else {
            this.outputFile = new File(this.outPath);


            boolean encodingError = false;

            try {
                this.mSoundFile.WriteFile(this.outputFile, startFrame, numFrames, false, false, fadeFrames);
            } catch (Exception e) {
                // The partial file is removed, so no broken file is left under that name.
                if (this.outputFile.exists()) {
                    this.outputFile.delete();
                }
                String errorMsg = "error";
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                Log.e(errorMsg, "Error: Failed to create " + this.outPath);
                Log.e(errorMsg, sw.toString());
                encodingError = true;
            }

            if (encodingError) {
                // The wav name is chosen separately, from the same title letters and digits but
                // with the .wav extension.
                this.outPath = this.makeRingtoneFilename(musicFile != null ? musicFile.getMusicTitle() : null, ".wav");
                if (this.outPath == null) {
                    saveFailedMessage = new Runnable() {
                        @Override
                        public void run() {

                            Log.e("error", "no_unique_filename");
                        }
                    };
                    this.mHandler.post(saveFailedMessage);
                    return;
                }

                this.outputFile = new File(this.outPath);
                try {
                    this.mSoundFile.writewavfile(this.outputFile, startFrame, numFrames, false, false, fadeFrames);
                } catch (Exception e) {

                    if (this.outputFile.exists()) {
                        this.outputFile.delete();
                    }

                    // Matching on the message text tells a full storage apart from other write
                    // failures.
                    if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("No space left on device")) {
                        Log.e("Error", "no_space_error");
                    } else {
                        Log.e("Error", "write_error");
                    }

                    return;
                }
            }

            try {
                // Re-opening the written file as a sound file checks that it decodes; if it fails,
                // the broadcast is skipped.
                CheapSoundFile.create(this.outPath, null);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            PrepareNotificationBroadCast();
        }

    }

    /**
     * Sends the result to receivers registered for the "Notification_intent" action: the new file,
     * the source path and title, the requested duration and the ringtone type.
     */
    private final void PrepareNotificationBroadCast() {
        Log.e(TAG, "PrepareNotificationBroadCast");
        Intent intent = new Intent();
        intent.setAction("Notification_intent");
        intent.putExtra(Constants.KEY_SAVED_RINGTONE_PATH, outPath);
        intent.putExtra("path", musicFile != null ? musicFile.getMusicPath() : null);
        intent.putExtra("title", musicFile != null ? musicFile.getMusicTitle() : null);
        intent.putExtra(Constants.KEY_TONE_DURATION, ToneDuration);
        intent.putExtra("type", MusicType.RINGTONE.toString());
        sendBroadcast(intent);
    }

    /**
     * Builds the output path in a RingTone folder, named after the app, on external storage. Only
     * letters and digits of the title are kept, so "My Song!" becomes "MySong" and gives
     * …/RingTone/MySong.mp3.
     */
    private final String makeRingtoneFilename(CharSequence title, String extension) {

        String subdir;
        File pathFile;

        String path = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/RingTone/";
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        parentdir = path;
        pathFile = new File(parentdir);

        // The folder is created on first use; the result of mkdirs is not relied on.
        pathFile.mkdirs();

        if (!pathFile.isDirectory()) {
            parentdir = path;
        }

        subdir = "";
        int lenTitle = title.length();
        for (int title_count = 0; title_count < lenTitle; ++title_count) {
            if (Character.isLetterOrDigit(title.charAt(title_count))) {
                subdir = subdir + title.charAt(title_count);
            }
        }

        String fileName = parentdir + subdir + extension;
        File existingFile = new File(fileName);
        // Deleting the plain name first means an earlier ringtone of the same title is replaced,
        // so the loop below normally stops at the first candidate.
        if (existingFile.exists()) {
            existingFile.delete();
        }

        // Use the first candidate name that cannot be opened, i.e. does not exist yet
        fileName = null;
        // Tries the plain name, then name1 through name99; if all 100 exist, null is returned.
        for (int i = 0; i <= 99; ++i) {
            if (i > 0) {
                fileName = parentdir + subdir + i + extension;
            } else {
                fileName = parentdir + subdir + extension;
            }

            try {
                // Opening read-only throws when the file is missing, and the break keeps that
                // name.
                RandomAccessFile f = new RandomAccessFile(new File(fileName), "r");
                f.close();
            } catch (Exception e) {
                break;
            }

            // Cleared after each existing candidate so that exhausting the loop returns null.
            fileName = null;
        }

        return fileName;
    }

    /**
     * The keys under "cuts" are compared with the song's duration. An exact match is used at once;
     * otherwise the nearest key is used.
     */
    private final void DurationSelection(ArrayList<Long> ary, String ARTIST, String ALBUM, String MusicTitle) {
        long closestCut = ary.get(0).longValue();
        long closestDiff = musicFile.getDuration().intValue() - ary.get(0).longValue();
        // Differences below -1 are negated so that they compare as distances.
        if (closestDiff < -1L) {
            closestDiff *= -1L;
        }

        int size = ary.size();
        for (int i = 0; i < size; ++i) {
            Long cut = ary.get(i);
            long duration = musicFile.getDuration().intValue();
            if (cut != null && cut == duration) {
                SetCutStartTime(ary.get(i), ARTIST, ALBUM, MusicTitle);
                return;
            }

            long diff = musicFile.getDuration().intValue() - ary.get(i).longValue();
            if (diff < -1L) {
                diff *= -1L;
            }

            // Strictly smaller, so ties keep the earlier key: with a duration of 200000 and keys
            // 180000 and 215000, the distances are 20000 and 15000, and 215000 is chosen.
            if (diff < closestDiff) {
                closestDiff = diff;
                closestCut = ary.get(i).longValue();
            }
        }

        SetCutStartTime(closestCut, ARTIST, ALBUM, MusicTitle);
    }

    /**
     * Reads cuts/<key> ordered by value and takes the first child, whose key is the start time in
     * ms. With no children, or on a cancelled read, nothing is saved.
     */
    public final void SetCutStartTime(@Nullable Long ToneStartTime, @Nullable String ARTIST, @Nullable String ALBUM, @Nullable final String MusicTitle) {
        FirebaseUtil.GetMusicDataRef().child(ARTIST).child(ALBUM).child(MusicTitle).child("cuts").child(String.valueOf(ToneStartTime)).orderByValue().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                if (iterator.hasNext()) {
                    DataSnapshot child = iterator.next();
                    long Time = Long.parseLong(child.getKey());
                    // The tone is always 30 s long. For example, a key of 60000 saves 60000 to
                    // 90000 ms. It is written on a thread of its own, not in this main-thread
                    // callback.
                    new Thread(() -> SaveRingTone((int) Time, (int) (Time + 30000.0))).start();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Removes runs of punctuation, among them the . # $ [ ] / characters that Firebase keys cannot
     * hold, so "Rock/Pop (Live)" becomes "RockPop Live". Null input is returned as null.
     */
    @Nullable
    public final String UpdateTextChars(@Nullable String text) {
        if (text != null) {
            String cleaned = text.replaceAll("[-\\[\\]^/,'*:.!><~@#$%+=?|\"\\\\()]+", "");
            if (cleaned != null) {
                return cleaned;
            }
        }

        return text;
    }

    public final void CheckFireBase(@Nullable String ARTIST, @Nullable String ALBUM, @Nullable final String MusicTitle) {
        // A single read of the cuts node; the names are cleaned again, which leaves already
        // cleaned names unchanged.
        FirebaseUtil.GetMusicDataRef().child(UpdateTextChars(ARTIST)).child(UpdateTextChars(ALBUM)).child(UpdateTextChars(MusicTitle)).child("cuts").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<Long> ary = new ArrayList<Long>();
                if (dataSnapshot.exists()) {
                    Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                    while (iterator.hasNext()) {
                        DataSnapshot child = iterator.next();
                        // Each child key is parsed as a number and collected for
                        // DurationSelection.
                        ary.add(Long.parseLong(child.getKey()));
                    }
                    DurationSelection(ary, UpdateTextChars(ARTIST), UpdateTextChars(ALBUM), UpdateTextChars(MusicTitle));
                } else {
                    // With no stored cuts, the cut comes from the local sound analysis.
                    ManualOffineSelection();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The manual fallback runs only when the error carries a message.
                if (databaseError.getMessage() != null) {
                    ManualOffineSelection();
                }
            }
        });
    }

    /**
     * Fingerprints the first part of mFile off the main thread. Each failure path, including a
     * null or unreadable result, falls back to CheckFireBase with the record's own tags.
     */
    public final class RecThread extends Thread {

        @Override
        public void run() {
            Log.e(TAG, "RecThread");
            HashMap config = App.getInstance().GetAcrcloudConfigurations(SuggestionsService.this);


            ACRCloudRecognizer re = new ACRCloudRecognizer(config);
            //recognize by file path
            String result = re.recognizeByFile(mFile.getAbsolutePath(), 80);

            try {
                // A null result throws here and is caught by the outer catch, which also uses the
                // local tags.
                if (result.toString().contains("No result")) {
                    CheckFireBase(getMusicFile() != null ? getMusicFile().getArtist() : null, getMusicFile() != null ? getMusicFile().getAlbum() : null, getMusicFile() != null ? getMusicFile().getMusicTitle() : null);
                    return;
                }
                Log.e("RECTHREAD ", result != null ? result.toString() : null);

                ObjectMapper mapper = new ObjectMapper();

                try {
                    JsonNode metadata = mapper.readTree(result).path("metadata");
                    JsonNode music = null;
                    if (metadata != null) {
                        music = metadata.path("music");
                    }

                    Iterator<JsonNode> musicIterator = null;
                    if (music != null) {
                        musicIterator = music.elements();
                    }

                    JsonNode firstMusic = null;
                    if (musicIterator != null) {
                        // Takes the first music match; an empty array makes next() throw, which
                        // the outer catch turns into the local-tag lookup.
                        firstMusic = musicIterator.next();
                    }

                    JsonNode title = null;
                    if (firstMusic != null) {
                        title = firstMusic.path("title");
                    }

                    JsonNode album = firstMusic != null ? firstMusic.path("album") : null;
                    JsonNode albumName = null;
                    if (album != null) {
                        albumName = album.path("name");
                    }

                    JsonNode artists = firstMusic != null ? firstMusic.path("artists") : null;
                    Iterator<JsonNode> artistIterator = null;
                    if (artists != null) {
                        artistIterator = artists.elements();
                    }

                    // textValue gives null when the field is missing or is not text.
                    String titleText = UpdateTextChars(title != null ? title.textValue() : null);
                    String albumText = UpdateTextChars(albumName != null ? albumName.textValue() : null);
                    JsonNode firstArtist = artistIterator != null ? artistIterator.next() : null;
                    // toString gives the JSON text, quotes included, so "\"Band\"" becomes Band
                    // only after UpdateTextChars strips the double quotes.
                    String artistName = firstArtist != null ? firstArtist.path("name").toString() : null;
                    String artistText = UpdateTextChars(artistName);
                    CheckFireBase(artistText, albumText, titleText);
                } catch (IOException e) {
                    e.printStackTrace();
                    // JSON that cannot be parsed falls back to the record's tags.
                    CheckFireBase(getMusicFile() != null ? getMusicFile().getArtist() : null, getMusicFile() != null ? getMusicFile().getAlbum() : null, getMusicFile() != null ? getMusicFile().getMusicTitle() : null);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                CheckFireBase(getMusicFile() != null ? getMusicFile().getArtist() : null, getMusicFile() != null ? getMusicFile().getAlbum() : null, getMusicFile() != null ? getMusicFile().getMusicTitle() : null);
            }
        }
    }

}
