package android.support.v4.util;

/**
 * Stand-in for the old support library's LruCache, which the priority job queue's SQLite queue
 * extends and which no package registry here serves: the framework's LruCache does the work.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
