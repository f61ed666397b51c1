/*
 * Holds one entry's mutable state in public fields: the file path, which is empty until one is
 * set, the size, the download status, and whether eviction must skip the item.
 */
package com.obnelix.rekamansuarahantu;

/**
 * One cached audio file, kept in an AudioCacheMap under the URI it was downloaded from.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public Status status = Status.READY;
    public boolean pinned;

    /**
     * Returns a new object on every call, so a caller can change it without affecting anyone else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
