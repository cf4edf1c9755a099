/*
 * Mutable record of one cached track whose public fields callers edit in place. New items start
 * unpinned, NONE, with an empty file name and zero progress. The copy constructor takes a separate
 * snapshot of all four fields.
 */
package com.dralerio.djangklungremixfullbass;

/**
 * One entry of an {@link AudioCacheMap}: the download / playback status of a track and the name
 * of its file in the cache folder.
 */
public class CacheItem {
    public enum DownloadStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // true when the file of the item is kept in the cache (downloaded)
    public boolean pinned;
    public DownloadStatus status = DownloadStatus.NONE;
    // name of the file in the cache folder, "" when none
    public String fileName = "";
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        pinned = other.pinned;
        status = other.status;
        fileName = other.fileName;
        progress = other.progress;
    }

    /**
     * A new item with no file and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
