package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's error type (the service is not served here; see
 * FirebaseDatabase). The in-memory database never cancels a read, so none is ever handed out.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
