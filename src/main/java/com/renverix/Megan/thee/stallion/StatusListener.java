/*
 * Called by AudioCacheMap.setStatus only when an item's status actually changes.
 */
package com.renverix.Megan.thee.stallion;

/**
 * Listener for changes in an item's cache status
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheStatus status);
}
