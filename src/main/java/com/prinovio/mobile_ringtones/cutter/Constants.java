/*
 * Gathers the string and int keys so that the preferences, the song table, the suggestion
 * broadcasts and the notification agree on names. The tone keys take their values from the
 * MusicType enum names, so a stored tone type and a DBHelper type column value compare equal.
 * Nothing here is computed at run time except those three enum names.
 */
package com.prinovio.mobile_ringtones.cutter;

import com.prinovio.mobile_ringtones.cutter.models.MusicType;

/**
 * Keys shared by the preferences, the song database, the broadcasts and the music data nodes.
 */
public final class Constants {

    // SharedPref keys of the last known default tones, and the type column of DBHelper, which
    // also receives MusicType names.
    public static final String RINGTONE_KEY = MusicType.RINGTONE.name();
    public static final String NOTIFICATION_KEY = MusicType.NOTIFICATION.name();
    public static final String ALARM_KEY = MusicType.ALARM.name();
    public static final String Default_Shared_Value = "default";

    // whether song recognition runs, as the remote configuration says
    public static final String KEY_REC_CHECK = "rec_check";
    // day of the year on which the suggestion overlay last showed
    public static final String Displayed_Check_key = "displayed_check";

    // extras of the suggestion broadcasts
    public static final String KEY_SAVED_RINGTONE_PATH = "saved_ringtone_path";
    public static final String KEY_TONE_DURATION = "tone_duration";

    /**
     * Channel id and title of the suggestion notification. Android keys a created channel's user
     * settings by its id, so the id has to stay the same across releases.
     */
    public static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "ringtone_suggestions";
    public static final String NOTIFICATION_DEFAULT_CHANNEL_TITLE = "Ringtone suggestions";
    public static final int NOTIFICATION_NOTIFY_ID = 1;

    // SharedPref keys of an upload waiting for retry
    public static final String FIREBASE_MUISC_TITLE_NODE = "music_title";
    public static final String FIREBASE_MUISC_PATH_NODE = "music_path";
    public static final String FIREBASE_MUISC_DURATION_NODE = "music_duration";
    public static final String FIREBASE_MUISC_START_POINT_NODE = "music_start_point";
    public static final String FIREBASE_MUISC_END_POINT_NODE = "music_end_point";
    public static final String FIREBASE_MUISC_TYPE_NODE = "music_type";
    public static final String FIREBASE_MUISC_ALBUM_NODE = "music_album";
    public static final String FIREBASE_MUISC_ARTIST_NODE = "music_artist";

    /**
     * The private constructor leaves only the static fields to use.
     */
    private Constants() {
    }
}
