/*
 * Handles SET_DOWNLOADED requests by recording that a track's file is in place and then saving the
 * cache file. When AudioCacheService has a map registered under that name, that live map is
 * changed; otherwise a map freshly loaded from the file is used. Jobs run one at a time on the
 * worker thread, and the foreground start and the cancel on teardown come from AudioCacheSaver.
 */
package com.dralerio.djangklungremixfullbass;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, or the file's content) and saves the file. Reports SAVED, CANCELLED
 * or ERROR echoing the request's extras. Runs in the foreground like the saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 0x5A7F);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, returns without sending a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheFileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");

        String event = "ERROR";
        // Missing or empty extras skip the work and report ERROR.
        if (cacheFileName != null && cacheFileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            CancelToken token = new CancelToken();
            cancelable = token;
            try {
                AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
                if (map == null) {
                    // A map loaded here is used once and not registered, and it has no status
                    // listener, so setStatus notifies nobody.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    try {
                        map.load(this, cacheFileName, token);
                    } catch (FileNotFoundException e) {
                        // no file yet: it is created with this entry
                    }
                }
                // A cancel during loading skips both the changes and the save; setDownloadPath
                // goes first, so obtain creates the entry.
                if (!token.isCancelled()) {
                    map.setDownloadPath(key, path);
                    map.setFlag(key, true);
                    map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                    map.save(this, cacheFileName, token);
                }
                event = token.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                cancelable = null;
            }
        }

        // Unlike the saver, no FILENAME extra is added; receivers read AUDIO_CACHE_FILENAME from
        // the echoed extras.
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
