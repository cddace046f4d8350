/*
 * Gives the two root references of the realtime database, so callers share one spelling of the
 * node names; each call asks FirebaseDatabase for its default instance.
 */
package com.prinovio.mobile_ringtones.cutter;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * The database nodes the app reads and writes: the music data (artist/album/title with its cut
 * counts) and the feedback entries.
 */
public final class FirebaseUtil {

    public static DatabaseReference GetMusicDataRef() {
        return FirebaseDatabase.getInstance().getReference("music_data");
    }

    public static DatabaseReference getFeedbacksRef() {
        return FirebaseDatabase.getInstance().getReference("feedbacks");
    }

    private FirebaseUtil() {
    }
}
