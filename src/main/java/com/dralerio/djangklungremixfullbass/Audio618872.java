/*
 * Runs an audio playlist screen. It loads or builds a playlist through a separate playlist manager
 * service, shows it in a RecyclerView, and controls playback by sending intents to a bound audio
 * service. Results come back as local broadcasts: the playlist manager reports load, expand and
 * save outcomes, and the audio service reports state, position, title and errors, which the
 * receivers turn into seek bar, time, title and button updates. A second bound service keeps a
 * download cache, and a background task brings each track's cache status in line with the cache
 * files and the current playback. Most actions do nothing until the service is bound and the
 * playlist is loaded, since the shared fields playlist, audioService and the bound flags tie these
 * paths together.
 */
package com.dralerio.djangklungremixfullbass;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio618872
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not chosen yet. onCreate replaces it with the default player type, and sharing uses
     * it to name the player when no track text is available.
     */
    int playerType = -1;

    /**
     * Track whose info is being fetched for the progress dialog. It is saved in the instance state
     * so a recreated screen knows a lookup was under way, and it is cleared once the info is shown
     * or the lookup is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info lookup, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Stream uri whose last info lookup failed with error code -3 or -1. isNewHtml compares
     * against it so that uri skips the network lookup next time. Declared volatile so a write made
     * on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * A tone request waiting on a permission round trip: its request code and track position, both
     * -1 when nothing is waiting. Together they carry the request across the system settings
     * screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Read from preferences in onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * The screen's own copy of the playlist. The audio service may hold this same instance or a
     * different one, and isPlayingPlaylist compares the two by content.
     */
    private Playlist playlist;
    /**
     * A single toast reused by showToast, so quick repeated messages replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Taken from the binder in onServiceConnected; null before that and after onDestroy. Nearly
     * every playback action checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Current cache reconciliation task. startCacheSync cancels it before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onCreate. onStart and onStop use it to register and unregister the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Views found lazily and then cached. onStop drops seekBar and trackTitleView so they are
     * looked up again after the screen comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh menu item, held only when needRefreshAction kept it in the menu. While it is null,
     * startRefreshAnimation defers the animation instead of starting it.
     */
    private MenuItem refreshItem;
    /**
     * Root of the inflated track info layout. onPrepareDialog fills it, and onSaveInstanceState
     * reads the scroll position from it.
     */
    private View trackInfoView;
    private CacheEventListener cacheEventListener;
    /**
     * Toolbar swatch color, also used as the music controls background.
     */
    private int toolbarColor;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected and false again on disconnect or
     * unbind. serviceBinding marks a bind request still in flight, so onStart does not bind twice
     * and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the result of bindService for the cache service and is set true again in its
     * onServiceConnected.
     */
    private boolean cacheBound;
    /**
     * When set and no explicit track is pending, the first track is played once both the service
     * and a playlist are ready.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set when a configuration change retains state, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Records a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Whether the menu keeps the refresh action; onCreate turns it on only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle, recorded whether or not the title view was found. It is
     * compared against the no-track text to tell the placeholder from a real title, and it is
     * saved in the instance state.
     */
    private String statusText;

    /**
     * Switches for the tone and share entries; each one gates both the context menu entry and its
     * handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: the blinker shows the time when this is true and then flips it.
     */
    private boolean currentTimeVisible = false;

    /**
     * Created when the activity is constructed, so its posts run on the main thread. Lookup
     * callbacks use it to change dialogs and fields there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
     * played once the service and the playlist are both ready, then reset.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Whether the track resources describe a playlist that the manager must expand. This decides
     * between loading a saved file and building the list directly.
     */
    private boolean playlistIsExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Contents of the track info dialog. They live in fields rather than in the dialog so that
     * onPrepareDialog can refill it and onSaveInstanceState can carry them across recreation;
     * showingTrackInfo says whether the dialog is meant to be open.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description area, restored once the dialog's layout is done.
     */
    int trackInfoScrollY;

    // Permission request codes
    static final int PERMISSION_SET_RINGTONE = 1;
    static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    static final int PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it. Codes 1
     * to 3 above serve as storage permission request codes and also pick the tone type once access
     * is granted.
     */
    static final int PERMISSION_WRITE_SETTINGS = 50;

    // Ringtone types passed to SetRingtoneService
    static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * getTypeName turns these three values into display names and throws for any other value.
     */
    static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    // Dialog IDs
    static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Ids for managed dialogs. showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them.
     */
    static final int DIALOG_PROGRESS_ID = 3;

    // Context menu group IDs
    static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected, and the item id carries the track
     * position. onTrackContextMenu adds only the track info, tone and share groups;
     * onContextItemSelected also handles the cache and playback groups.
     */
    static final int CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_GROUP_SET_ALARM_SOUND = 3;
    static final int CONTEXT_GROUP_SHARE = 4;
    static final int CONTEXT_GROUP_CACHE_AND_PLAY_AUDIO = 11;
    static final int CONTEXT_GROUP_CACHE_AUDIO = 12;
    static final int CONTEXT_GROUP_DELETE_AUDIO = 13;
    static final int CONTEXT_GROUP_PLAY_NOW = 14;
    static final int CONTEXT_GROUP_PLAY_AUDIO = 15;
    static final int CONTEXT_GROUP_PAUSE_PLAYBACK = 16;
    static final int CONTEXT_GROUP_STOP_PLAYBACK = 17;
    static final int CONTEXT_GROUP_PLAY_UNCACHED = 18;
    static final int CONTEXT_GROUP_DELETE_CACHED = 19;
    static final int CONTEXT_GROUP_GET_TRACK_INFO = 6;

    /**
     * Named preference file holding the repeat and shuffle modes. Scroll position and playback
     * state go to the activity's own preferences instead.
     */
    static final String APP_PREFS = "com.example.djangklungremixfullbass.AudioActivity";

    /**
     * Playlist file name given to the playlist manager for loading, saving and expanding.
     */
    static final String PLAYLIST_FILENAME = "Audio618872_playlist.json";

    /**
     * Keys in the activity's own preferences, written by saveListState.
     */
    static final String KEY_LIST_INDEX = "listIndex";
    static final String KEY_PLAYER_STATE = "playerState";
    static final String KEY_CURRENT_TRACK = "currentTrack";

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Connection to the audio service. On connect it hands over or adopts the playlist and runs
     * any auto-play that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the checks below allow for get()
            // returning null.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Redraws the controls from the service's current state; if the service is playing
            // another playlist, this shows the no-track state.
            updatePlaybackUi();

            // If this playlist is paused in the service, the time starts blinking, as it would
            // after a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // There are three cases. If the service has no playlist, it takes ours. If it holds
            // one with the same content, we adopt its instance so both sides share one current
            // index and state. If it holds something else, that playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeMode(false);
                } else {
                    if (playlist.isSameAs(otherPlaylist)) {
                        // Sharing one instance makes index and mode changes made here visible to
                        // the service.
                        playlist = otherPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeMode(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over auto-play of track 0. Both
                // requests are consumed once, so a later reconnect does not replay them.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // The indicators show the stored modes; getShuffleMode and getRepeatMode read the
            // preferences before falling back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file, merges this
     * screen's own cache file into it, then reconciles the track statuses.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio618872_cache.dat");
            // Does nothing until a playlist exists; refreshAdapter starts the sync again once one
            // is loaded.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheEventListener = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int viewState;
                // Each call applies the current phase and then flips it, so successive ticks
                // alternate between visible and invisible.
                if (currentTimeVisible) {
                    viewState = View.VISIBLE;
                } else {
                    viewState = View.INVISIBLE;
                }
                currentTimeView.setVisibility(viewState);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then reposts itself through the seek bar every
     * 1000 ms while the service is playing. A pause ends the chain, and updatePlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Returns without reposting when the service is gone, which ends the chain.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                String posString;
                // -1 means the service has no position yet; the label then shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    posString = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(pos);
                    posString = "0:00";
                }
                setCurrentTime(posString);
                // Keep the timer running only while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text from an item's title, artist, album and year, plus its uri when it is
     * shareable, and wraps the result in the listening_to string. Example: title Song, artist A,
     * no album and year 2001 give Song (A, 2001); a shareable uri u makes it Song (A, 2001) u.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the fields that are present are listed, comma separated, inside one pair of
                // parentheses; when none is present no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title the uri alone is used. With neither, the template receives an
                // empty string, as it does for a null item.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position or a missing playlist adds no entries.
        if (playlist == null || (!playlist.isValidIndex(position))) {
            return;
        }

        // A null item still gets the tone and share entries, but under a generic header and
        // without track info.
        AudioItem item = playlist.get(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(CONTEXT_GROUP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio. hasPhoneService counts a missing telephony
        // service as present.
        if (ringtoneEnabled && hasPhoneService()) {
            contextMenu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(CONTEXT_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(CONTEXT_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * the saved copy may have. The outcome comes back to PlaylistManagerReceiver as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one falls back to expanding
     * from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.example.djangklungremixfullbass.Audio618872.PlaylistManager.action.LOAD",
                null, this, Audio618872_PlaylistManager.class);
        loadIntent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Shows stream info for a live item. The loader references are cleared at once, and the dialog
     * work is posted to the handler so it runs on the main thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoLoader = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing drops the cached progress dialog, so the
                    // next lookup creates a fresh one.
                    removeDialog(DIALOG_PROGRESS_ID);
                    String shoutcast = "";
                    // Null, or the shared empty instance compared by identity, means there is no
                    // metadata, so only the item title is shown.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        // A song title, when present, goes below the item title after a blank
                        // line: item title, empty line, song title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status block, one entry per line: online when status is non-zero,
                        // otherwise offline; then current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcast = getString((metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream items carry no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with primaryColor. SEQUENTIAL and any other
     * value reset the shuffle icon and tint it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the indicator, stores the mode name under
     * PLAYLIST_MODE, and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when hasSameOrder reports that its order
                // differs from the screen's copy, so a copy already in the same order is not
                // shuffled a second time.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by name. loadShuffleMode turns it back with valueOf, and getShuffleMode
                // prefers it over the playlist's own mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in primaryColor, and
     * ALL_TRACKS the repeat icon in primaryColor. Any other value is drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the playlist where each is present, then updates the
     * indicator and stores the mode name under REPEAT_MODE so getRepeatMode returns it from now
     * on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel both go to one listener, which tells them apart by its which argument. Back or
     * a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause are shown in turn. Pause shows only while audio is playing and the service
     * holds this screen's playlist, so playback of another playlist leaves the play button
     * showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's local path for it. The sync task also calls this from its background thread.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    // Points the service at the newly loaded playlist, keeping the current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist before calling, so playlist and newPlaylist are the same object
        // here. Nothing happens without a service or with a null list.
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            // A service that has no playlist simply receives the new one below.
            if (curPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches, no index work is needed; its state is still
                // copied below.
                if (!curPlaylist.matches(playlist)) {
                    // A different set of tracks means the service is playing another playlist, so
                    // it is left alone.
                    if (!curPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only while it still points at
                    // the item the service is playing. Otherwise the item is looked up in the new
                    // list, first as an item and then by uri. Example: if the old index no longer
                    // points at the playing item and that item sits at 5 in the new list, 5
                    // becomes current.
                    int curPosition = curPlaylist.getCurrentIndex();
                    if (curPosition == -1 ||
                            !AudioItem.isSameItem(curPlaylist.get(curPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            curPosition = newPlaylist.indexOf(currentItem);
                            if (curPosition == -1) {
                                curPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            curPosition = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(curPosition))
                        newPlaylist.setCurrentIndex(curPosition);
                }
                // Carries over the service's playback state, so the new list reports playing or
                // paused as before.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                // On return from the write-settings screen: if access is now granted and a tone
                // request is waiting, continue to the storage permission step, which clears the
                // pending values once it is done; otherwise drop the request.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                        setToneWithStoragePermission(pendingRequestCode, pendingTrackPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts its current track, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.djangklungremixfullbass.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only while it is playing this playlist.
                // Otherwise they just move the playlist's current index and redraw the list,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djangklungremixfullbass.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.djangklungremixfullbass.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * screen's copy and is synced to the service, a missing saved file triggers expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djangklungremixfullbass.Audio618872.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is reassigned, so it asks whether the service holds
                // nothing or the old copy; only in that case is the service handed the new one.
                boolean replacePlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                // Modes are read before the swap. getRepeatMode and getShuffleMode prefer the
                // stored preferences, so the user's choice overrides whatever the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio618872_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service sync sees the new playlist first; refreshAdapter
                    // then redraws, starts the cache sync and may auto-play; the file is saved
                    // only after that.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the loaded playlist, now carrying the current modes, through the
                    // manager.
                    savePlaylistFile();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // As in onServiceConnected, paused playback of this playlist starts the time
                    // blinking.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.example.djangklungremixfullbass.Audio618872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.example.djangklungremixfullbass.Audio618872.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except there is no save here, because expandPlaylist
                // already asks the manager to save after expanding. The refresh animation stops
                // even when no playlist came back.
                boolean replacePlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio618872_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.example.djangklungremixfullbass.Audio618872.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.example.djangklungremixfullbass.Audio618872.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only the status extra matters for an error; a broadcast without it is ignored.
                String statusString = intent.getStringExtra(
                        "com.example.djangklungremixfullbass.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                // Only an expansion failure has a visible effect: it ends the refresh animation.
                switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns audio service broadcasts into screen updates for state changes, seek position,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is bound and holds this screen's playlist,
            // so another playlist's events never touch this screen.
            if (!isPlayingPlaylist())
                return;

            if ("com.example.djangklungremixfullbass.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.example.djangklungremixfullbass.extra.STATE");
                intent.getIntExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);

                // The state extra holds an enum name, which valueOf turns back into the state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: show the new title, show pause, stop any blinking and reset the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused: show play and blink the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing: a full refresh, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped: reset the position and the buttons. A real title is blanked, while
                    // the no-track placeholder stays in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.djangklungremixfullbass.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position uses the same unit as the seek bar's max, which
                    // updatePlaybackUi sets from the service's duration.
                    int seekPos = intent.getIntExtra("com.example.djangklungremixfullbass.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.example.djangklungremixfullbass.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra(
                        "com.example.djangklungremixfullbass.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder. A real text that arrives while
                // stopped blanks the title if it currently shows a real title, matching the
                // Stopped case.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            !(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.example.djangklungremixfullbass.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.djangklungremixfullbass.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title.
                String msg = intent.getStringExtra("com.example.djangklungremixfullbass.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground,
        // then clears the marker set in onRetainCustomNonConfigurationInstance.
        saveListState();
        configChanging = false;
    }

    /**
     * A named preference file shared by every instance, unlike getPreferences, which is private to
     * this activity class.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(APP_PREFS, MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadRepeatMode falls back to OFF when the key is
     * missing, the playlist, service and OFF fallbacks here apply only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same order as getRepeatMode: stored preference, then the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored name, defaulting to OFF, and turns it back into the enum with valueOf.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to the top when nothing
     * was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // When no row is fully visible, as with an empty list, this gives NO_POSITION, which
            // is stored as 0. The playback state and current track are stored alongside when a
            // playlist exists.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, pos);

                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.state.name());

                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its playlist has the same content as this screen's. It
     * says nothing about whether audio is actually playing. Most UI updates use it as their guard.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * True for a non-null uri other than the last one whose stream lookup failed; onPrepareDialog
     * uses it to skip a lookup already known to fail.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !(html.equals(lastBadHtml)));
    }

    /**
     * From API 23, writing system settings needs a special grant, checked with
     * Settings.System.canWrite. Older versions grant it at install, so the answer there is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Stores the request, explains it, and on OK opens the system screen for this package's
     * write-settings access. Returning from that screen lands in onActivityResult with
     * PERMISSION_WRITE_SETTINGS. Cancel, back or a tap outside drops the pending request.
     */
    private void setToneWithSettingsPermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        // Explain why the system settings permission is needed before opening the settings screen.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * False only when the telephony service exists and reports PHONE_TYPE_NONE; a missing service
     * counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhoneService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneService;
    }

    /**
     * Only a writable mount counts; a read-only mount reports a different state and gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Ignores null or empty messages; otherwise it updates the one reused toast and shows it.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * If the menu item exists, its action view expands now; otherwise progressWhenReady defers the
     * start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Picks the control colors and tints the playback controls, title and times. A value of -1
     * means use the primary text color of the toolbar theme; with no toolbar theme, primaryColor
     * keeps its previous value. accentColor comes from the toolbar theme when there is one and
     * otherwise equals primaryColor.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.wrapTheme(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryTextColor(context);
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.accentColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.wrapTheme(this, toolbarTheme);
            this.accentColor = ThemeUtils.getSecondaryColor(context, this.primaryColor);
        }

        // Play, pause, prev and next, the title and both times use primaryColor; shuffle and
        // repeat use accentColor.
        ImageView playIndicator = (ImageView)findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleIndicator = (TextView) findViewById(R.id.track_title);
        if (titleIndicator != null) {
            titleIndicator.setTextColor(this.primaryColor);
        }

        TextView currentTimeIndicator = (TextView) findViewById(R.id.time_current);
        if (currentTimeIndicator != null) {
            currentTimeIndicator.setTextColor(this.primaryColor);
        }

        ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView)findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeIndicator = (TextView) findViewById(R.id.time_total);
        if (totalTimeIndicator != null) {
            totalTimeIndicator.setTextColor(this.primaryColor);
        }
    }

    /**
     * Asks the tone service to make a track the ringtone, notification sound or alarm sound, after
     * a chain of checks: mounted storage, a playlist, a valid index and an item that is not a live
     * stream. Each failed check shows a toast naming the problem.
     */
    private void setTrackAs(int trackPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(trackPosition) ? playlist.get(trackPosition) : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // With a phone radio, every type is sent. Without one, every type except the
                // ringtone is sent, and a ringtone request shows a toast instead.
                if (hasPhoneService()) {
                    // The service receives the item, its playlist folder and the type, and answers
                    // with RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver is
                    // registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else if (ringtoneType != RINGTONE_TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three tone types to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch(ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                typeName = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again every time because onStop drops it. If this playlist is not the one in the service,
     * everything falls back to the idle state with the no-track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setCurrentTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Duration and position are read only once the player is prepared; until then the bar
        // stays at 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title comes from the service only when none is shown yet or the placeholder is,
            // so a title or error message set by a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }

            String pos = "0:00";
            int currentPos = audioService.getCurrentPosition();
            // -1 means there is no position yet; the bar and the label then show 0.
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                pos = TimeFormatter.format(currentPos);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(pos);

            String total = "0:00";
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                total = TimeFormatter.format(totalTime);
            }
            setCurrentTimeTotal(total);
            // Starts the once-a-second updater, which stops reposting when playback stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A fresh listener replaces the old one on each call. Only user drags act: they seek the
        // service when this playlist is the one playing, and the label follows the thumb in either
        // case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String pos = TimeFormatter.format(progress);
                    setCurrentTime(pos);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Match the play and pause buttons to the service state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Looks the total-time view up once and sets its text when the view is present.
     */
    private void setCurrentTimeTotal(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes a track current and asks the service to play it. The index is set on the playlist
     * first, even when the item cannot be played; the call stops there if the adapter has no item
     * at that position or there is no service.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item == null || audioService == null) {
            return;
        }

        // Send the audio to the service, to be played.
        audioService.setPlaylist(playlist);
        // A fresh play starts at 0 rather than resuming a saved position.
        audioService.startPosition = 0;
        audioService.setResumeMode(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.example.djangklungremixfullbass.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropped so that setTrackTitle finds the view again.
        trackTitleView = null;

        // When not bound, as after a disconnect or onStop, the play intent doubles as the bind
        // intent and onServiceConnected redraws the controls; when bound, they are redrawn now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns audio_event: the lower-cased type name with an _event suffix.
     */
    private static String getEventKey() {
        return   "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Names of the classes that count as this screen's parents, read from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Background pass over the playlist that brings each cached track's pin and status in line
     * with the cache files and, when the audio service is bound, with the current playback. It
     * reads the activity's fields directly from the worker thread and reports whether anything
     * changed, so the UI thread can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio618872 activity;

        @Override
        protected final Object doInBackground(Object[] uris) {
            Playlist currentPlaylist = activity.playlist;
            boolean contentChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per pass: whether caching is on and whether downloads are allowed
                // right now.
                final boolean cacheEnabled = ConnectionUtils.isCacheEnabled();
                final boolean downloadAllowed = ConnectionUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // currentItem stands for the playing item only when the service is playing
                    // this playlist; otherwise a placeholder is used, and every later use also
                    // checks playingSameSet.
                    final boolean playingSameSet = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (playingSameSet ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());

                    final int numTracks = activity.playlist.size();
                    // The loop ends early once the task is cancelled, as startCacheSync and onStop
                    // do.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;

                        final boolean isCurrentItem = item.matches(currentItem);

                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                // Is pinned - drop the pin if the cached file is not usable.
                                if (!(cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    contentChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                // Not pinned - check to see if the item is cached.
                                if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                }
                                // Both outcomes change the item, so the list must be redrawn.
                                contentChanged = true;
                            }

                            // The status is read from the item fetched before the updates above.
                            CacheItem.DownloadStatus status = cacheItem.status;
                            // Queued items are downloaded only when downloads are allowed, the
                            // item is downloadable and it is not a live stream.
                            if (downloadAllowed && status == CacheItem.DownloadStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Add to download queue.
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.DownloadStatus.PLAYING ||
                                    status == CacheItem.DownloadStatus.STREAMING) &&
                                    (!playingSameSet || !isCurrentItem)) {
                                // A track marked playing or streaming that is no longer the
                                // current one in this playlist is marked stopped. Example: play
                                // track 2, then switch to track 5; the next pass marks 2 stopped
                                // and 5 playing.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                contentChanged = true;
                            }
                        }

                        // The current track's status follows the service: streaming or playing, or
                        // paused. In any other state it is left alone and no change is counted.
                        if (playingSameSet && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.PAUSED);
                            } else {
                                // Not playing or paused.
                                continue;
                            }
                            contentChanged = true;
                        }
                    }
                } else {
                    // Audio service disconnected.
                    final int numTracks = activity.playlist.size();
                    // Without the audio service, only the pin reconciliation runs; playback
                    // statuses are not touched.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;

                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.pinned) {
                                // Is pinned - drop the pin if the cached file is not usable.
                                if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    // A usable pinned file needs no change, so nothing is counted.
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                // Not pinned - check to see if the item is cached.
                                if (cacheItem.status != CacheItem.DownloadStatus.DOWNLOADED) {
                                    // Only downloaded, unpinned items are reconciled here.
                                    continue;
                                }
                                if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                }
                            }
                            contentChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // Audio cache service disconnected.
            }
            // Boxed because the task uses raw AsyncTask types.
            return Boolean.valueOf(contentChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object contentChanged) {
            // Runs on the UI thread. A cancelled task or a pass with no changes leaves the list
            // alone.
            if (!isCancelled() && ((Boolean) contentChanged).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Each branch sets consumed when it handled the item; anything not consumed goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist is loaded; without one the item falls
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices are applied but left unconsumed, so the superclass also sees
                // them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.share:
                String text = "";
                // While a track is prepared, the share text comes from the service: the
                // listening_to text for a real title, plus the item's uri when shareable.
                // Otherwise it is built from the playlist's current item, and with neither it
                // names the player.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, PlayerUtils.getPlayerName(this, playerType));
                }
                // A plain-text ACTION_SEND, started directly.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.refresh:
                // Refresh keeps the scroll position, then rebuilds the playlist from resources;
                // the EXPANDED broadcast brings back the result.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Scrolls to the current track, or reports that there is none.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            default:
                break;
        }

        return (consumed || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track entries carry the track position as their item id and the action as their group
        // id. An id of -1 means an item from some other menu, which the superclass handles.
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case CONTEXT_GROUP_PLAY_AUDIO:
            case CONTEXT_GROUP_PLAY_NOW: {
                playTrack(trackPosition);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_GROUP_SET_RINGTONE:
                // Tone entries first need write-settings access. With it they go straight to the
                // storage permission step; without it they pass through the settings screen first.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setToneWithStoragePermission(PERMISSION_SET_RINGTONE, trackPosition);
                    } else {
                        setToneWithSettingsPermission(PERMISSION_SET_RINGTONE, trackPosition);
                    }
                }
                break;
            case CONTEXT_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setToneWithStoragePermission(PERMISSION_SET_NOTIFICATION_SOUND, trackPosition);
                    } else {
                        setToneWithSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, trackPosition);
                    }
                }
                break;
            case CONTEXT_GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setToneWithStoragePermission(PERMISSION_SET_ALARM_SOUND, trackPosition);
                    } else {
                        setToneWithSettingsPermission(PERMISSION_SET_ALARM_SOUND, trackPosition);
                    }
                }
                break;
            case CONTEXT_GROUP_SHARE:
                // Sharing one track uses getNowPlayingText for that item, or the player name when
                // that text is empty.
                if (!shareEnabled) {
                    break;
                }
                intent = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    AudioItem audioItem = playlist.get(trackPosition);
                    if (audioItem != null) {
                        String text = getNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, PlayerUtils.getPlayerName(this, playerType));
                        }
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case CONTEXT_GROUP_GET_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.get(trackPosition);
                    if (audioItem != null) {
                        // Showing the progress dialog starts the lookup: onPrepareDialog reads
                        // gettingTrackItem and picks the task.
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }
                break;
            case CONTEXT_GROUP_CACHE_AND_PLAY_AUDIO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.get(trackPosition);
                    // Only downloadable items that are not live streams can be cached and played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code, so a new request does not
                        // replace an earlier one with the same action and target.
                        int requestCode = IdGenerator.nextId();
                        Playlist p = playlist;

                        final String audioTitle = audioItem.title;
                        // The play request is built ahead of time with the track index, player
                        // type, playlist id, the manager's key prefix, the title, and a nested
                        // pending intent that reloads the playlist file. It is handed to the cache
                        // so playback can start once the download completes.
                        Intent playIntent = new Intent("com.example.djangklungremixfullbass.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYLIST_ID",
                                    p.id);
                        }
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio618872_PlaylistManager.getKeyPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.example.djangklungremixfullbass.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent =
                                Audio618872_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Add the item to the cache and start playing it when the download is complete.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service, the same request goes to it as a
                                // DOWNLOAD intent carrying autoplay extras.
                                intent = new Intent("com.example.djangklungremixfullbass.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CACHE_AUDIO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackPosition);
                    if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            // Cache only: download without autoplay, either directly or through a
                            // DOWNLOAD intent.
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.example.djangklungremixfullbass.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DELETE_AUDIO:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.get(trackPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_GROUP_PAUSE_PLAYBACK:
                if (audioService != null && playlist != null) {
                    // Pause, stop and play-from-start act only when the chosen track is the
                    // current one of this playlist in the service.
                    boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackPosition));
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResumeMode(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_GROUP_STOP_PLAYBACK:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackPosition));
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResumeMode(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_GROUP_PLAY_UNCACHED:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackPosition));
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResumeMode(false);
                        // Play-from-start on the current track seeks to 0 and resets the cached
                        // progress; for any other track only the cached progress is reset.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.uriAt(trackPosition), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.uriAt(trackPosition), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackPosition);
                    if (audioItem != null) {
                        // Deleting goes through a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService == null) {
                            intent = new Intent("com.example.djangklungremixfullbass.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Second step of setting a tone: make sure write access to external storage is granted, then
     * call setTrackAs with the type that matches the request code. The pending values carry the
     * request through the rationale dialog and the permission prompt, whose result arrives in
     * onRequestPermissionsResult.
     */
    private void setToneWithStoragePermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // if the user confirms it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the code stored above, so
                                        // the result returns under the same tone code.
                                        ActivityCompat.requestPermissions(Audio618872.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case PERMISSION_SET_RINGTONE:
                    setTrackAs(trackPosition, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION_SOUND:
                    setTrackAs(trackPosition, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case PERMISSION_SET_ALARM_SOUND:
                    setTrackAs(trackPosition, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }
            // Handled at once, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The tone code from the request picks the type, and the track comes from
        // pendingTrackPosition, stored before the prompt. Denied or empty results do nothing.
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            }
            case PERMISSION_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // fills their contents each time they are shown.
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The layout is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
                // can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog clears the flag, so a recreated screen does
                                // not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with back stops a running lookup and removes the dialog; with no
                // lookup running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For track info, each section is filled from the trackInfo fields and hidden when its
        // value is empty. For the progress dialog, the lookup that matches gettingTrackItem is
        // started.
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the no-title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_ID) {
            // Live streams use the stream info task unless their uri has already failed, in which
            // case basic info with empty metadata is shown at once. Other items read their tags
            // from an asset file or from the uri.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onShoutcastInfoError(String uri, int code) {
                                // Only error codes -3 and -1 keep the uri, so the next lookup
                                // shows the basic info at once.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = uri;
                                }
                            }
                        });
                        trackInfoLoader = shoutcastTask;
                        // Returns now; showTrackInfo removes the progress dialog later.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                gettingTrackItem = item;
                // Shared by the asset and remote tasks. It clears the loader references and posts
                // the dialog change to the main thread, using the item title when the tags have
                // none.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist,
                                                  final String year) {
                        trackInfoLoader = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS_ID);
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                    }
                };
                // Asset paths get the playlist folder as a prefix when one is set: folder sounds
                // and uri track1 give sounds/track1.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoLoader = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException for a missing asset or one stored
                        // compressed; the catch then shows basic info without tags.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                trackInfoLoader = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed once the current pass of the
            // main thread finishes.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action with its icon when enabled, and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; an animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        // Each time the menu opens, the submenu entries matching the current shuffle and repeat
        // modes are checked.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    // OFF and any unknown mode both check the off entry.
                    case OFF:
                    default: {
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stops the blinker and forces the time visible, so it is not left hidden mid-blink. Nothing
     * happens until the time view has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. The
     * manager's current playlist is set to one built without tracks but carrying the name, modes
     * and owner class; the request passes the array ids and asks for a save afterwards. The
     * refresh animation runs until EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.djangklungremixfullbass.Audio618872.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio618872_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio618872/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio618872_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618872_track_files);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618872_track_titles);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618872_track_descriptions);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618872_track_types);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked again on return. An EXPANDED status expands again,
        // a SAVED one reloads the file if it is older than the given age, and any other status
        // changes nothing.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio618872_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload if the saved playlist is older than 24 hours.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);
        // Binds the audio service with its START action unless a bind is already done or under
        // way; the playlist sync and auto-play happen in onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.example.djangklungremixfullbass.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether the bind was started, so a failed bind leaves cacheBound
            // false and is tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered once per start and unregistered in onStop; the null checks
        // prevent double registration. localBroadcastManager comes from onCreate, which runs
        // first.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djangklungremixfullbass.broadcast.STATE_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.djangklungremixfullbass.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.djangklungremixfullbass.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.djangklungremixfullbass.Audio618872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.example.djangklungremixfullbass.Audio618872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.djangklungremixfullbass.Audio618872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.example.djangklungremixfullbass.Audio618872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.djangklungremixfullbass.Audio618872.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls now; they are drawn again when the service connects.
        updatePlaybackUi();
    }

    @Override
    public void onDestroy() {
        // A lookup that is still running is cancelled. The service reference, left in place by
        // onServiceDisconnected and onStop, is dropped.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reconciles the playlist with the cache once both the cache service and a playlist are there.
     */
    private void startCacheSync() {
        // Needs both the cache service and a playlist, so it is called from the cache connection
        // and from refreshAdapter and runs once both are present. A running pass is cancelled
        // first.
        if (audioCacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Shows the current playlist. It starts a cache pass, then either creates the adapter on first
     * use, with this activity as click and context listener, or swaps the playlist into the
     * existing adapter. It then restores the scroll position and runs any auto-play that is
     * waiting.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        startCacheSync();
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio618872));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // it never interrupts playback under way; the request is consumed in either case.
            // Example: opened with AutoPlayTrack 4 while the service is paused on this same
            // playlist, track 4 is not started.
            if (pendingAutoPlayTrack >= 0) {
                boolean playingTargetPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !playingTargetPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayOnLoad = false;
            } else if (autoPlayOnLoad) {
                boolean playingTargetPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !playingTargetPlaylist)) {
                    playTrack(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is busy saving or expanding.
        if (playlistIsExpandable && !Audio618872_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is still pending is unbound as well.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped and found again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands the current playlist to the manager and asks it to write PLAYLIST_FILENAME; a
     * PLAYLIST_SAVED broadcast reports completion.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.example.djangklungremixfullbass.Audio618872.PlaylistManager.action.SAVE",
                null, this, Audio618872_PlaylistManager.class);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio618872_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618872_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, because onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618872_activity_title);

        // Inflates the music controls into the stub; NO_ID keeps the inflated layout's own id.
        ViewStub musicControlsPlaceHolder = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsPlaceHolder != null) {
            musicControlsPlaceHolder.setLayoutResource(R.layout.music_controls);
            musicControlsPlaceHolder.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsPlaceHolder.inflate();
            if (inflatedView == null) {
                musicControlsPlaceHolder.setVisibility(View.GONE);
            }
        }

        // Wires play, pause, prev, next, shuffle and repeat to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (playerType == -1) {
            playerType = PlayerUtils.getDefaultPlayerType(this);
        }

        final Bundle bundle = savedInstanceState;
        boolean paused = false;
        // Restores the track info dialog state, the failing stream uri, the status text and the
        // refresh flags. If a lookup was in flight at save time, paused is set, which later makes
        // loadPlaylist receive a maximum age of 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                paused = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack picks a track to play once the service and the playlist are ready.
        Intent playIntent = getIntent();
        if (playIntent != null) {
            pendingAutoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
            playIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        // If the manager is already loading or expanding, no new request is made and its broadcast
        // will deliver the playlist. On a fresh start, expandability is still computed, and the
        // refresh animation resumes if an expansion is running.
        if (Audio618872_PlaylistManager.isLoadingOrExpanding(Audio618872.this)) {
            if (bundle == null) {
                playlistIsExpandable = Playlist.isExpandable(Audio618872.this, R.array.Audio618872_track_types,
                        R.array.Audio618872_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio618872_PlaylistManager.isExpanding(Audio618872.this)) {
                startRefreshAnimation();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(Audio618872.this, R.array.Audio618872_track_types,
                    R.array.Audio618872_track_files);
            // Expandable playlists are loaded from the saved file, with expansion as the fallback;
            // others are built straight from the resource arrays and shown at once.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Stays 0 when the track info dialog is showing or a lookup was pending.
                long interval = 0;
                if (!showingTrackInfo && !paused) {
                    // Reload if the saved playlist is older than 24 hours.
                    interval = 86400000L;
                }
                loadPlaylist(interval);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio618872.this);
                builder.name = "Audio618872/playlist_0";
                builder = builder.addTracks(Audio618872.this, R.array.Audio618872_track_files,
                        R.array.Audio618872_track_titles,
                        R.array.Audio618872_track_descriptions,
                        R.array.Audio618872_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 picks the toolbar theme's text color until a swatch arrives in onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 means none, so the controls keep their background; textColor still
        // retints them.
        if (swatch != -1) {
            toolbarColor = swatch;
            // Set music controls color
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves what onCreate restores. The lookup item is written only when present, and the
        // scroll position only while the dialog is showing, so otherwise onCreate falls back to 0.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the view is not found, so placeholder checks and the
        // saved state still see it.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
}
