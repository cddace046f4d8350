package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Realtime Database's DatabaseReference (the service is not served here; see
 * FirebaseDatabase): a path in the in-memory tree that can be written.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, false);
    }

    /** The node at a path relative to this one ("a/b" goes two levels down). */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** A new child under a unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    /** The last segment of the path, null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Replaces the data at this path: a Map becomes child nodes, null (or an empty Map) removes the
     * node. The returned Task has succeeded, since the value is stored before it is handed back.
     */
    public Task<Void> setValue(Object value) {
        // Lists and custom objects make toStored throw IllegalArgumentException here, while
        // Firebase stores a List as index-keyed children and a custom object through its getters.
        database.write(path, value);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
