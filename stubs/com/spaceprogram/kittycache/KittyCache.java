/*
 * Stand-in for the KittyCache library (com.spaceprogram.kittycache), which no registry serves:
 * a cache holding at most the number of entries given to its constructor, whose entries expire
 * after the seconds given when they are put. Only the members the app calls are here.
 */
package com.spaceprogram.kittycache;

import java.util.LinkedHashMap;
import java.util.Map;

public class KittyCache<K, V> {
    private final Map<K, Entry<V>> entries;

    private static class Entry<V> {
        final V value;
        final long expiresAt;

        Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    public KittyCache(final int maxSize) {
        // Access order, so the least recently used entry is the one dropped when full.
        entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized void put(K key, V value, int secondsToLive) {
        entries.put(key, new Entry<V>(value, System.currentTimeMillis() + secondsToLive * 1000L));
    }

    /** The value, or null when there is none or it has expired. */
    public synchronized V get(K key) {
        Entry<V> e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (e.expiresAt <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return e.value;
    }
}
