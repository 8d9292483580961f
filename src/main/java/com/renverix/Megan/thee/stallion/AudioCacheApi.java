/*
 * Declares the calls a bound client makes on the service's cache: setting an item's progress and
 * status, marking it downloaded, asking whether a URL is cached, and finding its file path and
 * key.
 */
package com.renverix.Megan.thee.stallion;

/**
 * The cache API that AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {
    void setItemProgress(String url, int progress);

    void setItemProgressStatus(String url, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String url, CacheItem.CacheStatus status);

    boolean isCached(String url);

    String getFilePath(String url);

    String getCacheKey(String url);

    void markDownloaded(String url, boolean isDownloaded);
}
