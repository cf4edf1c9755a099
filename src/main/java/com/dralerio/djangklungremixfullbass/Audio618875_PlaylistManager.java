/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and under the "STATUS" key of a private preferences file, so other components can
 * poll it through readStatus without binding to the service. The static currentPlaylist is the
 * shared result: a successful load or expand stores the new playlist there just before
 * broadcasting, and a save writes whatever it holds. Cancel requests are caught in onStartCommand,
 * which sets the cancelled flag and cancels the live loader or expander while the worker is still
 * busy.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618875_PlaylistManager extends IntentService {

    public Audio618875_PlaylistManager() {
        super("Audio618875_PlaylistManager");
    }

    public static final String BROADCAST_PREFIX = "com.example.djangklungremixfullbass.Audio618875.PlaylistManager.broadcast.";
    public static final String ACTION_PREFIX = "com.example.djangklungremixfullbass.Audio618875.PlaylistManager.action.";
    public static final String EXTRA_PREFIX = "com.example.djangklungremixfullbass.PlaylistManager.extra.";

    // Actions

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME"; // Filename to save or load
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS"; // Max age in msecs of playlist on disk
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS"; // Report if error is a failure to save or load playlist
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID"; // ID of loaded playlist in case something goes wrong or successfully expanded on broadcast

    // When expanding
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID"; // Resource of list of audio files to add to the playlist that will replace existing one
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID"; // Resource of titles for audio items
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID"; // Resource of descriptions for audio items
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID"; // Resource of track types for audio items
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING"; // flag to if need to save new playlist after expanding

    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored text goes back
     * through valueOf, so it must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.djangklungremixfullbass.Audio618875.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs!=null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus( context) == PlaylistStatus.EXPANDING);
    }
    /**
     * These checks read the persisted value, not the service's field, so they need only a
     * ContextWrapper and still see the last recorded step after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus( context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus( context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The shared playlist is a static field, so there is one per process and it outlives service
     * instances; the broadcast helpers below write it on the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio618875_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio618875_PlaylistManager.currentPlaylist;
    }

    /**
     * These are written on the worker thread and read by onStartCommand and onDestroy on the main
     * thread; volatile lets a cancel see the loader or expander the running job created.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.example.djangklungremixfullbass.Audio618875.PlaylistManager.";
    }

    /**
     * A max age of 0 switches off the freshness test in loadPlaylist, which only runs for a limit
     * above zero, so this intent accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio618875_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,(long)0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist sets SAVING before it creates its loader, so a save in progress is not
        // flagged here; a loader still loading is marked CANCELLED, which the LOAD branch checks
        // after loadPlaylist returns.
        if(status != PlaylistStatus.SAVING) {
            if(playlistStore !=null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if(expander !=null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback, 24*60*60*1000 = 86,400,000 ms, applies only when the extra is
                // absent.
                long maxMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,(long)24*60*60*1000); // Default of one day
                // The error broadcast omits EXTRA_FILENAME when the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxMilliSecs);

                // Checked after the load returns: a cancel flag, a loader marked CANCELLED, or an
                // expander left cancelled by an earlier EXPAND in this instance all make the
                // outcome CANCELLED_LOADING, even when a playlist was read.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())||(expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // A null result is sent as PLAYLIST_NOT_LOADED with the status loadPlaylist left:
                // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported an
                // error without throwing.
                if(loaded!=null) {
                    broadcastPlaylistLoaded(loaded, filename);
                } else {
                    broadcastPlayListNotLoaded( filename);
                }
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Missing ids fall back to 0; the arrays are only read when a current playlist
                // exists, and getStringArray throws Resources.NotFoundException for an id with no
                // resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-name test, so with the flag set savePlaylist
                // later reports ERROR_SAVING after the expanded playlist is already published.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);


                // Expansion builds on the shared playlist, so EXPAND needs an earlier load or
                // setCurrentPlaylist; with none it ends in ERROR_EXPANDING with no playlist id.
                Playlist current = Audio618875_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if(current!=null) {
                    playlistId = current.id;
                }
                Playlist newPlaylist = null;
                Resources res = null;
                if (cancelled && current != null) {
                    // Reported here; the checks below then report no second error
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                } else if (current != null) {
                    // We have an existing playlist to expand, create newPlaylist by expanding it
                    res = getResources();
                    if (res != null) {
                        // The rebuilt playlist keeps the current id and title, and the fields
                        // copied below carry index, shuffle and repeat modes, position and owner
                        // across.
                        expander = new Playlist.PlaylistExpander(current.id,current.title);
                        if(expander!=null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.currentIndex = current.getCurrentIndex();
                            expander.shuffleMode = (current.shuffleMode);
                            expander.repeatMode = current.repeatMode;
                            expander.position = current.position;
                            expander.ownerClassName = current.ownerClassName;
                            newPlaylist = expander.addTracks(files, titles, descriptions,trackTypes).build();
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                    return;

                }
                // onStartCommand may cancel the expander while addTracks or build runs; that
                // outcome takes precedence over any playlist built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                    return;
                }
                // AudioService hears of the new playlist first, the broadcast then makes it the
                // shared current playlist, and only then is it saved, so a failed save leaves the
                // expansion in place with status ERROR_SAVING.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
                return;


            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The playlist saved is whatever the shared field holds when this job runs, not
                // when it was queued; savePlaylist reports a null playlist or name as
                // ERROR_SAVING.
                Playlist current = Audio618875_PlaylistManager.getCurrentPlaylist();
                savePlaylist(current,filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Field and preferences are updated together so EXTRA_STATUS in broadcasts matches readStatus;
     * commit writes synchronously before the broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS",status);
    }

    private void persistStatus(String variableName, PlaylistStatus o) {
        SharedPreferences prefs = getSharedPreferences("com.example.djangklungremixfullbass.Audio618875.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(variableName, o.name());
                editor.commit();
            }
        }
    }


    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        // Set again here because EXPAND arrives with status EXPANDED; this also keeps onDestroy
        // from cancelling the loader created next.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(p);
        if(playlistStore==null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        if(p == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before sending, so a receiver calling getCurrentPlaylist
        // sees the loaded one.
        Audio618875_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_PLAYLIST_ID,p.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlayListNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        if(p==null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio618875_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra(EXTRA_PLAYLIST_ID,p.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load, expand and save failures all share this action; receivers tell them apart by
     * EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if(filename!=null) {
            intent.putExtra(EXTRA_FILENAME,filename);
        }
        if(playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads a playlist from disk and returns it.  Otherwise returns null.
     * One can  distinguish a load failure from a file that was not found nor edited within
     * the last maxMilliSecs using the <code>status</code> member variable.
     *
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxMilliSecs) {

        Playlist loaded = null;
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore == null) {
            return loaded;
        }
        try {
            // now is read before load, so loading time does not add to the age. Example with the
            // one-day limit: a file last modified 25 hours earlier gives age 90,000,000 >
            // 86,400,000, so the status becomes STALE and null is returned.
            long now = System.currentTimeMillis();

            playlistStore.load(this,filename);
            // A cancel or loader error returns null without changing the status, which stays
            // LOADING.
            if(playlistStore.isCancelled() || playlistStore.hasError()) {
                return loaded;
            }
            long age = now - playlistStore.lastModifiedMillis;
            if( maxMilliSecs > 0) {
                // A negative age, from a file stamped later than now, counts as stale too.
                if (age < 0 || age > maxMilliSecs) {
                    setStatus(PlaylistStatus.STALE);
                    return loaded;
                }
            }
            loaded = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before the caller's cancel check, so it can hear of a
            // load the caller then reports as cancelled.
            AudioService.onPlaylistLoaded(loaded);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so
        // CANCEL reaches the job already running on the worker. cancelled is never reset, so it
        // holds for the rest of this instance; the CANCEL intent is still queued and
        // onHandleIntent ignores it.
        if(intent!=null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();

            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
