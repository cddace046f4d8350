/*
 * In-memory SQLite content provider registered under the media authority. install makes a fresh
 * instance whose onCreate builds the audio table, and query, update and delete all filter through
 * where, so every call is scoped to the Uri's volume and, for an item Uri, to its row. addSong and
 * setDefault also register data sources with ShadowMediaPlayer, so a MediaPlayer opened on the
 * song's file, its content Uri or the default tone Uri reports a duration instead of failing.
 */
package com.prinovio.mobile_ringtones;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands for the phone's media store in tests and in the start (host data, not app code).
 * Robolectric's own provider for "media" refuses rows holding _data, which apps targeting 28
 * with storage permission write, as this one does. Uris: content://media/VOLUME/audio/media[/ID].
 */
public class TestMediaStore extends ContentProvider {

    private SQLiteDatabase db;

    public static void install() {
        // Each call registers a new provider for the authority with its own empty database, so
        // each test starts with no rows.
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds a song row on external storage and makes its file and Uri playable. */
    public static Uri addSong(Context context, File file, String title, String artist, String album, int durationMs) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", title);
        // Only a .wav name gives audio/wav; any other name, such as .mp3, is stored as audio/mpeg.
        values.put("mime_type", file.getName().endsWith(".wav") ? "audio/wav" : "audio/mpeg");
        // file.length() is read at this point and is 0 if the file does not exist yet, which is
        // why Launch writes the file first.
        values.put("_size", file.length());
        values.put("artist", artist);
        values.put("album", album);
        values.put("duration", durationMs);
        values.put("year", 2020);
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("is_music", 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Both the path and the returned content Uri are registered, so a player opened on either
        // one gets the duration.
        playable(DataSource.toDataSource(file.getAbsolutePath()), durationMs);
        playable(DataSource.toDataSource(context, uri), durationMs);
        return uri;
    }

    /** Makes the song the phone's default tone of that RingtoneManager type. */
    public static void setDefault(Context context, int type, Uri song) {
        RingtoneManager.setActualDefaultRingtoneUri(context, type, song);
        // The default Uri differs from the song's own Uri, so it is registered too, always with
        // 30000 ms whatever the song's duration.
        playable(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(type)), 30000);
    }

    private static void playable(DataSource source, int durationMs) {
        // The second MediaInfo value is the preparation delay, 0 here.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database held in memory only, which is gone with the provider.
        db = SQLiteDatabase.create(null);
        // The is_ringtone, is_notification, is_alarm and is_music flags default to 0, so a row
        // counts as none of them until a caller sets the flag.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, title TEXT,"
                + " mime_type TEXT, _size INTEGER, artist TEXT, album TEXT, duration INTEGER, composer TEXT,"
                + " year INTEGER, date_added INTEGER, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)");
        return true;
    }

    // the volume, the caller's selection and the row id of an item Uri
    private String where(Uri uri, String selection, String[] args, List<String> whereArgs) {
        List<String> segments = uri.getPathSegments();
        StringBuilder where = new StringBuilder("volume = ?");
        whereArgs.add(segments.get(0));
        // Arguments are added in the order of their placeholders: volume, then the caller's, then
        // the id. Selection args given without a selection are dropped.
        if (selection != null) {
            where.append(" AND (").append(selection).append(')');
            if (args != null) {
                whereArgs.addAll(Arrays.asList(args));
            }
        }
        // Example: an item Uri with selection is_ringtone = 1 gives "volume = ? AND (is_ringtone =
        // 1) AND _id = ?" with the arguments external and 5.
        if (segments.size() > 3) {
            where.append(" AND _id = ?");
            whereArgs.add(segments.get(3));
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> whereArgs = new ArrayList<>();
        String where = where(uri, selection, args, whereArgs);
        return db.query("audio", projection, where, whereArgs.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The caller's values are copied, so adding volume leaves them unchanged. The volume comes
        // from the first path segment, as in where.
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        // The new row id is appended to the Uri passed in, so the collection Uri yields
        // .../audio/media/ID.
        return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> whereArgs = new ArrayList<>();
        String where = where(uri, selection, args, whereArgs);
        return db.update("audio", values, where, whereArgs.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> whereArgs = new ArrayList<>();
        String where = where(uri, selection, args, whereArgs);
        return db.delete("audio", where, whereArgs.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
