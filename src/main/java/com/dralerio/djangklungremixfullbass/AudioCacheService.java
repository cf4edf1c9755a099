package com.dralerio.djangklungremixfullbass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Service for managing AudioCache.</p>
 *
 * Keeps the current cache map, starts downloads into it, and loads, saves and
 * merges cache files with the help of the loader, saver and updater services.
 */
public class AudioCacheService extends Service  implements CacheEventListener {
    /* ************************************************************************
    Constants
     **************************************************************************/
    private static final int MAX_CACHED_ITEMS       = 1024;
    private static final String DEFAULT_ACCEPT_MIME_TYPE = "audio/*";
    private static final String PREFS_NAME           = "AudioCacheService";
    private static final String PREFS_PREFIX_NOTFOUND= "notfound_";

    private final static String ACTION_START
            = "com.example.djangklungremixfullbass.AudioCache.action.START";

    /* ************************************************************************
    Variables
     **************************************************************************/
    // the file name of current audio cache file
    private String          currentFileName = "";
    private String          loadingFileName;
    private String          savingFileName;
    private long            lastModifiedTime;
    private long            lastSaveTime;

    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * file to be loaded once the running save has finished
     */
    private String          pendingFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder  notificationBuilder;

    // listen to the downloads marked to be downloaded
    private Set<String> downloadingSet;

    private StatusListener  listener;

    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;

    private int foregroundCount;

    // local broadcasts to and from the helper services and the app components
    LocalBroadcastManager localBroadcastManager;

    // Delete callback
    private AudioCacheMap.DeleteCallback deleteCallback = (fileName, filePath, success) -> {
        if (success) {
            broadcastDeleted(fileName, filePath);
        } else {
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    // managed items. Can have items marked currently not downloaded
    private  AudioCacheMap currentCache = new AudioCacheMap(MAX_CACHED_ITEMS, deleteCallback);

    // Status listener of the current cache, broadcasts every status change
    private StatusListener statusCallback = (fileName, downloadStatus) -> {
        // Mark the change for save, even different source than saver event (loader, downloader)
        lastModifiedTime = System.currentTimeMillis();

        // Create a broadcast message about status change to all application components
        Intent broadcast = new Intent();
        // Each change goes out as a local broadcast, and is also passed to one directly registered
        // listener.
        broadcast.setAction("com.example.djangklungremixfullbass.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.STATUS", downloadStatus.name());
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcast);

        // A registered client component is notified about the change
        if (listener != null) {
            listener.onStatusChanged(fileName, downloadStatus);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectionUtils.setContext(this);

        // Setup Receiver that broadcasts status change to all over application
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification service, create notification channel
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with lights, vibration and badge off keeps frequent progress updates
            // quiet. VISIBILITY_SECRET hides them on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // Covers the EMPTY placeholder as well as null, so the service always starts with a
            // writable map of the default capacity.
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        // assign the current callback as status change callback
        currentCache.statusCallback = statusCallback;

        // this receiver returns downloaded status and progress
        if (downloaderReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.example.djangklungremixfullbass.FileDownloader.broadcast.DOWNLOADED");
            localFilter.addAction("com.example.djangklungremixfullbass.FileDownloader.broadcast.DOWNLOADING");
            localFilter.addAction("com.example.djangklungremixfullbass.FileDownloader.broadcast.PROGRESS");
            localFilter.addAction("com.example.djangklungremixfullbass.FileDownloader.broadcast.CANCELLED");
            localFilter.addAction("com.example.djangklungremixfullbass.FileDownloader.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, localFilter);
            }
        }

        // this receiver returns saved status at saving cache to internal storage
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.djangklungremixfullbass.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.djangklungremixfullbass.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.djangklungremixfullbass.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A fresh receiver means no save is running yet.
                savingFileName = "";
            }
        }

        // this receiver returns loaded status from internal storage. It is possible that file is not found
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // A fresh receiver means no load is running yet.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.djangklungremixfullbass.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.djangklungremixfullbass.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.djangklungremixfullbass.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Each call raises foregroundCount. The same notification id is reused, so repeated calls
     * update one notification.
     */
    private void showForegroundNotification(Notification notification) {
        // Bump count
        foregroundCount++;

        // show the notification
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the map under the file name, or removes the entry when map is null
     * @param fileName
     * @param map
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        // Empty or null names are ignored. A null map removes the entry. ConcurrentHashMap accepts
        // neither null keys nor null values, and these checks keep both out.
        if (fileName != null && fileName.length() > 0) {
            // The registry is static and created lazily, so maps outlive a single service
            // instance.
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(fileName, map);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns the map registered under the file name
     * @param fileName
     * @return
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap   map = null;

        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry != null) {
                map = cacheRegistry.get(fileName);
            }
        }

        return map;
    }

