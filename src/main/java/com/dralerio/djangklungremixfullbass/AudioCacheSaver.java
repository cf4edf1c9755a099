/*
 * Runs cache saves one at a time on the IntentService worker thread. Each start first puts the
 * service in the foreground. onHandleIntent then looks up the registered map, saves it with a
 * fresh cancel token kept in cancelable, and broadcasts the outcome locally. onDestroy cancels
 * that token, so a save that has not yet reached its write skips it.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that saves the map registered in AudioCacheService under FILENAME into that file.
 * Reports SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Prefix of the extra names and broadcast actions, shared with AudioCacheUpdater.
     */
    static final String PREFIX = "com.example.djangklungremixfullbass.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /**
     * Each job class passes its own id, so the saver's and the updater's foreground notifications
     * are kept apart.
     */
    private final int notificationId;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; null
     * while no job runs.
     */
    volatile Cancelable cancelable;

    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        this("AudioCacheSaver", 0x5A7E);
    }

    /** For the cache jobs that run like a save: in the foreground, cancelled when torn down. */
    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start comes from startForegroundService, so each one goes to the foreground.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops a job that is still running when the service is torn down.
        Cancelable running = cancelable;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name or when the save throws.
        String event = "ERROR";
        if (map != null) {
            CancelToken token = new CancelToken();
            cancelable = token;
            try {
                map.save(this, filename, token);
                // The token is checked after save returns, so a cancel at any point during the
                // save reports CANCELLED.
                event = token.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                cancelable = null;
            }
        }

        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are echoed so a receiver can match the reply to its request;
        // FILENAME is then set again, and is null if the request had none.
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
