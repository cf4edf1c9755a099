/*
 * Keeps a download record for each track (pinned flag, file name, progress and status) in a
 * LinkedHashMap kept in access order. A get moves an entry to the newest end, and a put past the
 * capacity evicts the oldest entry and deletes its file on a background FileDeleteTask. Setters
 * and getters synchronize on the map, while the status setters call statusCallback outside the
 * lock and only when the status really changed. load and save convert the whole map to and from a
 * JSON object holding an items array, and mergeFrom folds another map's entries in.
 */
package com.dralerio.djangklungremixfullbass;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by key (the track uri), kept in least recently used order. Files of the
 * entries live in the cache folder; beyond the capacity the least recently used entry is dropped
 * and its file deleted. The map is saved to and loaded from a JSON file in app storage.
 */
public class AudioCacheMap {
    /**
     * Receives the evicted entry's key (in the parameter named fileName), the full path of its
     * file and whether the delete worked; it is not called when the file did not exist.
     */
    public interface DeleteCallback {
        void onDeleted(String fileName, String filePath, boolean success);
    }

    /**
     * With capacity 0, any entry put into it is evicted at once, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String CACHE_FOLDER = "audio_cache";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public StatusListener statusCallback;
    public DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * Built with accessOrder true: get and put reorder entries, while containsKey and iteration do
     * not.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 3 and three entries, putting a fourth key
                // makes the size 4 > 3, and the least recently used entry is removed. Entries read
                // from a file or merged in count too, so loading more entries than the capacity
                // drops the earliest ones read and deletes their files.
                if (size() > AudioCacheMap.this.capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * The cache folder in app storage, null while no context is known.
     */
    static File getCacheFolder() {
        Context context = ConnectionUtils.getContext();
        return context != null ? new File(context.getFilesDir(), CACHE_FOLDER) : null;
    }

