/*
 * Keeps a SQLite table of songs set as tones, so the suggestion flow can find a recent one not yet
 * shown. Writes go through mark, an update-or-insert keyed on the unique (path, type) pair. Reads
 * go through FilterMusicByDate, which picks one row and then fills it in from the device media
 * store. The Context is kept only for that media store query.
 */
package com.prinovio.mobile_ringtones.cutter.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import com.prinovio.mobile_ringtones.cutter.models.MusicFile;

/**
 * Songs the user set as a tone, one row per path and type (a Constants tone key), with whether the
 * suggestion overlay already showed them (alerted) and whether the user took a suggestion
 * (selected). Dates are unix seconds.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TABLE = "songs";

    private final Context context;

    public DBHelper(Context context) {
        // Version 1 with an empty onUpgrade. onCreate runs only when no database exists, so a
        // changed schema reaches existing installs only with a higher version and upgrade code.
        super(context, "songs.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE (path, type) lets one song hold, say, both a RINGTONE and an ALARM row, and it
        // backs the update-or-insert in mark.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL,"
                + " title TEXT, type TEXT NOT NULL, duration INTEGER, date INTEGER,"
                + " alerted INTEGER NOT NULL DEFAULT 0, selected INTEGER NOT NULL DEFAULT 0, UNIQUE (path, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void MarkSongAsAlerted(String title, String type, int duration, long date, String path, boolean alerted) {
        mark(title, type, duration, date, path, "alerted", alerted);
    }

    public void MarkSongAsSelected(String title, String type, int duration, long date, String path, boolean selected) {
        mark(title, type, duration, date, path, "selected", selected);
    }

    // A later mark of the same path and type updates its row. A flag once set stays set: the tone
    // tracker marks the current tone unalerted on every run, which must not bring back a song
    // the overlay already showed.
    private void mark(String title, String type, int duration, long date, String path, String flag, boolean value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("duration", duration);
        values.put("date", date);
        // A false value writes nothing: an existing 1 is kept, and a new row gets the column
        // default 0.
        if (value) {
            values.put(flag, 1);
        }
        String[] args = new String[]{path, type};
        // update returns the number of rows changed, which is 0 only for a new pair; only then are
        // the key columns added and a row inserted. For example, marking a.mp3 as RINGTONE twice
        // inserts once and then refreshes title, duration and date.
        if (db.update(TABLE, values, "path = ? AND type = ?", args) == 0) {
            values.put("path", path);
            values.put("type", type);
            db.insert(TABLE, null, values);
        }
    }

    /**
     * The newest song of this type marked since the given unix time that the overlay has not shown
     * yet, with duration, artist and album from its media store row, or null when there is none.
     */
    @Nullable
    public MusicFile FilterMusicByDate(long since, String type) {
        String path;
        String title;
        int duration;
        // date >= since keeps recent marks. Ordering by date, then _id, with limit 1 picks the
        // newest, and on equal dates the later insert wins.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"path", "title", "duration"},
                "type = ? AND date >= ? AND alerted = 0", new String[]{type, String.valueOf(since)},
                null, null, "date DESC, _id DESC", "1");
        try {
            // With no matching row it returns null and the media store is never queried.
            if (!cursor.moveToFirst()) {
                return null;
            }
            path = cursor.getString(0);
            title = cursor.getString(1);
            duration = cursor.getInt(2);
        } finally {
            cursor.close();
        }

        String artist = null;
        String album = null;
        // Looked up by the file path column. When the query gives null or no row, the stored title
        // and duration stand and artist and album stay null.
        Cursor media = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"duration", "artist", "album"}, "_data = ?", new String[]{path}, null);
        if (media != null) {
            try {
                if (media.moveToFirst()) {
                    // The media store duration, in milliseconds, replaces the one stored in the
                    // table.
                    duration = media.getInt(0);
                    artist = media.getString(1);
                    album = media.getString(2);
                }
            } finally {
                media.close();
            }
        }
        return new MusicFile(path, title, artist, album, duration, type);
    }
}
