/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a larger playlist from the current one plus string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in the
 * volatile status field and in SharedPreferences, so static helpers such as isLoading can query
 * progress without a service instance. Results go out as local broadcasts carrying the filename,
 * playlist id or status. The static currentPlaylist is shared by the actions: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it. CANCEL is intercepted in onStartCommand on the main
 * thread, which flags cancellation and stops the service while a queued action may still be
 * running.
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

public class Audio618874_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance in the process and is what EXPAND and SAVE
	 * operate on.
	 */
	private static Playlist currentPlaylist;
	
	// also persisted to SharedPreferences, see readStatus()
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	private static final String CLASS_NAMESPACE = "com.example.djangklungremixfullbass.Audio618874.PlaylistManager";
	private static final String ACTION_PREFIX = CLASS_NAMESPACE + ".";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private LocalBroadcastManager broadcastManager;

    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = "com.example.djangklungremixfullbass.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.example.djangklungremixfullbass.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.djangklungremixfullbass.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the operation
     * in progress from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private static final String EXTRA_PLAYLIST_ID = "com.example.djangklungremixfullbass.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.example.djangklungremixfullbass.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.djangklungremixfullbass.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.djangklungremixfullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.djangklungremixfullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.djangklungremixfullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_KEY = "STATUS";


	public Audio618874_PlaylistManager() {
		super("Audio618874_PlaylistManager");
	}
	
	/**
	 * Creates an intent that makes this service perform action LOAD for the given file,
	 * without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio618874_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Set explicitly to zero because onHandleIntent falls back to a one-day limit when this
		// extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns a playlist only when loading finishes without cancellation or error and passes the
	 * age check; otherwise it returns null, which onHandleIntent turns into PLAYLIST_NOT_LOADED or
	 * a cancellation error.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Captured before load() so the age is measured from when loading began.
				long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
					// Example: maxAge 86400000 and a file last modified two days earlier gives age
					// 172800000, which exceeds maxAge and yields STALE and null; a negative age, a
					// modification time after now, is stale too.
					long age = now - loader.lastModifiedMillis;
					// a non-positive maximum age accepts any saved playlist
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught ahead of the broader IOException so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last written by writeStatus, defaulting to UNKNOWN when none is stored;
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(CLASS_NAMESPACE, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS_KEY))
        	status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	return status;
	}
	
	public static String getActionPrefix() {
		return CLASS_NAMESPACE + ".";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a null playlist or a null or empty filename before touching storage; otherwise
		// the playlist is wrapped in a new loader, which also becomes the loader that cancellation
		// sees.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

				} catch (IOException e) {
                    e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);

				}
			}
		}
	}
	
	/**
	 * Every status change goes through here so the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void writeStatus(String field, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(CLASS_NAMESPACE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(field, status.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the failure status first for receivers to learn
		// which kind of failure occurred.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so a caller polling isLoading or isSaving
	 * during an expansion gets true from either.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled, so every broadcast method can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone so the write can finish; the expander is
		// cancelled whenever it has started or is running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// IntentService delivers queued intents here one at a time on its worker thread, so
		// actions never overlap each other, though CANCEL can arrive concurrently through
		// onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
                    final Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the load result; the expander check looks
					// at whatever expander an earlier EXPAND left in the field.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p == null) {

						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE or
						// NOT_FOUND.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else {
                        Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist.
						currentPlaylist = p;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(i);

					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once into a local so this branch works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Audio618874_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check; if saving is requested, savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current id and title plus the metadata
							// copied below, and addTracks receives the four string arrays named by
							// the resource ids.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = currentPlaylist.folder;
								expander.groupTitle = currentPlaylist.groupTitle;
								expander.author = currentPlaylist.author;
								expander.imageUrlString = currentPlaylist.imageUrlString;
								expander.ownerClassName = currentPlaylist.ownerClassName;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
                    // A null expander means expansion never started, so only a cancelled expander
                    // leads to the CANCELLED_EXPANDING branch.
                    if (expander == null || !expander.isCancelled()) {
                        if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded p, which becomes current just
                            // below.
                            AudioService.onPlaylistExpanded(p);
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio618874_PlaylistManager.currentPlaylist = p;
								i.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(i);
							}
							// Runs after currentPlaylist and the broadcast are updated; the save
							// sets its own SAVING, SAVED or ERROR_SAVING status.
							if (saveAfterExpanding) {
								savePlaylist(p, filename);
							}
						} else if (!cancelled) {
							// Reached only when cancelled is unset, because the early cancel
							// branch has already broadcast CANCELLED_EXPANDING with p left null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so neither a filename
					// nor an id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so CANCEL takes effect at once
    	// instead of waiting behind the running action.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which applies its own cancellation
			// conditions to the loader and expander.
			stopSelf();
		}
    	// The CANCEL intent is still passed on and later reaches onHandleIntent, where it does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
