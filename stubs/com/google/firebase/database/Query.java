package com.google.firebase.database;

import java.util.List;

/**
 * Stand-in for Firebase Realtime Database's Query (the service is not served here; see
 * FirebaseDatabase): a path in the in-memory tree, optionally with its children ordered by value.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    final boolean orderedByValue;

    Query(FirebaseDatabase database, List<String> path, boolean orderedByValue) {
        this.database = database;
        this.path = path;
        this.orderedByValue = orderedByValue;
    }

    /** The same path, with getChildren() of its snapshots ordered by value, then by key. */
    public Query orderByValue() {
        return new Query(database, path, true);
    }

    /** Calls the listener once, on the main thread, with the data stored at this path then. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listenOnce(this, listener);
    }

    /** Calls the listener on the main thread now and again each time the data at this path changes. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    /** Stops calling a listener that addValueEventListener added. */
    public void removeEventListener(ValueEventListener listener) {
        // Every watch holding this listener is dropped, whatever its path, whereas Firebase
        // removes the listener only from this query's location.
        database.unlisten(listener);
    }

    DataSnapshot snapshot(Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value, orderedByValue);
    }
}