    private static boolean isFileNotFound(Context context, String fileName) {
        boolean result = false;

        if (fileName != null && fileName.length() > 0) {
            // Flags are stored under the prefix plus the file name, e.g. "notfound_cache1" for the
            // file "cache1".
            SharedPreferences   prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(PREFS_PREFIX_NOTFOUND + fileName, false);
            }
        }

        return result;
    }

    private static void markFileNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(PREFS_PREFIX_NOTFOUND + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Starts saving the map into the given file, unless that file is being saved already
     * @param fileName String containing the filename
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {

            // A second request for a file already being saved is skipped until the saver's SAVED,
            // CANCELLED or ERROR event clears savingFileName.
            if (!fileName.equals(savingFileName)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);

                // The saver intent carries only the file name. The map is put into the static
                // registry under that name before the saver starts.
                registerCache(fileName, map);

                // Give the file name to be saved
                saver.putExtra("com.example.djangklungremixfullbass.extra.FILENAME", fileName);

                // start the saver
                savingFileName = fileName;

                // A service started this way must call startForeground soon after it starts on
                // Android 8.0 and later, or the system stops it.
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * With no registered map, a new map (holding the current items when doMerge is set) is
     * registered under the name and the loader is started.
     * Its LOADED event calls back in here and then finds the registered map. With a map present,
     * this service's callbacks move onto it before it becomes current.
     */
    private void switchCache(String fileName, boolean doMerge) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            if (doMerge && previous != null) {
                currentCache.mergeFrom(previous);
            }

            // assign the current callback as status change callback
            currentCache.statusCallback = statusCallback;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        } else {
            // mark the deleteCallback
            map.deleteCallback = deleteCallback;
            // assign the current callback as status change callback
            map.statusCallback = statusCallback;

            // Merging into itself is skipped, since the source and target would be the same map.
            if (doMerge && currentCache != null && map != currentCache) {
                // merge the data
                map.mergeFrom(currentCache);
            }

            currentCache = map;
        }

        // Update now the current file name
        currentFileName = fileName;
    }

    private void saveCacheIfChanged() {
        // check if something changed at all
        if (isSaveNeeded()) {
            startSaving(currentFileName, currentCache);
        }
    }

    private void sendAlreadyInCache(String fileUri, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.djangklungremixfullbass.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", fileUri);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /* ************************************************************************
        Public interface API
    ************************************************************************** */

    /**
     * Set the string for downloading and caching files.
     *
     * @param file Name of the file.
     */
    public void setCurrentFile(String file) {
        // file must not be null. An empty name is ignored and keeps the current cache.
        if (file.length() > 0) {
            if (currentCache != null) {
                // if the name of currentSource is same as previous, it's ok
                if (file.equals(currentFileName)) {
                    return;
                }

                // no current file yet: the current items go over to the new cache
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(file, true);
                    return;
                }

                // Saving must come before switchCache replaces currentCache. saveCurrent registers
                // and saves the old map under the old name.
                saveCurrent();
            }

            // finally switch the cache
            switchCache(file, false);
        }
    }

    private void saveCurrent() {
        registerCache(currentFileName, currentCache);

        // Disregard the time since save
        saveCache(currentFileName);
    }

    /**
     * Starts loading the given cache file, unless it is being loaded already.
     * @param fileName String containing the filename
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        // Avoid loading the same twice
        if (fileName.equals(loadingFileName)) {
            return;
        }

        Intent loader = new Intent(this, AudioCacheLoader.class);

        // Give the file name to be loaded
        loader.putExtra("com.example.djangklungremixfullbass.extra.FILENAME", fileName);

        // start the loader
        loadingFileName = fileName;
        startService(loader);

        // an earlier pending file name is no longer pending
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    private void saveCache(String fileName) {
        // If the service is saving cache anyway - it's ok
        startSaving(fileName, currentCache);
    }

    /**
     * Mark the item to be downloaded or not
     * @param key String containing the item key
     * @param flag True / false
     */
    public void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    /**
     * Set download progress
     * @param key   String with the name of the resource in cache
     * @param progress int for download progress
     */
    public void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Sets the download status value for the key in the cache.
     *
     * @param key       String containing the key
     * @param progress  Integer defining the progress
     * @param status    Status of download status.
     */
    public void setItemProgressStatus(String key, int progress, CacheItem.DownloadStatus status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(key, progress, status);
        }
    }

    /**
     * Sets the download status value for the key in the cache.
     *
     * @param key String containing the key
     * @param status Status of download status.
     */
    public void setItemStatus(String key, CacheItem.DownloadStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public boolean download(String fileUri) {
        return requestDownload(fileUri, false, false, null);
    }

    public boolean requestDownload(String fileUri, boolean force, boolean autoplay, PendingIntent onComplete) {
        // Marked already downloading?
        if (isPending(fileUri)) {
            return true;
        }

        // Allow only if there is a cache and request not a null or empty
        if (currentCache == null || fileUri == null || fileUri.length() == 0) {
            return false;
        }

        // already downloaded?
        if (!force && currentCache.isCached(fileUri)) {
            String filePath = currentCache.getCachedPath(fileUri);
            // A cached entry whose file is missing on disk falls through and is downloaded again.
            if (new File(filePath).exists()) {
                // mark as ready
                currentCache.setStatus(fileUri, CacheItem.DownloadStatus.READY);

                // send ready forward
                sendAlreadyInCache(fileUri, filePath);

                return true;
            }
        }

        // download only when connected
        if (ConnectionUtils.isConnected()) {
            // Go to the foreground for the download
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());

            // Prepare download
            currentCache.setStatus(fileUri, CacheItem.DownloadStatus.QUEUED);

            // Make sure cache folder exists
            new File(currentCache.getCachePath()).mkdirs();

            // first get the output file name
            String outputFile = currentCache.getDownloadPath(fileUri);
            // The path is recorded in the map first; TO_PATH below is read back from the map
            // afterwards.
            currentCache.setDownloadPath(fileUri, outputFile);

            Intent downloader = new Intent(this, FileDownloader.class);

            // Source to download from
            downloader.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", fileUri);

            // Send the target file name to downloader as string
            downloader.putExtra("com.example.djangklungremixfullbass.extra.TO_PATH", currentCache.getCachedPath(fileUri));

            // accept any audio type
            downloader.putExtra("com.example.djangklungremixfullbass.extra.ACCEPT_HEADER", DEFAULT_ACCEPT_MIME_TYPE);

            // Should start when download is ready
            downloader.putExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY", autoplay);

            // Events come back with this name, so the receivers can tell whether the result
            // belongs to the cache that is current when it arrives.
            downloader.putExtra("com.example.djangklungremixfullbass.extra.AUDIO_CACHE_FILENAME", currentFileName);

            // Give the timestamp of the request
            downloader.putExtra("com.example.djangklungremixfullbass.extra.TIMESTAMP", System.currentTimeMillis());

            // If the original request included an intent, it is sent when the download has been completed
            if (onComplete != null) {
                downloader.putExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY_INTENT", onComplete);
            }

            // Can be set to specifc forced download
            downloader.putExtra("com.example.djangklungremixfullbass.extra.OVERWRITE", false);

            // Download accepts also a list of MIME types that should be handled as errors
            ArrayList<String> stringList = new ArrayList<String>();
            // A response of this type is reported as an error instead of being stored as audio.
            stringList.add("text/html");
            downloader.putStringArrayListExtra("com.example.djangklungremixfullbass.extra.UNACCEPTABLE_MIME_TYPES", stringList);

            startService(downloader);

            // mark the file currently downloading
            markDownloading(fileUri);

            return true;
        }

        return false;
    }

    /**
     * Mark a file in downloading
     * @param fileUri
     */
    private void markDownloading(String fileUri) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }

        downloadingSet.add(fileUri);
    }

    /**
     * Checks if file is marked to be downloaded
     * @param fileUri
     */
    boolean isPending(String fileUri) {
        return downloadingSet != null && fileUri != null && downloadingSet.contains(fileUri);
    }

    /**
     * Cancels a download request.
     *
     * @param key String containing the path of a file to be canceled when downloading.
     */
    public void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled; other statuses are ignored. The outcome
        // comes back as the downloader's CANCELLED broadcast.
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.DownloadStatus status = currentCache.getStatus(key);
            if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                // Cancel the downloading file
                Intent fileIntent = new Intent("com.example.djangklungremixfullbass.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);

                fileIntent.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", key);

                // Set the current time of the request
                fileIntent.putExtra("com.example.djangklungremixfullbass.extra.TIMESTAMP", System.currentTimeMillis());

                // Send the cache file name so that broadcast message receivers know which cache goes updated
                fileIntent.putExtra("com.example.djangklungremixfullbass.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(fileIntent);
            }
        }
    }

    /**
     * Deletes cached item.
     *
     * @param key
     */
    public boolean deleteCache(String key) {
        // Allow only if there is a cache and request not a null or empty
        if (currentCache == null || key == null || key.length() == 0) {
            return false;
        }

        // Only when connected and the key is in the cache
        if (!ConnectionUtils.isConnected() || !currentCache.isCached(key)) {
            return false;
        }

        // get the full path
        final String filePath = currentCache.getCachedPath(key);
        if (filePath != null && filePath.length() > 0) {
            // make sure file exists
            if (new File(filePath).exists()) {
                // Delete in the background; the entry is reset in the map it belongs to
                final AudioCacheMap cache = currentCache;
                FileDeleteTask deleteTask = new FileDeleteTask(success -> {
                    if (success) {
                        cache.setFlag(key, false);
                        cache.setStatus(key, CacheItem.DownloadStatus.READY);

                        broadcastDeleted(key, filePath);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                    }
                });

                deleteTask.execute(filePath);
            } else {
                // When the file is already gone, the entry is reset right away and no DELETED
                // broadcast is sent.
                currentCache.setFlag(key, false);
                currentCache.setStatus(key, CacheItem.DownloadStatus.READY);
            }
        }

        return true;
    }

    public  CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public boolean isDownloaded(String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }

        return false;
    }

    /**
     * Checks if cache has the file which key was given
     *
     * @param   key     To match
     * @return  True if cache has the file name in its managed list
     */
    public boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }

        return false;
    }

    public String getCachedPath(String key) {
        if (currentCache != null) {
            return currentCache.getCachedPath(key);
        }

        return "";
    }

    public String getCachePath() {
        if (currentCache != null) {
            return currentCache.getCachePath();
        }

        return "";
    }

    /**
     * Gets the path of a file in the cache folder by its name.
     *
     * @param fileName  Name of the file in the cache folder
     * @return  String containing the full path of the file
     */
    public String getLocalPath(String fileName) {
        return new File(getCachePath(), fileName).getPath();
    }

    /**
     * Gets the name of the file associated to key.
     *
     * @param key   String containing the key
     * @return  String containing the alternative name of the file as set.
     */
    public String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }

        return "";
    }

    /**
     * Loads the given cache file to be merged into the current cache and deleted afterwards.
     *
     * @param fileName
     */
    public void mergeCache(String fileName) {
        // check validity of parameter
        if (fileName.length() == 0 || isFileNotFound(this, fileName) || fileName.equals(currentFileName)) {
            return;
        }

        Intent loader = new Intent(this, AudioCacheLoader.class);
        // Give the file name to be loaded; next broadcast operations must include it
        loader.putExtra("com.example.djangklungremixfullbass.extra.FILENAME", fileName);
        // The loader echoes this flag in its events, which sends LOADED, FILE_NOT_FOUND and ERROR
        // down the merge paths.
        loader.putExtra("com.example.djangklungremixfullbass.extra.MERGE_AND_DELETE", true);

        // start the loader - the intent is as the parameter
        startService(loader);
    }

    private boolean isSaveNeeded() {
        // Both times are in milliseconds. Equal values mean nothing needs saving; a cache with no
        // changes and no saves (0 and 0) is never saved.
        return lastModifiedTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused for all updates. Its channel id must match the "audio_cache"
        // channel created in onCreate. setOnlyAlertOnce keeps frequent progress updates from
        // alerting again.
        if (notificationBuilder == null) {
            // create the notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. This instance won't see that save's
        // result, but the save itself runs in the saver service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save data if it has been modified after last save
        saveCacheIfChanged();

        // Remove the status change callback prior to release of cache
        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }

        // release client references
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        switch (intent.getAction()) {
            case ACTION_START: {
                break;
            }
            case "com.example.djangklungremixfullbass.AudioCache.action.SAVE_CACHE": {
                // Is a certain filename given for cache file - to be saved?
                String fileName = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FILENAME");
                // Without a FILENAME extra the current cache file is used. If both are empty,
                // startSaving ignores the request.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }

                // With ONLY_IF_CHANGED the save is skipped unless changes are newer than the last
                // completed save.
                boolean onlyIfChanged = intent.getBooleanExtra("com.example.djangklungremixfullbass.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isSaveNeeded()) {
                    saveCache(fileName);
                }
                break;
            }
            case "com.example.djangklungremixfullbass.AudioCache.action.LOAD_CACHE": {
                // Is a certain filename given for cache file - to be loaded?
                String fileName = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FILENAME");
                // Without a FILENAME extra the current cache file is reloaded. If both are empty,
                // loadFile ignores the request.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }

                loadFile(fileName);
                break;
            }
            case "com.example.djangklungremixfullbass.AudioCache.action.SET_ITEM":
                break;

            case "com.example.djangklungremixfullbass.AudioCache.action.DOWNLOAD": {
                // request downloading of particular URL
                String item = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FROM_URI");
                boolean force = intent.getBooleanExtra("com.example.djangklungremixfullbass.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY_INTENT");
                requestDownload(item, force, autoplay, autoplayIntent);
                break;
            }

            case "com.example.djangklungremixfullbass.AudioCache.action.DELETE": {
                // delete cached file if possible
                String item = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FROM_URI");
                deleteCache(item);
                break;
            }

            default:
                break;
        }

        // Not restarted if killed
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // have onRebind() called when clients bind again
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The same capacity (1024 items) is used for every map this service creates.
     */
    static int getDefaultCapacity() {
        return MAX_CACHED_ITEMS;
    }

    /**
     * Handles messages from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName =
                    intent.getStringExtra("com.example.djangklungremixfullbass.extra.AUDIO_CACHE_FILENAME");

            // An event is handled for the current map when it names the current cache file, or
            // when the current map reports the key as downloaded. A result for a download
            // requested under an earlier cache file can therefore still update this map.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.example.djangklungremixfullbass.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || currentCache.isDownloaded(key))) {
                    final String path = intent.getStringExtra("com.example.djangklungremixfullbass.extra.TO_PATH");

                    currentCache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADING);

                    // add to the downloading list
                    markDownloading(key);

                    // Create a broadcast message about download in progress to all application components
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.djangklungremixfullbass.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", key);
                    broadcast.putExtra("com.example.djangklungremixfullbass.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.example.djangklungremixfullbass.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || currentCache.isDownloaded(key))) {
                    final String path = intent.getStringExtra("com.example.djangklungremixfullbass.extra.TO_PATH");

                    currentCache.setFlag(key, true);
                    currentCache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);

                    // if no autoplay or the pending intent is null, the boolean return value is not needed
                    if (intent.getBooleanExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // start the autoplay target
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // intent has been cancelled by receiver anyway
                            }
                        }
                    }

                    // check if this belongs to currently loaded file - otherwise it's the download part of cache building
                    boolean updateForeground = isCurrent || isPending(key);

                    // remove from downloading list anyway
                    if (downloadingSet != null) {
                        // An emptied set is reset to null. markDownloading and isPending both
                        // handle null.
                        if (downloadingSet.remove(key)) {
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                    }

                    // Create a broadcast message about downloaded status to all application components
                    broadcastDownloaded(key, path);

                    if (updateForeground) {
                        // Drop count
                        foregroundCount--;

                        // The count is clamped to 0 so extra end events can't push it negative.
                        // The pending save starts before stopForeground, while the service is
                        // still in the foreground.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Stop the foreground operation
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // This runs whenever the event names another cache file, even if the current map
                // also handled the event above. The map stored in that other file is then marked
                // by the updater service, not here.
                if (!isCurrent) {
                    final String path = intent.getStringExtra("com.example.djangklungremixfullbass.extra.TO_PATH");
                    // File belongs to another cache; let the updater mark it downloaded there
                    if (cacheFileName != null && !cacheFileName.isEmpty() &&
                        key != null && !key.isEmpty() &&
                        path != null && !path.isEmpty()) {
                        // Launch updater, i.e. a foreground job
                        Intent updater = new Intent("com.example.djangklungremixfullbass.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        // pass on the downloader's extras
                        updater.putExtras(intent.getExtras());

                        // Give the AudioCache destination service filename
                        updater.putExtra("com.example.djangklungremixfullbass.extra.AUDIO_CACHE_FILENAME", cacheFileName);

                        // here the fromUri is used to store the original key
                        updater.putExtra("com.example.djangklungremixfullbass.extra.KEY", key);

                        // the downloaded file
                        updater.putExtra("com.example.djangklungremixfullbass.extra.PATH", path);

                        // start the updater in the foreground
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            }

            // progress of the download is shown in the notification
            else if ("com.example.djangklungremixfullbass.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || currentCache.isDownloaded(key))) {
                    long bytes = intent.getLongExtra("com.example.djangklungremixfullbass.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.djangklungremixfullbass.extra.TOTAL_BYTES", 0);

                    // Name of the file without its folder
                    String fileName = "";

                    final String path = intent.getStringExtra("com.example.djangklungremixfullbass.extra.TO_PATH");
                    // Keeps the text after the last '/', or after the last '\' when there is no
                    // '/'. For example "/data/cache/song.mp3" becomes "song.mp3". A null path
                    // leaves the text empty.
                    if (path != null) {
                        fileName = path;
                        int cut = fileName.lastIndexOf('/');
                        if (cut < 0) {
                            cut = fileName.lastIndexOf('\\');
                        }

                        if (cut >= 0) {
                            fileName = fileName.substring(cut + 1);
                        }
                    }

                    // and update the notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) bytes, false)
                            .build();

                    // Uses the same id as startForeground, so progress replaces the foreground
                    // notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // broadcast from downloader to other interfaces
            else if ("com.example.djangklungremixfullbass.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || currentCache.isDownloaded(key))) {
                    currentCache.setStatus(key, CacheItem.DownloadStatus.CANCELLED);

                    // check if this belongs to currently loaded file - otherwise it's the download part of cache building
                    boolean updateForeground = isCurrent || isPending(key);
                    if (updateForeground) {
                        // remove from downloading list anyway
                        if (downloadingSet != null) {
                            if (downloadingSet.remove(key)) {
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                        }

                        // Drop count
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Stop the foreground operation
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // broadcast from downloader to other interfaces
            else if ("com.example.djangklungremixfullbass.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || currentCache.isDownloaded(key))) {
                    currentCache.setStatus(key, CacheItem.DownloadStatus.ERROR);

                    // Create a broadcast message about the error to all application components - that provided in message
                    String errorText = intent.getStringExtra("com.example.djangklungremixfullbass.extra.ERROR_MESSAGE");
                    // The downloader's error text is passed on when present; otherwise a generic
                    // error is broadcast.
                    if (errorText != null && errorText.length() > 0) {
                        broadcastErrorMessage(key, errorText);
                    } else {
                        // Used when the downloader sent no error text.
                        broadcastError();
                    }

                    // check if this belongs to currently loaded file - otherwise it's the download part of cache building
                    boolean updateForeground = isCurrent || isPending(key);
                    if (updateForeground) {
                        // remove from downloading list anyway
                        if (downloadingSet != null) {
                            if (downloadingSet.remove(key)) {
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                        }

                        // Drop count
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Stop the foreground operation
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle messages from AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.djangklungremixfullbass.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.example.djangklungremixfullbass.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.djangklungremixfullbass.extra.PATH");

                    // if no autoplay or the pending intent is null, the boolean return value is not needed
                    if (intent.getBooleanExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // start the autoplay target
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // intent has been cancelled by receiver anyway
                            }
                        }
                    }

                    // A key this service still tracks as pending lowers foregroundCount. Any other
                    // key only produces the DOWNLOADED broadcast, so listeners see the same event
                    // either way.
                    boolean updateForeground = isPending(key);
                    if (updateForeground) {
                        if (downloadingSet != null) {
                            if (downloadingSet.remove(key)) {
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                        }
                        // Notification by normal way
                        broadcastDownloaded(key, path);
                        // Drop count
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Stop the foreground operation
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            }

            // broadcast from updater to other interfaces
            else if ("com.example.djangklungremixfullbass.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.djangklungremixfullbass.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean updateForeground = isPending(key);
                    if (updateForeground) {
                        if (downloadingSet != null) {
                            if (downloadingSet.remove(key)) {
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                        }

                        // Drop count
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Stop the foreground operation
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // broadcast from updater to other interfaces
            else if ("com.example.djangklungremixfullbass.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.djangklungremixfullbass.extra.KEY");

                if (key != null && key.length() > 0) {
                    // removing from downloading list
                    boolean updateForeground = isPending(key);
                    if (updateForeground) {
                        if (downloadingSet != null) {
                            if (downloadingSet.remove(key)) {
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                        }

                        // Drop count
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Stop the foreground operation
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives messages from AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.djangklungremixfullbass.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FILENAME");
                // Only the result for the file this service asked to save counts; results for
                // other names are ignored. lastSaveTime is stamped at completion, and isSaveNeeded
                // compares against it.
                if (filename != null && filename.equals(savingFileName)) {
                    // stamp saving time at this point
                    lastSaveTime = System.currentTimeMillis();

                    // sends broadcast to other components for state change
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.djangklungremixfullbass.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.djangklungremixfullbass.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    // start possibly loading a new file now
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }


            }
            else if ("com.example.djangklungremixfullbass.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancel and error take the same cleanup path as a successful save, but
                // lastSaveTime is left alone. isSaveNeeded stays true and the next save attempt
                // repeats the work.
                final String filename = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // start loading the pending file
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.example.djangklungremixfullbass.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    // The pending file is loaded even though the save failed, so the switch isn't
                    // held up by a failed write.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // start loading the pending file
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Broadcast receiver receiving messages from AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean doMerge = intent.getBooleanExtra("com.example.djangklungremixfullbass.extra.MERGE_AND_DELETE", false);
                    if (doMerge) {
                        // Merge load. The map registered under the loaded name takes over the
                        // current items and becomes the current map. Its file is then deleted and
                        // never loaded again. Nothing happens if no map is registered under that
                        // name.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                // mark the deleteCallback
                                map.deleteCallback = deleteCallback;
                                // assign the current callback as status change callback
                                map.statusCallback = statusCallback;

                                // Merge direction: current in-memory items go into the loaded map,
                                // and the loaded map is kept.
                                if (map != currentCache && currentCache != null) {
                                    // merge the data
                                    map.mergeFrom(currentCache);
                                }

                                currentCache = map;

                                // Re-register the cache
                                registerCache(currentFileName, currentCache);

                                // finally delete the merged file
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(success -> {
                                        // result is ignored
                                    });

                                    deleteTask.execute(filePath);
                                }

                                // never load this file again
                                markFileNotFound(AudioCacheService.this, filename);

                                // Remove the no longer existing file
                                if (cacheRegistry != null) {
                                    // The map stays current, but its old name must not resolve
                                    // through getCache any more.
                                    cacheRegistry.remove(filename);
                                }

                                // Mark the change for save (coming from map transfer)
                                lastModifiedTime = System.currentTimeMillis();

                                // Finally load leads to build events for other components
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // only if surely, it has been loaded
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);

                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Mark the change for save (coming from map transfer)
                            lastModifiedTime = System.currentTimeMillis();

                            // Finally load leads to build events for other components
                            broadcastLoaded(filename);
                            // loadingFileName is cleared only here and in the cancel, not-found
                            // and error branches. Until then loadFile refuses to load the same
                            // name again.
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    // it's possible to load another file now
                    loadingFileName = "";
                }
            }
            else if ("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FILENAME");

                boolean doMerge = intent.getBooleanExtra("com.example.djangklungremixfullbass.extra.MERGE_AND_DELETE", false);
                if (doMerge) {
                    // A merge source that doesn't exist is remembered, so mergeCache stops asking
                    // for it.
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        // it's possible to load another file now
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.djangklungremixfullbass.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.djangklungremixfullbass.extra.FILENAME");

                // errors of a merge load are ignored
                boolean doMerge = intent.getBooleanExtra("com.example.djangklungremixfullbass.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are dropped silently and not marked as not found, so a later
                // mergeCache retries them.
                if (!doMerge && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    // it's possible to load another file now
                    loadingFileName = "";
                }
            }
        }
    }

    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.djangklungremixfullbass.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String fileUri, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.djangklungremixfullbass.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", fileUri);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String key, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.djangklungremixfullbass.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", key);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.djangklungremixfullbass.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.djangklungremixfullbass.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.djangklungremixfullbass.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.djangklungremixfullbass.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

}
