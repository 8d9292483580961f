/*
 * A plain mutable record per URL that AudioCacheMap creates and changes in place; only path and
 * downloaded go into a cache file, while status and progress live in memory only.
 */
package com.renverix.Megan.thee.stallion;

/**
 * The cache entry of one audio URL
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** Local path of the audio file, or "" if none was given */
    String path = "";

    boolean downloaded;

    CacheStatus status = CacheStatus.READY;

    /** Download progress, as the service's callers give it */
    int progress;

    /** A new item with no path, not downloaded and READY */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
