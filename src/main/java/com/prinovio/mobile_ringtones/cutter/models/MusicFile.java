/*
 * Carries one song from DBHelper.FilterMusicByDate to its callers: path and title from the song
 * table, and duration, artist and album as the media store gave them. The constructor sets every
 * field; afterwards only the type can change, through setType, and it has no getter.
 */
package com.prinovio.mobile_ringtones.cutter.models;

import androidx.annotation.Nullable;

/**
 * A song picked from the song database, with its duration, artist and album from the media store.
 */
public class MusicFile {

    private String mMusicPath;
    private String mMusicTitle;
    @Nullable
    private String mArtist;
    @Nullable
    private String mAlbum;
    /**
     * Milliseconds when the media store had the song, otherwise the value stored in the song
     * table.
     */
    private Integer mDuration;
    @Nullable
    private String mType;

    public final String getMusicPath() {
        return this.mMusicPath;
    }

    public final String getMusicTitle() {
        return this.mMusicTitle;
    }

    @Nullable
    public final String getArtist() {
        return this.mArtist;
    }

    @Nullable
    public final String getAlbum() {
        return this.mAlbum;
    }

    public final Integer getDuration() {
        return this.mDuration;
    }

    public final void setType(@Nullable String type) {
        this.mType = type;
    }

    public MusicFile(String mMusicPath, String mMusicTitle, @Nullable String mArtist, @Nullable String mAlbum, Integer mDuration, @Nullable String mType) {
        this.mMusicPath = mMusicPath;
        this.mMusicTitle = mMusicTitle;
        this.mArtist = mArtist;
        this.mAlbum = mAlbum;
        this.mDuration = mDuration;
        this.mType = mType;
    }
}
