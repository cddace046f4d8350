package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for Firebase Realtime Database, which is not served here: a working database held in
 * memory by this process, with no network. Data is a tree of nodes at slash-separated paths;
 * whole numbers are kept as Long; listeners are called on the main thread, as the real client
 * calls them; ".info/connected" is always true, since there is no server to lose.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    // ".info" is not stored data: it describes the client's connection.
    private static final Map<String, Object> INFO =
            Collections.singletonMap(".info", Collections.singletonMap("connected", true));

    // Sorted like ASCII, so push keys compare in the order they were made.
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    // The whole tree: a Map of child key to node for a node with children, else the leaf value.
    private Object root;
    private final List<Watch> watches = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        // Path segments are not checked here, unlike Firebase, which throws DatabaseException for
        // ".", "#", "$", "[" or "]" in a path.
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, toStored(value));
        for (Watch watch : watches) {
            Object now = read(watch.query.path);
            if (!Objects.equals(now, watch.last)) {
                watch.last = now;
                deliver(watch.query, watch.listener, now);
            }
        }
    }

    void listenOnce(final Query query, final ValueEventListener listener) {
        onMainThread(() -> listener.onDataChange(query.snapshot(read(query.path))));
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        Watch watch = new Watch(query, listener, read(query.path));
        watches.add(watch);
        deliver(query, listener, watch.last);
    }

    synchronized void unlisten(ValueEventListener listener) {
        watches.removeIf(watch -> watch.listener == listener);
    }

    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        // The last 12 characters are a counter here, where Firebase push IDs use random characters
        // that are incremented within the same millisecond.
        return encode(now, 8) + encode(pushCount, 12);
    }

    private static String encode(long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number % 64));
            number /= 64;
        }
        return new String(chars);
    }

    private static void deliver(Query query, ValueEventListener listener, Object value) {
        DataSnapshot snapshot = query.snapshot(value);
        onMainThread(() -> listener.onDataChange(snapshot));
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // A copy of the data at the path, or null when nothing is stored there.
    private synchronized Object read(List<String> path) {
        Object node = !path.isEmpty() && path.get(0).equals(".info") ? INFO : root;
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return copy(node);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    // Sets the value below node at path[index..]; a node left without children disappears.
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> children = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        String key = path.get(index);
        Object child = put(children.get(key), path, index + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : children;
    }

    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number % 1 == 0 ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> children = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toStored(entry.getValue());
                if (child != null) {
                    children.put(String.valueOf(entry.getKey()), child);
                }
            }
            return children.isEmpty() ? null : children;
        }
        throw new IllegalArgumentException("Can't store a " + value.getClass().getName());
    }

    private static final class Watch {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Watch(Query query, ValueEventListener listener, Object last) {
            this.query = query;
            this.listener = listener;
            this.last = last;
        }
    }
}
