/*
 * Loads an audio cache map from a named file on the IntentService worker thread, registers it with
 * AudioCacheService, and reports the result as a local broadcast: LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR. A CANCEL action handled in onStartCommand, or the service's onDestroy,
 * cancels the token of the load in progress so it can stop early.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    /**
     * Token of the most recent load; null before any load starts and after onDestroy clears it.
     */
    private Cancelable cancelable;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if(cancelable!=null) {
            cancelable.cancel();
            cancelable = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
            // A fresh token for each request, so a cancel only affects the load that is running
            // now. It is read from a local, since onDestroy clears the field while loads run.
            Cancelable token = new CancelToken();
            this.cancelable = token;
            try {

                // A map loaded under a cancelled token is never registered, so the cancel check
                // must stay between load and registerCache.
                AudioCacheMap newMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                newMap.load(this, filename,token);
                if(token.isCancelled()) {
                    Intent cancelled = new Intent();
                    cancelled.setAction("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.CANCELLED");
                    cancelled.addCategory(Intent.CATEGORY_DEFAULT);
                    if(intent!=null) {
                        cancelled.putExtras(intent.getExtras());
                    }
                    // The request's extras are copied first, and FILENAME is then set to the value
                    // actually used.
                    cancelled.putExtra("com.example.djangklungremixfullbass.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(cancelled);
                    return;
                }
                AudioCacheService.registerCache(filename, newMap);
                Intent finish = new Intent();
                finish.setAction("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.LOADED");
                finish.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    finish.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(finish);
                return;
            } catch (FileNotFoundException e) {
                Intent error = new Intent();
                error.setAction("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                error.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    error.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(error);
                    return;
                }
                broadcastManager.sendBroadcast(error);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent fail = new Intent();
        fail.setAction("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.ERROR");
        fail.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent == null) {
            broadcastManager.sendBroadcast(fail);
            return;
        }
        // Copies every extra of the request, so the receiver gets back the filename it asked for.
        fail.putExtras(intent);
        broadcastManager.sendBroadcast(fail);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL reaches the load already
        // running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.djangklungremixfullbass.AudioCacheLoader.action.CANCEL")) {
                if(cancelable!=null) {
                    cancelable.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
