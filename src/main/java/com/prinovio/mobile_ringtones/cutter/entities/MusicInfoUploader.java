/*
 * Records in the Firebase Realtime Database which part of a song the user cut, keyed by artist,
 * album and title. The constructor stores the song details and calls CheckRecRemoteConfigs, which
 * either starts RecThread to identify the audio with the ACRCloud recognizer or reads the file's
 * tags from the MediaStore. Both paths write metadata and add one to a counter at cuts/<song
 * duration>/<start point> under that title. While offline, the MediaStore path saves the song
 * details to shared preferences and schedules MusicInfoJob, which later builds a new uploader from
 * them. Asynchronous database callbacks read the fields again when they fire.
 */
package com.prinovio.mobile_ringtones.cutter.entities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;

import com.acrcloud.utils.ACRCloudRecognizer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.prinovio.mobile_ringtones.App;
import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.FirebaseUtil;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public class MusicInfoUploader {


    /**
     * Year column of the MediaStore row; that path writes it as a numeric release_date.
     */
    private int MusicYear;

    private int SIZE;

    /**
     * MediaStore duration in milliseconds, written as default_duration and, for a retry, saved
     * under the duration key that MusicInfoJob reads back as the song duration.
     */
    private int Duration;

    /**
     * Composer from the MediaStore row, kept as is since it is never a path segment.
     */
    @Nullable private String MusicComposer;
    /**
     * Title, artist and album are set from the MediaStore row after UpdateTextChars; on that path
     * they form the artist/album/title database path, and SaveDataForRetry stores them.
     */
    @Nullable private String MusicTitle;

    @Nullable private String ARTIST;

    @Nullable private String ALBUM;

    /**
     * Built from the context in the constructor; reads the KEY_REC_CHECK switch, clears FailRetry
     * and stores the retry data.
     */
    private SharedPref sharedPref;

    private String TAG;


    public final int getMusicYear() {
        return this.MusicYear;
    }

    public final void setMusicYear(int musicYear) {
        this.MusicYear = musicYear;
    }

    public final int getSIZE() {
        return this.SIZE;
    }

    public final void setSIZE(int size) {
        this.SIZE = size;
    }

    public final int getDuration() {
        return this.Duration;
    }

    public final void setDuration(int duration) {
        this.Duration = duration;
    }

    @Nullable
    public final String getMusicComposer() {
        return this.MusicComposer;
    }

    public final void setMusicComposer(@Nullable String musicComposer) {
        this.MusicComposer = musicComposer;
    }

    @Nullable
    public final String getMusicTitle() {
        return this.MusicTitle;
    }

    public final void setMusicTitle(@Nullable String musicTitle) {
        this.MusicTitle = musicTitle;
    }

    @Nullable
    public final String getARTIST() {
        return this.ARTIST;
    }

    public final void setARTIST(@Nullable String artist) {
        this.ARTIST = artist;
    }

    @Nullable
    public final String getALBUM() {
        return this.ALBUM;
    }

    public final void setALBUM(@Nullable String album) {
        this.ALBUM = album;
    }

    public final SharedPref getSharedPref() {
            return this.sharedPref;
      }

    public final void setSharedPref(SharedPref sharedPref) {
            this.sharedPref = sharedPref;
        }

    public final String getTAG() {
        return this.TAG;
    }

    public final void setTAG(String tag) {
        this.TAG = tag;
    }

    /**
     * Picks the metadata source from the KEY_REC_CHECK preference, which counts as true when
     * unset. True runs recognition on a new thread, so the constructor returns at once; false
     * queries the MediaStore on the caller's thread with the path and title given to the
     * constructor.
     */
    private final void CheckRecRemoteConfigs() {

        boolean KEY_REC_CHECK = sharedPref.LoadBoolean(Constants.KEY_REC_CHECK,true);

        if (KEY_REC_CHECK) {
            MusicInfoUploader.RecThread rec = new MusicInfoUploader.RecThread();
            rec.start();
        } else {
           getDataFromMediaStoreDB(this.mFilePath,this.mTitle);
        }

    }

    /**
     * Inner, not static, so it reads the outer uploader's path, title, song duration and start
     * point through its getters; it writes one record per matched track and artist.
     */
    public final class RecThread extends Thread {
        @Override
        public void run() {

                // Needs the context set by the constructor before start(); the configuration comes
                // from the application class.
                ACRCloudRecognizer rec = new ACRCloudRecognizer(App.GetAcrcloudConfigurations(context));


                // Blocking recognition of the audio file at the cut path, which is why it runs on
                // this thread rather than the caller's.
                String response = rec.recognizeByFile(getMFilePath(), 80);

                try{

                    // A "No result" or "Http Error" response falls back to the MediaStore lookup.
                    // So does any exception here, such as a null response hitting contains(),
                    // which then ends the work. The JSON parsing below runs after the other
                    // fallbacks too.
                    if(response.contains("No result")){

                        getDataFromMediaStoreDB(getMFilePath(),getMTitle());

                    }else if(response.contains("Http Error")){

                        getDataFromMediaStoreDB(getMFilePath(),getMTitle());

                    }
                }
                catch(Exception e){
                    e.printStackTrace();

                    getDataFromMediaStoreDB(getMFilePath(),getMTitle());
                    return;
                }

                ObjectMapper objectMapper = new ObjectMapper(); // parses the recognition response


                try {
                    // readTree throws IOException on text that is not JSON, caught below, so
                    // nothing is written. path() never returns null: a missing key gives a missing
                    // node, so a response without metadata.music yields an empty iterator and no
                    // writes.
                    JsonNode node = objectMapper.readTree(response);
                    JsonNode metadata = node.path("metadata");
                    JsonNode music = metadata.path("music");

                    Iterator<JsonNode> musicIterator = music.elements();



                    // Each element is one candidate match, and every match with a title and album
                    // is written, not only the first.
                    while (musicIterator.hasNext()) {

                        JsonNode jsonNode = musicIterator.next();

                        JsonNode title = jsonNode.path("title");

                        JsonNode label = jsonNode.path("label");

                        // intValue() gives 0 when these keys are absent, so a missing duration,
                        // offset or score is stored as 0.
                        JsonNode duration = jsonNode.path("duration_ms");
                        JsonNode releaseDate = jsonNode.path("release_date");




                        // textValue() is null for an absent or non-text node, and setValue(null)
                        // on a database reference deletes that child, so a missing id clears any
                        // earlier value.
                        JsonNode idIsrc = jsonNode.path("external_ids").path("isrc");
                        JsonNode idUPc = jsonNode.path("external_ids").path("upc");

                        JsonNode idAcrId = jsonNode.path("acrid");
                        JsonNode playOffsetMs = jsonNode.path("play_offset_ms");
                        JsonNode score = jsonNode.path("score");

                        JsonNode album = jsonNode.path("album").path("name");


                        ArrayList<String> artistNames = new ArrayList<String>();

                        Iterator<JsonNode> artists = jsonNode.path("artists").elements();


                        // Cleaned so they can be path segments; for example a title of Don't Stop!
                        // becomes Dont Stop. A null text stays null.
                        String Title = UpdateTextChars(title.textValue());
                        String Album =  UpdateTextChars(album.textValue());
                        // A match without either has no path to be stored under.
                        if (Title == null || Album == null) continue;


                        // The whole record and the cut counter are written once per artist, so a
                        // track with two artists appears under both artist keys and counts the cut
                        // once under each.
                        while (artists.hasNext()) {
                            JsonNode artist = artists.next();
                            artistNames.add(artist.path("name").toString());
                            // toString() returns the JSON form of a text node including its double
                            // quotes, so a name Quartet arrives quoted, and UpdateTextChars
                            // removes the quotes, leaving Quartet.
                            String Artist =  UpdateTextChars(artist.path("name").toString());
                            // Each external_metadata provider present adds its album and track
                            // names and ids; a provider that is absent writes nothing, leaving any
                            // earlier values in place.
                            if (jsonNode.path("external_metadata").has("deezer")) {
                                JsonNode deezerAlbumName = jsonNode.path("external_metadata").path("deezer").path("album").path("name");
                                JsonNode deezerAlbumId = jsonNode.path("external_metadata").path("deezer").path("album").path("id");
                                JsonNode deezerTrackName = jsonNode.path("external_metadata").path("deezer").path("track").path("name");
                                JsonNode deezerTrackId = jsonNode.path("external_metadata").path("deezer").path("track").path("id");
                                FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("deezer_id").setValue(deezerAlbumId.textValue());
                                FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("deezer_album").setValue(deezerAlbumName.textValue());
                                FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("deezer_track").setValue(deezerTrackName.textValue());
                                FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("deezer_track_id").setValue(deezerTrackId.textValue());
                            }

                            if (jsonNode.path("external_metadata").has("spotify")) {
                                JsonNode spotifyAlbumName = jsonNode.path("external_metadata").path("spotify").path("album").path("name");
                                JsonNode spotifyAlbumId = jsonNode.path("external_metadata").path("spotify").path("album").path("id");

                                JsonNode spotifyTrackName = jsonNode.path("external_metadata").path("spotify").path("track").path("name");
                                JsonNode spotifyTrackId = jsonNode.path("external_metadata").path("spotify").path("track").path("id");

                                FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("spotify_track_id").setValue(spotifyTrackId.textValue());
                                FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("spotify_track_name").setValue(spotifyTrackName.textValue());
                                FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("spotify_id").setValue(spotifyAlbumId.textValue());
                                FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("spotify_album").setValue(spotifyAlbumName.textValue());
                            }

                            if (jsonNode.path("external_metadata").has("youtube")) {
                                JsonNode youtubeVid = jsonNode.path("external_metadata").path("youtube").path("vid");
                                FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("youtube_id").setValue(youtubeVid.textValue());
                            }

                            FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("label").setValue(label.textValue());


                            FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("default_duration").setValue(Integer.valueOf(duration.intValue()));


                            FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("release_date").setValue(releaseDate.textValue());


                            FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("id_isrc").setValue(idIsrc.textValue());
                            FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("id_upc").setValue(idUPc.textValue());
                            FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("id_acrid").setValue(idAcrId.textValue());


                            FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("play_offset").setValue(Integer.valueOf(playOffsetMs.intValue()));
                            FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("score").setValue(Integer.valueOf(score.intValue()));
                            FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("album").setValue(Album);
                            // Counts this cut under cuts/<mSongDuration>/<start point>: one read
                            // of the current value, then a write of that value plus one, or 1 when
                            // none exists; for example a stored 4 becomes 5.
                            FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("cuts").child(String.valueOf(getMSongDuration())).child(String.valueOf(getStartpoint())).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        // The database returns whole numbers as Long, hence the
                                        // cast.
                                        long cuts = (Long) snapshot.getValue();
                                        // Both branches clear the FailRetry preference when the
                                        // counter read succeeds.
                                        sharedPref.RemoveValue("FailRetry");
                                        FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("cuts").child(String.valueOf(getMSongDuration())).child(String.valueOf(getStartpoint())).setValue(cuts+1);
                                    } else {
                                        sharedPref.RemoveValue("FailRetry");
                                        FirebaseUtil.GetMusicDataRef().child(Artist).child(Album).child(Title).child("cuts").child(String.valueOf(getMSongDuration())).child(String.valueOf(getStartpoint())).setValue(Integer.valueOf(1));
                                    }
                                }


                                // A cancelled read, such as one refused by database rules, leaves
                                // the counter unchanged and FailRetry in place.
                                @Override
                                public void onCancelled(DatabaseError error) {

                                }

                            });


                        }


                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }


         }

    }



    /**
     * Finds the audio rows whose file path and title both equal the arguments, so a title that
     * differs from the stored tag finds nothing. Each row found overwrites the fields, writes
     * release_date and default_duration, counts the cut and starts a connection watcher. No row
     * only logs; the cursor is closed in finally even when a step throws.
     */
    public final void getDataFromMediaStoreDB(String FilePath , String MSongTitle) {
        Cursor cursor = null;
        // audio files on external storage
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Column order fixes the indexes read below: 1 title, 3 _size, 4 artist, 5 album, 6
        // duration, 7 composer, 8 year.
        String[] projection = new String[]{"_data", "title", "mime_type", "_size", "artist", "album", "duration", "composer", "year"};





            try {
                // Values are bound to the ? placeholders, so quotes in a path or title do not
                // change the query.
                String selection = "_data = ? AND title = ? ";
                String[] selectionArgs = new String[]{FilePath, MSongTitle};
                ContentResolver resolver = this.context.getContentResolver();
                cursor = resolver.query(uri, projection, selection, selectionArgs, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        while(cursor.moveToNext()) {



                            this.Duration = cursor.getInt(6);
                            this.SIZE = cursor.getInt(3);
                            // Title, artist and album go through UpdateTextChars because they
                            // become path segments below.
                            this.MusicTitle = UpdateTextChars(cursor.getString(1));
                            this.ARTIST = UpdateTextChars( cursor.getString(4));
                            this.ALBUM =  UpdateTextChars( cursor.getString(5));
                            this.MusicYear = cursor.getInt(8);
                            this.MusicComposer = cursor.getString(7);



                            // Release date here is the numeric year, while the recognition path
                            // writes release_date as text.
                            FirebaseUtil.GetMusicDataRef().child(this.ARTIST).child(this.ALBUM).child(this.MusicTitle).child("release_date").setValue(Integer.valueOf(this.MusicYear));
                            FirebaseUtil.GetMusicDataRef().child(this.ARTIST).child(this.ALBUM).child(this.MusicTitle).child("default_duration").setValue(Integer.valueOf(this.Duration));
                            FirebaseUtil.GetMusicDataRef().child(this.ARTIST).child(this.ALBUM).child(this.MusicTitle).child("cuts").child(String.valueOf(getMSongDuration())).child(String.valueOf(getStartpoint())).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    // The callback reads artist, album and title through the
                                    // getters at the moment it fires, not as they were when it was
                                    // registered.
                                    if (snapshot.exists()) {
                                        long cuts = (Long) snapshot.getValue();
                                        FirebaseUtil.GetMusicDataRef().child(getARTIST()).child(getALBUM()).child(getMusicTitle()).child("cuts").child(String.valueOf(getMSongDuration())).child(String.valueOf(getStartpoint())).setValue(cuts+1);

                                    } else {
                                        FirebaseUtil.GetMusicDataRef().child(getARTIST()).child(getALBUM()).child(getMusicTitle()).child("cuts").child(String.valueOf(getMSongDuration())).child(String.valueOf(getStartpoint())).setValue(Integer.valueOf(1));
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError error) {

                                }
                            });
                            // .info/connected reports the client's connection state, and this
                            // listener fires on every change until the client is connected.
                            // Connected clears FailRetry and removes the listener; disconnected
                            // saves the data and schedules the retry job.
                            DatabaseReference  connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
                            connectedRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    boolean connected = snapshot.getValue(boolean.class);
                                    if (connected) {
                                        getSharedPref().RemoveValue("FailRetry");
                                        connectedRef.removeEventListener(this);
                                    } else {
                                        // Each disconnected event saves the values again and
                                        // reschedules; setUpdateCurrent in
                                        // MusicInfoJob.scheduleTask keeps one pending job rather
                                        // than a queue.
                                        SaveDataForRetry();
                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError error) {

                                }
                            });

                        }
                    } else {
                        // No matching row: nothing is written and no retry is scheduled.
                        Log.d("MusicInfoUploader", "getDataFromMediaStoreDB size : 0");
                    }
                }
            } finally {

                if (cursor != null) {
                    cursor.close();
                }

            }

    }


    /**
     * Stores the song details under the keys MusicInfoJob reads, then schedules it; the stored
     * start point is the truncated int, so a cut started at 12.7 is retried as 12.0. Both cut
     * points go through formatDecimal and back through parseDouble, so an end point of 45.678 is
     * saved as 45.68.
     */
    public final void SaveDataForRetry() {

        sharedPref.SaveInt(Constants.FIREBASE_MUISC_DURATION_NODE,this.Duration);
        sharedPref.SaveString(Constants.FIREBASE_MUISC_PATH_NODE,this.mFilePath);
        sharedPref.SaveString(Constants.FIREBASE_MUISC_ALBUM_NODE,this.ALBUM);
        sharedPref.SaveString(Constants.FIREBASE_MUISC_ARTIST_NODE,this.ARTIST);
        sharedPref.SaveString(Constants.FIREBASE_MUISC_TITLE_NODE,this.MusicTitle);
        sharedPref.SaveString(Constants.FIREBASE_MUISC_START_POINT_NODE, String.valueOf(Double.parseDouble(formatDecimal(this.startpoint))));
        sharedPref.SaveString(Constants.FIREBASE_MUISC_END_POINT_NODE, String.valueOf(Double.parseDouble(formatDecimal(this.endpoint))));




        MusicInfoJob.scheduleTask();

    }

    // formats a value with two decimal places, rounding the fraction
    protected final String formatDecimal(double value) {
        // Takes the integer part and the hundredths rounded half up: 3.456 gives whole 3 and
        // fraction 45.6 plus 0.5 truncated to 46, so 3.46. A fraction that rounds to 100, as for
        // 2.996, carries into the whole part: 3 and 0, so 3.00.
        int whole = (int)value;
        int fraction = (int)((value - whole) * 100.0 + 0.5D);
        if (fraction >= 100) {
            whole++;
            fraction -= 100;
            if (fraction < 10) {
                fraction *= 10;
            }
        }

        // One-digit hundredths get a leading zero, so 5.07 prints as 5.07 rather than 5.7.
        return fraction < 10 ? whole + ".0" + fraction : whole + "." + fraction;
    }

    /**
     * Whole-number cut start, truncated toward zero in the constructor; with the song duration it
     * names the counter, so starts of 12.2 and 12.9 share the counter under 12.
     */
    private int startpoint;


    public final int getStartpoint() {
        return this.startpoint;
    }

    public final void setStartpoint(int startpoint) {
        this.startpoint = startpoint;
    }


    // strips characters that are not allowed in database keys
    @Nullable
    public final String UpdateTextChars(@Nullable String text) {
        if (text != null) {
            // Also drops other punctuation, such as hyphens, commas, quotes and parentheses, while
            // letters, digits and spaces stay: Hey-Ya (Live) becomes HeyYa Live. The pattern is
            // compiled on every call.
            Pattern pattern = Pattern.compile("[-\\[\\]^/,'*:.!><~@#$%+=?|\"\\\\()]+");
            return pattern.matcher(text).replaceAll("");
        }

        // Null comes back as null, which the recognition path uses to skip a match.
        return text;
    }



    /**
     * Song type from the constructor; kept only in this field.
     */
    @Nullable
    private String Songtype;
    /**
     * Cut end as given; only SaveDataForRetry reads it, through formatDecimal.
     */
    @Nullable
    private Double endpoint;
    /**
     * Song duration from the constructor; its string form is the first key under cuts, and a null
     * value becomes the key null through String.valueOf.
     */
    @Nullable
    private Integer mSongDuration;
    /**
     * Path of the cut file: the file the recognizer reads, the MediaStore _data match and the
     * saved retry path.
     */
    @Nullable
    private String mFilePath;
    /**
     * Title as given to the constructor, matched against the MediaStore title column.
     */
    @Nullable
    private String mTitle;
    /**
     * Used for the content resolver and the recognizer configuration, and to build SharedPref in
     * the constructor.
     */
    @Nullable
    private Context context;


    public final void setContext(@Nullable Context context) {
        this.context = context;
    }


    @Nullable
    public final String getMTitle() {
        return this.mTitle;
    }

    public final void setMTitle(@Nullable String mTitle) {
        this.mTitle = mTitle;
    }

    @Nullable
    public final String getMFilePath() {
        return this.mFilePath;
    }

    public final void setMFilePath(@Nullable String mFilePath) {
        this.mFilePath = mFilePath;
    }

    @Nullable
    public final Integer getMSongDuration() {
        return this.mSongDuration;
    }

    public final void setMSongDuration(@Nullable Integer mSongDuration) {
        this.mSongDuration = mSongDuration;
    }

    @Nullable
    public final Double getEndpoint() {
        return this.endpoint;
    }

    public final void setEndpoint(@Nullable Double endpoint) {
        this.endpoint = endpoint;
    }

    @Nullable
    public final String getSongtype() {
        return this.Songtype;
    }

    public final void setSongtype(@Nullable String songtype) {
        this.Songtype = songtype;
    }





    /**
     * All work starts here: the fields are assigned first because CheckRecRemoteConfigs, called
     * last, reads them directly or from the thread it starts. The start point is a primitive
     * double, so a Double argument is unboxed at the call.
     */
    public MusicInfoUploader(@Nullable Context context, @Nullable String mSongTitle, @Nullable String mSongPath, @Nullable Integer mSongDuration, final @Nullable double mSongStartPoint, @Nullable Double mSongEndPoint, @Nullable String mSongType) {




        this.context = context;
        this.mTitle = mSongTitle;
        this.mFilePath = mSongPath;
        this.mSongDuration = mSongDuration;
        this.endpoint = mSongEndPoint;
        this.Songtype = mSongType;
        this.TAG = "MusicInfoUploader";


        this.startpoint = (int) mSongStartPoint;
        // Must follow the context assignment and precede CheckRecRemoteConfigs, which reads the
        // KEY_REC_CHECK preference through it.
        this.sharedPref = new SharedPref(this.context);

        this.CheckRecRemoteConfigs();



        }
    }
