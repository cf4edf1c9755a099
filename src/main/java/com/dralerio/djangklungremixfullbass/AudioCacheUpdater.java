package com.dralerio.djangklungremixfullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, or the file's content) and saves the file. Reports SAVED, CANCELLED
 * or ERROR echoing the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.example.djangklungremixfullbass.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 0x5A7F;

    private volatile Cancelable cancelable;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start comes from startForegroundService, so each one goes to the foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops an update that is still running when the service is torn down.
        Cancelable running = cancelable;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheFileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");

        String event = "ERROR";
        if (cacheFileName != null && cacheFileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            CancelToken token = new CancelToken();
            cancelable = token;
            try {
                AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    try {
                        map.load(this, cacheFileName, token);
                    } catch (FileNotFoundException e) {
                        // no file yet: it is created with this entry
                    }
                }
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

        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
