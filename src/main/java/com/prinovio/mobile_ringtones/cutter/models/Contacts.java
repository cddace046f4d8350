/*
 * Mutable holder for one contact's display name, string id and optional photo id, all set by the
 * constructor and changeable later through final getters and setters.
 */
package com.prinovio.mobile_ringtones.cutter.models;

import androidx.annotation.Nullable;

public class Contacts {

    private String mName;
    private String mContactId;
    /**
     * May be null, so callers must check it before unboxing to int, which would throw
     * NullPointerException.
     */
    @Nullable
    private Integer mPhotoID;

    public final String getMName() {
        return this.mName;
    }

    public final void setMName(String mName) {
        this.mName = mName;
    }

    public final String getMContactId() {
        return this.mContactId;
    }

    public final void setMContactId(String mContactId) {
        this.mContactId = mContactId;
    }

    @Nullable
    public final Integer getMPhotoID() {
        return this.mPhotoID;
    }

    public final void setMPhotoID(@Nullable Integer mPhotoID) {
        this.mPhotoID = mPhotoID;
    }

    public Contacts(String mName, String mContactId, @Nullable Integer mPhotoID) {
        this.mName = mName;
        this.mContactId = mContactId;
        this.mPhotoID = mPhotoID;
    }
}