    private void deleteFile(final String key, CacheItem item) {
        // An entry with no file name, or whose file is already gone, is dropped without any
        // callback.
        if (item.fileName.length() > 0) {
            final String path = new File(getCachePath(), item.fileName).getPath();
            if (new File(path).exists()) {
                // The delete runs on FileDeleteTask, and deleteCallback is read only when it
                // finishes, so the callback in place at that time is the one told.
                new FileDeleteTask(success -> {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(key, path, success);
                    }
                }).execute(path);
            }
        }
    }

    private CacheItem obtain(String key) {
        // Creates a fresh entry for an unknown key, so every setter also inserts the key and may
        // evict the oldest entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.DownloadStatus status) {
        // Read once into a local so the null check and the call see the same listener.
        StatusListener listener = statusCallback;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Reads the entries of the file into this map.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    public void load(Context context, String fileName, Cancelable cancelable) throws IOException {
        String text;
        // A missing file raises FileNotFoundException, which AudioCacheUpdater treats as an empty
        // cache.
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // A cancel during the read returns without touching the map; a cancel during
                // parsing keeps the entries already put.
                if (cancelable != null && cancelable.isCancelled()) {
                    return;
                }
                out.write(buffer, 0, count);
            }
            text = new String(out.toByteArray(), UTF_8);
        } finally {
            in.close();
        }

        try {
            JSONArray array = new JSONObject(text).getJSONArray("items");
            // The lock is held only while entries are put, not while the file is read.
            synchronized (this) {
                for (int i = 0; i < array.length(); ++i) {
                    if (cancelable != null && cancelable.isCancelled()) {
                        return;
                    }
                    JSONObject entry = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.pinned = entry.optBoolean("pinned", false);
                    item.fileName = entry.optString("fileName", "");
                    item.progress = entry.optInt("progress", 0);
                    // An unknown status name makes valueOf throw IllegalArgumentException, which
                    // becomes the same IOException as bad JSON.
                    item.status = CacheItem.DownloadStatus.valueOf(entry.optString("status", "NONE"));
                    // a download that was running when saved is queued again
                    if (item.status == CacheItem.DownloadStatus.DOWNLOADING) {
                        item.status = CacheItem.DownloadStatus.QUEUED;
                    }
                    // A missing key makes getString throw JSONException; entries put before it
                    // stay in the map.
                    items.put(entry.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid cache file " + fileName, e);
        }
    }

    /**
     * Writes the entries of this map into the file, unless cancelled first.
     */
    public void save(Context context, String fileName, Cancelable cancelable) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Entries are copied into JSON under the lock in least recently used order, so a later
            // load puts them back in that order; the file is written after the lock is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("pinned", item.pinned);
                    object.put("fileName", item.fileName);
                    object.put("progress", item.progress);
                    object.put("status", item.status.name());
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // Cancelled after copying: the file is left as it was.
        if (cancelable != null && cancelable.isCancelled()) {
            return;
        }

        String text;
        try {
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // MODE_PRIVATE replaces the file's earlier content.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Marks the entry downloaded (pinned) or not.
     */
    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).pinned = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress and status are set under one lock; listeners hear only of a real status change, so
     * DOWNLOADING to DOWNLOADING with new progress sends nothing.
     */
    public void setProgressStatus(String key, int progress, CacheItem.DownloadStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    public void setStatus(String key, CacheItem.DownloadStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * The status of the entry, NONE when there is none.
     */
    public synchronized CacheItem.DownloadStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.DownloadStatus.NONE;
    }

    /**
     * True when the map has an entry for the key.
     */
    public synchronized boolean isCached(String key) {
        // A null key gives false; containsKey does not count as a use, so the entry's place in
        // eviction order stays the same.
        return key != null && items.containsKey(key);
    }

    /**
     * True when the entry is marked downloaded (pinned).
     */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * The full path of the entry's file, "" when it has none.
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        // Only the name is stored, so the path is rebuilt from the current cache folder each time.
        return new File(getCachePath(), item.fileName).getPath();
    }

    /**
     * The path of the cache folder, "" while no context is known.
     */
    public String getCachePath() {
        File folder = getCacheFolder();
        return folder != null ? folder.getPath() : "";
    }

    /**
     * The path the key is downloaded to: its present file, or a new name made of the uri's hash
     * and last path segment.
     */
    public synchronized String getDownloadPath(String key) {
        CacheItem item = items.get(key);
        String fileName = item != null ? item.fileName : "";
        if (fileName.length() == 0) {
            // For example, a key whose last path segment is "my song.mp3" gives the hexadecimal of
            // key.hashCode(), an underscore and "my_song.mp3". Characters other than letters,
            // digits, dot, underscore and dash become underscores, and a key with no path segment
            // uses "audio". Nothing is stored until setDownloadPath is called.
            String segment = Uri.parse(key).getLastPathSegment();
            if (segment == null || segment.length() == 0) {
                segment = "audio";
            }
            fileName = Integer.toHexString(key.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return new File(getCachePath(), fileName).getPath();
    }

    /**
     * Records the file of the entry; only its name is kept, the folder is the cache folder.
     */
    public synchronized void setDownloadPath(String key, String path) {
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * The name of the entry's file in the cache folder, "" when it has none.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The entry of the key, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unlike the setters, an unknown key is not added here.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes over the entries of the other map. Where both have an entry, the other's progress and
     * status (unless NONE) win; the entry stays pinned if either is and keeps a file name if either
     * has one.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its lock first, and only then is this map
        // locked, so this method never holds both locks at once.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem source = entry.getValue();
                CacheItem target = items.get(entry.getKey());
                if (target == null) {
                    // A new key takes the copy itself; like any put, this can evict this map's
                    // oldest entry.
                    items.put(entry.getKey(), source);
                } else {
                    if (source.status != CacheItem.DownloadStatus.NONE) {
                        target.status = source.status;
                    }
                    target.progress = source.progress;
                    target.pinned = target.pinned || source.pinned;
                    if (source.fileName.length() > 0) {
                        target.fileName = source.fileName;
                    }
                }
            }
        }
    }
}
