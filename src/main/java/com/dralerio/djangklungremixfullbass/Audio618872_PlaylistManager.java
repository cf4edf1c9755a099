/*
 * Runs playlist load, expand and save jobs as an IntentService, so request intents are handled one
 * at a time on a worker thread, and each outcome is reported as a local broadcast. A LOAD reads a
 * playlist file and stores the result in the static current playlist. An EXPAND uses that playlist
 * as a template and builds a new one from four string-array resources. A SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so static helpers can query progress from other components. A CANCEL intent is
 * acted on in onStartCommand, on the main thread, as soon as it arrives.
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

public class Audio618872_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts share the first prefix, which getKeyPrefix returns. Extras use the
	 * second prefix, and the third names the preferences file that holds the status.
	 */
	public static final String AUDIO618872_PLAYLISTMANAGER_BROADCAST_DOMAIN = "com.example.djangklungremixfullbass.Audio618872.PlaylistManager.";
	public static final String AUDIO618872_PLAYLISTMANAGER_EXTRA_DOMAIN = "com.example.djangklungremixfullbass.PlaylistManager.";
	public static final String AUDIO618872_PLAYLISTMANAGER_PREFERENCES = "com.example.djangklungremixfullbass.Audio618872.PlaylistManager";
	public static final String AUDIO618872_PLAYLISTMANAGER_ACTION_LOAD = AUDIO618872_PLAYLISTMANAGER_BROADCAST_DOMAIN + "action.LOAD";
	public static final String AUDIO618872_PLAYLISTMANAGER_ACTION_EXPAND = AUDIO618872_PLAYLISTMANAGER_BROADCAST_DOMAIN + "action.EXPAND";
	public static final String AUDIO618872_PLAYLISTMANAGER_ACTION_SAVE = AUDIO618872_PLAYLISTMANAGER_BROADCAST_DOMAIN + "action.SAVE";
	public static final String AUDIO618872_PLAYLISTMANAGER_ACTION_CANCEL = AUDIO618872_PLAYLISTMANAGER_BROADCAST_DOMAIN + "action.CANCEL";
	
	public static final String AUDIO618872_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = AUDIO618872_PLAYLISTMANAGER_BROADCAST_DOMAIN + "broadcast." + "PLAYLIST_LOADED";
	public static final String AUDIO618872_PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = AUDIO618872_PLAYLISTMANAGER_BROADCAST_DOMAIN + "broadcast." + "PLAYLIST_NOT_LOADED";
	public static final String AUDIO618872_PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = AUDIO618872_PLAYLISTMANAGER_BROADCAST_DOMAIN + "broadcast." + "PLAYLIST_EXPANDED";
	public static final String AUDIO618872_PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = AUDIO618872_PLAYLISTMANAGER_BROADCAST_DOMAIN + "broadcast." + "PLAYLIST_SAVED";
	public static final String AUDIO618872_PLAYLISTMANAGER_BROADCAST_ERROR = AUDIO618872_PLAYLISTMANAGER_BROADCAST_DOMAIN + "broadcast." + "ERROR";
	  
	public static final String AUDIO618872_PLAYLISTMANAGER_EXTRA_FILENAME = AUDIO618872_PLAYLISTMANAGER_EXTRA_DOMAIN + "extra." + "FILENAME";
	public static final String AUDIO618872_PLAYLISTMANAGER_EXTRA_STATUS = AUDIO618872_PLAYLISTMANAGER_EXTRA_DOMAIN + "extra." + "STATUS";
	public static final String AUDIO618872_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = AUDIO618872_PLAYLISTMANAGER_EXTRA_DOMAIN + "extra." + "PLAYLIST_ID";
	public static final String AUDIO618872_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = AUDIO618872_PLAYLISTMANAGER_EXTRA_DOMAIN + "extra." + "MAX_AGE_MILLISECS";
	public static final String AUDIO618872_PLAYLISTMANAGER_EXTRA_FILES_RES_ID = AUDIO618872_PLAYLISTMANAGER_EXTRA_DOMAIN + "extra." + "FILES_RES_ID";
	public static final String AUDIO618872_PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = AUDIO618872_PLAYLISTMANAGER_EXTRA_DOMAIN + "extra." + "TITLES_RES_ID";
	public static final String AUDIO618872_PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = AUDIO618872_PLAYLISTMANAGER_EXTRA_DOMAIN + "extra." + "DESCRIPTIONS_RES_ID";
	public static final String AUDIO618872_PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = AUDIO618872_PLAYLISTMANAGER_EXTRA_DOMAIN + "extra." + "TRACK_TYPES_RES_ID";
	public static final String AUDIO618872_PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = AUDIO618872_PLAYLISTMANAGER_EXTRA_DOMAIN + "extra." + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Key under which setStatus stores PlaylistStatus.name(); readStatus turns it back with valueOf.
	 */
	public static final String AUDIO618872_PLAYLISTMANAGER_PREFERENCE_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread but read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. savePlaylist replaces it with a saving loader, so a later CANCEL acts on the
	 * save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every later intent this
	 * instance handles sees it as true.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it, EXPAND reads it as
	 * the template, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
	public Audio618872_PlaylistManager() {
		super("Audio618872_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check, so any
	 * readable file is accepted.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent load = new Intent( AUDIO618872_PLAYLISTMANAGER_ACTION_LOAD, null,
				context, Audio618872_PlaylistManager.class );
		load.putExtra( AUDIO618872_PLAYLISTMANAGER_EXTRA_FILENAME, filename );
		load.putExtra( AUDIO618872_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, (long) 0 );
		return load;
	}

	/**
	 * Returns null unless the file loaded and is fresh enough. Age is measured from a time taken
	 * before loading, and a negative age (a modification time later than that) also counts as
	 * stale. Example: with a max age of 86,400,000 ms, a file changed two days earlier has an age
	 * of 172,800,000, so the status becomes STALE and null is returned. A load that was cancelled
	 * or has an error leaves the status unchanged.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load( Audio618872_PlaylistManager.this, filename );
				if ((! loader.isCancelled()) && (! loader.hasError())) {
					long fileAgeMillis = now - loader.lastModifiedMillis;
					if ( (maxAgeMilliSecs > 0) &&
							((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMilliSecs))) {
						setStatus( PlaylistStatus.STALE );
					} else {
						playlist = loader.getPlaylist( Audio618872_PlaylistManager.this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
			} catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored name is no
	 * longer a PlaylistStatus constant, so renaming constants breaks values that were saved earlier.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String value = null;
		SharedPreferences settings = context.getSharedPreferences( AUDIO618872_PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE );
		if ((settings != null)
				&& (settings.contains( AUDIO618872_PLAYLISTMANAGER_PREFERENCE_STATUS ))) {
			value = settings.getString( AUDIO618872_PLAYLISTMANAGER_PREFERENCE_STATUS,
					PlaylistStatus.UNKNOWN.name() );
			result = PlaylistStatus.valueOf( value );
		}
		return result;
	}
	
	/**
	 * Every action and broadcast name starts with this prefix, so receivers can match on it.
	 */
	public static String getKeyPrefix() {
		return AUDIO618872_PLAYLISTMANAGER_BROADCAST_DOMAIN;
	}
	
	/**
	 * Lets other code supply the template for EXPAND, or the playlist for SAVE, without a LOAD.
	 */
	static void setCurrentPlaylist( Playlist p ) {
		currentPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance( Audio618872_PlaylistManager.this );
	}

	@Override public void onDestroy() {
		// A running save is left to finish when the service is destroyed. Otherwise an active load
		// or save is marked cancelled, and an expander that has started or is running is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ( (loader != null) && 
					((loader.isLoading()) || (loader.isSaving())) ) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if ((expander != null) && 
			((expander.isStarted()) || (expander.isRunning())) ) {
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null) {
			String action = intent.getAction();
			// Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never
			// overlap within this service.
			if (AUDIO618872_PLAYLISTMANAGER_ACTION_LOAD.equals( action )) {
				setStatus( PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						AUDIO618872_PLAYLISTMANAGER_EXTRA_FILENAME );
				// default to one day.
				// zero or negative values mean the playlist never counts as stale.
				long maxAgeMillis = intent.getLongExtra(
						AUDIO618872_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 1L * 24 * 60 * 60 * 1000 );
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && ("".equals( filename ) == false)) {
					Playlist playlist = loadPlaylist( filename, maxAgeMillis);
					// A result is broadcast only if nothing was cancelled. Otherwise the outcome
					// becomes CANCELLED_LOADING, even when a playlist was read.
					if ((! cancelled) &&
							((loader == null) || (loader.isCancelled() == false)) &&
							((expander == null) || (expander.isCancelled() == false)) ) {
						if (playlist == null) {
							Intent notLoaded = new Intent();
							notLoaded.setAction( AUDIO618872_PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory( Intent.CATEGORY_DEFAULT );
							// The status tells receivers why nothing was loaded, for example STALE
							// or NOT_FOUND.
							notLoaded.putExtra( AUDIO618872_PLAYLISTMANAGER_EXTRA_STATUS,
									status.name() );
							notLoaded.putExtra( AUDIO618872_PLAYLISTMANAGER_EXTRA_FILENAME, filename );
							broadcastManager.sendBroadcast( notLoaded );
						} else if (playlist != null) {
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction( AUDIO618872_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory( Intent.CATEGORY_DEFAULT );
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							playlistLoaded.putExtra( AUDIO618872_PLAYLISTMANAGER_EXTRA_FILENAME, filename );
							playlistLoaded.putExtra( AUDIO618872_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast( playlistLoaded );
						}
					} else {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						sendError(filename, null );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					sendError(filename, null );
				}
			} else if (AUDIO618872_PLAYLISTMANAGER_ACTION_EXPAND.equals( action )) {
				setStatus( PlaylistStatus.EXPANDING );
				Resources appResources = null;
				Playlist playlist = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[]trackTypes = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				String playlistId = "";
				boolean saveAfter = false;
				// Without a current playlist nothing can be expanded, and the error then carries
				// neither filename nor id.
				Playlist template = currentPlaylist;
				if (template != null) {
					playlistId = template.id;
					// All four resource id extras must name string-array resources. Each array is
					// read whole and passed to addTracks in this order.
					filesResId = intent.getIntExtra(
							AUDIO618872_PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0 );
					titlesResId = intent.getIntExtra(
							AUDIO618872_PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0 );
					descriptionsResId = intent.getIntExtra(
							AUDIO618872_PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0 );
					trackTypesResId = intent.getIntExtra(
							AUDIO618872_PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0 );
					filename = intent.getStringExtra(
							AUDIO618872_PLAYLISTMANAGER_EXTRA_FILENAME );
					// Saving follows only if the flag is set and the filename is not empty. A null
					// filename still passes this test and then ends in savePlaylist as
					// ERROR_SAVING.
					saveAfter = (!"".equals( filename ))
						&& intent.getBooleanExtra(
							AUDIO618872_PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false );
					// A cancel that arrived before expansion started skips it. The later checks
					// then send nothing more, because playlist stays null and cancelled is set.
					if (cancelled) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						sendError( null, template.id );
					} else if (template != null) {
						appResources = this.getResources();
						if (appResources != null) {
							expander = new Playlist.PlaylistExpander(template.id, template.title);
							if ( expander != null) {
								files = appResources.getStringArray( filesResId);
								titles = appResources.getStringArray( titlesResId);
								descriptions = appResources.getStringArray( descriptionsResId);
								trackTypes = appResources.getStringArray( trackTypesResId);
								// The template's descriptive fields are copied, so the built
								// playlist keeps the same id, title and metadata.
								expander.groupTitle = template.groupTitle;
								expander.author = template.author;
								expander.imageUrlString = template.imageUrlString;
								expander.genre = template.genre;
								expander.ownerClassName = template.ownerClassName;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// An expander cancelled during addTracks or build takes precedence over any
					// playlist it returned.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						sendError( null, playlistId );
					} else if (playlist != null) {
						setStatus( PlaylistStatus.EXPANDED);
						// AudioService is notified first. currentPlaylist is then replaced before
						// the broadcast, so a following SAVE writes the expanded playlist.
						AudioService.onPlaylistExpanded( playlist );
						if (playlist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction( AUDIO618872_PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							playlistExpanded.putExtra( AUDIO618872_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast( playlistExpanded );
						}
						if (saveAfter) {
							savePlaylist( playlist, filename );
						}
					} else if (! cancelled) {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						sendError( null, playlistId );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					sendError( null, null );
				}
			} else if (AUDIO618872_PLAYLISTMANAGER_ACTION_SAVE.equals( action )) {
				// Saves whatever currentPlaylist holds at this moment. If that is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				String filename = intent.getStringExtra(
						AUDIO618872_PLAYLISTMANAGER_EXTRA_FILENAME );
				savePlaylist( currentPlaylist, filename );
			} else if (AUDIO618872_PLAYLISTMANAGER_ACTION_CANCEL.equals( action )) {

			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Called on the main thread as each intent arrives, so a CANCEL reaches the running loader
		// or expander while the worker is still busy. It then asks the service to stop. The intent
		// is still passed to super, where the worker's CANCEL branch does nothing.
		if ((intent != null)
				&& (AUDIO618872_PLAYLISTMANAGER_ACTION_CANCEL.equals( intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		} 
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * These helpers read the stored status, so they reflect the last value any instance wrote,
	 * even after the service has stopped.
	 */
	static boolean isExpanding( ContextWrapper context ) {
		return (readStatus( context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus value = readStatus( context );
		return ((value == PlaylistStatus.LOADING) ||
				(value == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus value = readStatus( context );
		return ((value == PlaylistStatus.SAVING) ||
				(value == PlaylistStatus.EXPANDING));
	}	
	
	/**
	 * Needs a playlist and a non-empty filename. If either is missing, or the write throws
	 * IOException, it ends with ERROR_SAVING and an error broadcast carrying the filename. On
	 * success it returns early after SAVED and the saved broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ((playlist != null) && (filename != null) && ("".equals( filename ) == false)) {
			setStatus( PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);	
			if (loader == null) {
				return;
			}
			try {
				loader.save( Audio618872_PlaylistManager.this, filename );
				setStatus( PlaylistStatus.SAVED);
				sendPlaylistSaved( filename );
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING);
		sendError(filename, null );
	}

	/**
	 * Keeps the field and the stored value in step. sendError reads the field, so the status must
	 * be set before an error is sent.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		status = newStatus;
		saveStatus( AUDIO618872_PLAYLISTMANAGER_PREFERENCE_STATUS, newStatus);
	}

	private void sendPlaylistSaved( String filename ) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction( AUDIO618872_PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED );
		playlistSaved.addCategory( Intent.CATEGORY_DEFAULT );
		playlistSaved.putExtra( AUDIO618872_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast( playlistSaved );
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences( AUDIO618872_PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE );
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString( key, newStatus.name() );
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as setStatus returns.
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when given, so receivers must expect either to be
	 * absent.
	 */
	private void sendError( String filename, String playlistId ) {
		Intent error = new Intent();
		error.setAction( AUDIO618872_PLAYLISTMANAGER_BROADCAST_ERROR );
		error.addCategory( Intent.CATEGORY_DEFAULT );
		error.putExtra( AUDIO618872_PLAYLISTMANAGER_EXTRA_STATUS,
				status.name());
		if (filename != null) {
			error.putExtra( AUDIO618872_PLAYLISTMANAGER_EXTRA_FILENAME, filename );
		}
		if (playlistId != null) {
			error.putExtra( AUDIO618872_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID,
					playlistId );
		}
		broadcastManager.sendBroadcast( error );
	}
	
	/**
	 * Null until a LOAD, EXPAND or setCurrentPlaylist has stored a playlist in this process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
