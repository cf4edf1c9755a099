/*
 * Declares the callback that reports a cache entry's key and its new download status.
 */
package com.dralerio.djangklungremixfullbass;

/**
 * Told about every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.DownloadStatus status);
}
