package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's value listener (the service is not served here; see
 * FirebaseDatabase). Called on the main thread with the data at the listened path.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
