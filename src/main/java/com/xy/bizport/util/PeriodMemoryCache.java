/*
 * Expiry is checked only when an entry is read, so expired entries keep counting toward maxSize
 * until they are read or evicted.
 */
package com.xy.bizport.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache whose entries count as absent once periodMs have passed since their put.
 * maxSize -1 means no bound; otherwise the oldest entry goes first.
 */
public class PeriodMemoryCache<T> {
    private final long periodMs;
    /**
     * A LinkedHashMap in insertion order, so the eldest entry is the one put earliest.
     */
    private final Map<String, Entry<T>> entries;

    private static class Entry<T> {
        final T value;
        /**
         * Set when the entry is created, which is the moment of put.
         */
        final long time = System.currentTimeMillis();

        Entry(T value) {
            this.value = value;
        }
    }

    public PeriodMemoryCache(final int maxSize, long periodMs) {
        this.periodMs = periodMs;
        this.entries = new LinkedHashMap<String, Entry<T>>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry<T>> eldest) {
                // With maxSize 2, a third put evicts the first entry; with maxSize 0, every entry
                // is evicted right after its put.
                return maxSize >= 0 && size() > maxSize;
            }
        };
    }

    public synchronized void put(String key, T value) {
        // Null values are not stored, because get returning null means absent.
        if (value != null) {
            // Removing the key first moves a re-put key to the newest position, since
            // LinkedHashMap keeps the old position when an existing key is put again.
            entries.remove(key);
            entries.put(key, new Entry<T>(value));
        }
    }

    public synchronized boolean contains(String key) {
        // Goes through get, so an expired entry is dropped here too; the lock is reentrant.
        return get(key) != null;
    }

    public synchronized T get(String key) {
        Entry<T> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // The test is >=, so with periodMs 1000 an entry put at time t is returned at t+999 and is
        // gone at t+1000; periodMs 0 expires entries at once.
        if (System.currentTimeMillis() - entry.time >= periodMs) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }
}
