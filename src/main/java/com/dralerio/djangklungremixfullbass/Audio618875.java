/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of play, pause, previous, next,
 * shuffle and repeat controls, and drives a bound AudioService by sending it action intents. The
 * playlist is built directly from resource arrays, or, when it is expandable, is loaded or
 * expanded by Audio618875_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Playback state, position and now-playing text come back from the
 * service as local broadcasts, and AudioServiceReceiver applies them only while the service holds
 * this activity's playlist. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters them in turn. A bound AudioCacheService and a
 * background CacheSyncTask keep each row's cache status in line with the cached files and the
 * player. Shuffle and repeat choices are stored in shared preferences and win over the modes
 * carried by any loaded playlist.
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
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context listener for PlaylistAdapter, which receives it three times in refreshList.
 */
public class Audio618875 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

    /**
     * -1 marks the type as unresolved; onCreate replaces it with PlayerUtils' default. In the code
     * shown it is read only to name the player in share text.
     */
    int playerType = -1;

    private static boolean sEnabled = true;

    /**
     * Receivers are registered with this manager in onStart and unregistered in onStop, so
     * broadcasts reach them only between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set only from onToolbarSwatchReady when the swatch supplies a primary color, then used as
     * the background of the music controls container.
     */
    private int toolbarColor;

    /**
     * Play and pause are looked up lazily by id and cached; updatePlayPauseButtons keeps exactly
     * one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * The visibility the blinker applies to the current-time view on its next tick; it flips after
     * every tick.
     */
    private boolean currentTimeVisible = false;
    /**
     * Created in onCreate and assumed non-null by most list updates, which call
     * recyclerView.getAdapter() without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean configChanging;
    /**
     * serviceBound is set by onServiceConnected, while bindPending is set before bindService and
     * is not cleared on connection. onStop unbinds when either is true, so a bind that never
     * connected is still released.
     */
    private boolean serviceBound = false;
    /**
     * Holds bindService's return value from onStart, then is set true again when the cache service
     * connects; a false return lets the next onStart try again.
     */
    private boolean cacheBound;
    private boolean bindPending = false;
    /**
     * The activity's own playlist. It is replaced by the service's instance on connection when
     * isSameAs matches, and by the manager's playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheEventListener cacheEventListener;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra (-1 when absent). Whichever of
     * onServiceConnected or refreshList first finds both a playlist and a service consumes it and
     * resets it to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it then, and it is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * True while the track info dialog (id 2) is meant to be shown; it is saved and restored and
     * cleared when that dialog's OK button is pressed or it is cancelled.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The remaining trackInfo fields hold the contents of dialog 2, filled by showTrackInfo or the
     * tag listener and written into its views by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched for dialog 3; it is saved as a parcelable so a fetch in
     * progress can be set up again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, if any; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * The last stream uri whose Shoutcast fetch failed with code -3 or -1; volatile, so the value
     * written by the task's error callback is seen by later reads in hasNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * needRefresh decides whether the refresh menu item is kept; playlistExpandable marks a
     * playlist that the manager builds, reloads on restart and saves on stop.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing, so it can
     * be saved and compared against the no_track string.
     */
    private String statusText;
    /**
     * The group id and row of a ringtone, notification or alarm request waiting on a permission;
     * -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Reused by showToast, which replaces the text of this one Toast instead of making a new one
     * per message.
     */
    private Toast toast = null;
    /**
     * At most one cache pass is kept; runCacheSync cancels the previous task before starting
     * another.
     */
    private CacheSyncTask cacheTask;

    /**
     * Starting colors until applyToolbarColors replaces them from the toolbar theme or the
     * swatch's accent color.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;


    /* Primary UI elements */

    private boolean isPlayingCurrentPlaylist() {
        // This is true only while a service is reachable and holds a playlist that isSameAs
        // matches with this one. Most UI updates and broadcast handling depend on it, so playback
        // of another playlist does not drive these controls.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Example: a true isPlaying while the service holds another playlist still shows play and
     * hides pause, since both inputs must hold.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        // Found by id the first time it is needed; onStop does not clear these two references.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* End primary UI elements */



    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;


    /* Menu items */
    private boolean showShareAction = true;

    /* End menu items */



    /* Menus */
    private boolean showRingtoneMenu = true;
    /**
     * Each flag gates both adding its entry in onTrackContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * Kept only while needRefresh holds; when it is null, showRefreshSpinner records the request
     * in progressRunning instead of expanding the item.
     */
    private MenuItem refreshMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the action bar and given the share icon;
        // otherwise it is removed from the inflated menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for a playlist the manager builds, and a spinner requested
        // before the menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries always reflect
     * getShuffleMode and getRepeatMode, which read the stored preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                int checkedItemId;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                }
                else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = sub.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                // OFF is the starting choice, and any repeat mode without its own case also checks
                // the "off" entry.
                int checkedItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = sub.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts false and items that leave it false go on to super. The shuffle cases do
        // not set it, so super.onOptionsItemSelected also runs for them after the mode is changed.
        boolean handled = false;

        switch (item.getItemId()) {
            // The share text comes from the service's current track when one is loaded, otherwise
            // from this playlist's current item. If both give nothing, it names the player.
            // A title equal to the no_track placeholder is not shared.
            case R.id.share:
                String nowPlaying = "";

                // A prepared service supplies the share text, and only when the service is not
                // prepared does the local playlist's current item supply it through
                // buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            // Example: title text "Listening to X" plus a shareable uri gives
                            // "Listening to X" followed by a space and the uri.
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != AdapterView.INVALID_POSITION) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                // With no service text and no current playlist item, the text is the listening_to
                // string filled with the player's name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, PlayerUtils.getPlayerName(this, playerType));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action string is taken from the bound service and the intent is
                    // addressed to its class, so startService delivers it to that service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored first so restoreListPosition in refreshList can
                // return to it once the expanded playlist arrives.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // AdapterView.INVALID_POSITION marks a playlist with no current track, which gets
                // a toast instead of a scroll.
                if (playlist != null && playlist.getCurrentIndex() != AdapterView.INVALID_POSITION) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Menu-driven shuffle changes pass null as the toast text, so no message is shown,
            // unlike the shuffle button.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat changes from the menu count as handled only when a playlist exists;
                // otherwise the item falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /* End menus */

    /* LCD display */

    // Toggles the current time view on and off while playback is paused
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeView has been looked up by setCurrentTimeText.
            if (currentTimeView != null) {
                // currentTimeVisible holds the state to apply on this tick, and is flipped afterwards.
                // The blinker starts on Paused, and stopBlinking leaves the view visible.
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /* End LCD display */


    /* Service binding */

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the bind made in onStart or playTrack completes. audioService must be set
        // before updateSeekBar and isPlayingCurrentPlaylist can see the service, so the order of
        // the first lines matters.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is cast to this app's LocalBinder and the service is taken from its
            // serviceReference.
            LocalBinder binder = (LocalBinder)iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused on this playlist gets the blinking time view straight away,
            // as the Paused broadcast would have been missed while unbound.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            // A service with no playlist, or an empty one, is handed this activity's playlist at
            // start position 0 with resume mode off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeMode(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so the list and the service share one object and its
                    // current index.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeMode(false);

                        // The adapter is pointed at the adopted instance so the rows show the
                        // service's state.
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launch intent wins over a plain auto-play request;
                // each request is consumed here so it is not played again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to
            // the service's modes, which are known only now.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; the audioService reference is left as it is, and only
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Once connected, the cache service is pointed at the shared cache file and merges
            // this activity's own cache file into it. A first cache pass is then run, as
            // runCacheSync does nothing until audioCacheService is set.
            LocalBinder binder = (LocalBinder)iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio618875_cache.dat");
            runCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache connection is gone, so cacheEventListener is dropped with it.
            cacheEventListener = null;
        }
    };

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick reads the position and reschedules itself 1000 ms later only while the
            // service is playing. The loop ends when playback stops or when onStop sets seekBar to
            // null.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the progress is set to -1, which the
                    // seek bar clamps to its minimum, and the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /* End service binding */


    /* User preferences */

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, while the list position
        // uses the activity's own getPreferences file.
        return getSharedPreferences("com.example.djangklungremixfullbass.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
     * constant. A missing key yields SEQUENTIAL, and null is returned only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * As with the shuffle mode, a missing key yields OFF and valueOf requires the stored text to
     * name a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Scrolls back to the row stored by saveListPosition under "listIndex", or to row 0 when
     * nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored. NO_POSITION, for example in an empty
            // list, becomes 0 so the restore always has a valid start.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    // The playlist's state name and current index are stored next to the scroll
                    // position when a playlist exists.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the calling thread, so the values are on disk
                    // before onPause returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * The stored preference wins. Since loadShuffleMode returns null only when getPrefs is null,
     * the playlist, service and SEQUENTIAL fallbacks are reached only in that case, tried in that
     * order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The same order as getShuffleMode: stored preference, then the playlist, then the service,
     * and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /* End user preferences */


    /* Save/Restore configuration changes */

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause sets
        // the flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /* End save/restore configuration */


    /* Android lifecycle methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls must be inflated from the stub before their buttons can
        // be found and wired, and state is restored before the playlist decision because that
        // decision depends on whether track info was showing.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618875_activity_title);

        boolean restoreShowingTrackInfo = false;

        // The controls come from a stub. An inflated id of View.NO_ID means the inflated view keeps
        // the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // If inflation yields no view the stub is hidden, and the later lookups simply find
        // nothing and skip their listeners.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlView = stub.inflate();
            if (controlView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which saves re-layout of the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the player type has not been resolved yet.
        if (playerType == -1) {
            playerType = PlayerUtils.getDefaultPlayerType(this);
        }

        // A restored bundle brings back the track info dialog contents, the last bad stream uri,
        // the status text and the refresh flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            restoreShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts like a shown info dialog when choosing the load
            // age limit below.
            restoreShowingTrackInfo |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once so the control bar is not blank until the
            // service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the activity chooses between a background load of an
        // expandable playlist and a direct build from the resource arrays. When the manager is
        // busy, it waits for the manager's broadcasts instead.
        if (!Audio618875_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio618875_track_types, R.array.Audio618875_track_files);
            if (playlistExpandable) {
                // Playlist will be expanded in the background
                needRefresh = true;
                // The limit goes out as MAX_AGE_MILLISECS: 86400000 ms is 24 hours. It is 0 when
                // the info dialog was showing or a fetch was pending, in this or the restored
                // state.
                loadPlaylist(!showingTrackInfo && !restoreShowingTrackInfo ? 86400000L : 0);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name, modes and ownerClassName (this class's name) match those in
                // expandPlaylist, so both build paths produce playlists with the same identifying
                // fields.
                builder.name = "Audio618875/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio618875_track_files,
                        R.array.Audio618875_track_titles, R.array.Audio618875_track_descriptions,
                        R.array.Audio618875_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                // refreshList installs the adapter for the new playlist and applies any auto-play
                // request.
                refreshList();
            }
        }
        else {
            // Loading or expanding playlist in background
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the restored values
                // are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio618875_track_types, R.array.Audio618875_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running is shown with the refresh spinner, which waits in
            // progressRunning if the menu does not exist yet.
            if (Audio618875_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // This allows the volume keys to work while the activity is active and isn't playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is recorded in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the accent color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        // The playback mode is re-read from PodcastPreferences on every start.
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);

        // bindPending blocks a second bind while one is outstanding. onStop unbinds and clears it,
        // whether or not the service has connected yet.
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent intent = new Intent("com.example.djangklungremixfullbass.audio.action.START",
                        null, Audio618875.this, AudioService.class);
                intent.putExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop nulls the
        // fields, so every start registers a fresh set.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djangklungremixfullbass.broadcast.STATE_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djangklungremixfullbass.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.djangklungremixfullbass.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the bind completes, this normally finds audioService unset on a first
        // start and shows the disabled, "0:00" state until onServiceConnected refreshes it.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is stored on every pause so the next refreshList can return to it.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager to save, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio618875_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache pass reads activity fields, so it is cancelled before the services are
        // unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while only pending also releases a bind that has not connected yet.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes later calls look the views up again; a null seekBar also
        // stops the progress loop, which checks it on each tick.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist checks the manager's stored status: EXPANDED asks
        // for the expansion again, and SAVED reloads the saved file with the 24-hour limit.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio618875_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Playlist has been saved, load it again
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callbacks do not show dialogs for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        // The service reference is dropped here, not in onServiceDisconnected.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything that dialog 2 or dialog 3 needs is saved so the managed dialogs can be
        // rebuilt after recreation.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Saved even when null, so a restore reads back exactly the current value.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read live from its scroll view, so the dialog reopens
        // at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // A pending spinner request is kept so onCreateOptionsMenu can start it after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        // Below Android M writing system settings needs no runtime grant, so the result stays
        // true; from M on it is Settings.System.canWrite.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code requestWriteSettingsPermission uses for the system
            // write-settings screen. If access was granted there, the stored ringtone request
            // continues; otherwise it is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /* End Android lifecycle methods */


    /* Dialogs */

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog, whose content view is kept in trackInfoView for
        // onPrepareDialog to fill. Dialog 3 is the indeterminate progress shown while info is
        // fetched.
        Dialog dialog = null;

        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(Audio618875.this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Audio618875.this).setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pressing OK or cancelling clears showingTrackInfo, so the dialog
                                // is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(Audio618875.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the managed dialog so the next showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs before each showing: for dialog 2 it writes the stored trackInfo
        // fields into the views, and for dialog 3 it starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo && trackInfoView != null) { // track info
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title string instead.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                                getString(R.string.track_has_no_title));
            }

            // Each section has a heading, a divider line and a text view. All three are shown when
            // the field has text and hidden with GONE otherwise, so empty fields leave no gap.
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album section, shown or hidden by the same rule as the artist section.
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year section, same rule.
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Stream status section, filled by showTrackInfo from Shoutcast metadata and empty for
            // on-demand tracks.
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description section; it also restores the saved scroll offset.
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog has laid out its content;
                    // an earlier scrollTo would have nothing to scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) { // getting track info
            // The item is copied into a final local so the callbacks below keep it even after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    // The stream is queried only when its uri is non-null and differs from
                    // lastBadHtml. Example: a uri that last failed with code -1 skips the query
                    // and shows the dialog with empty metadata.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        // Success goes to showTrackInfo; an error only records the uri for codes
                        // -3 and -1 and does not close the progress dialog here.
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onShoutcastInfoError(String uri, int code) {
                                // Only error codes -3 and -1 record the uri in lastBadHtml.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = uri;
                                }
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else {

                    // On-demand track
                    this.pendingItem = item;

                    // One listener serves both the asset and the remote task. It clears the task
                    // state at once and posts the dialog switch to the main thread.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, final String album, final String artist,
                                                      final String year) {
                            // Clearing these first means a later cancel of the progress dialog
                            // finds no task to cancel.
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The tags fill artist, album and year; the title stays the
                                        // playlist's.
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are opened through AssetManager.openFd; any other on-demand
                    // uri is read remotely.
                    if (item.isAsset()) {

                        // Local file, use AssetFileDescriptor
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // A non-empty playlist folder is prefixed. Example: folder "tracks"
                            // and uri "a.mp3" open "tracks/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws an IOException when the asset cannot be opened as a
                            // descriptor, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            // On failure the fetch is abandoned and the dialog shows only the
                            // playlist's title and description, with empty metadata.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            Runnable showBasicInfo = new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastMetadata.empty());
                                }
                            };
                            if (mainHandler != null) {
                                mainHandler.post(showBasicInfo);
                            }
                        }
                    }
                    else {

                        // Remote on-demand track
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        // The remote task receives the uri itself and reports through the same
                        // listener.
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else {
                // Without a pending item there is nothing to query, so the progress dialog is
                // removed and an error toast is shown.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio618875.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /* End Dialogs */


    /* User feedback */

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * The current-time view is found lazily and cached; the blinker and stopBlinking use the same
     * cached reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String statusText) {
        // statusText is updated before the view lookup so it is kept even when the title view is
        // missing.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other mode set the shuffle drawable and tint it with the icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = 0;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }

            return;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable in the accent color, ALL_TRACKS the plain repeat
     * drawable in the accent color, and OFF or any other mode the plain drawable in the icon
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color = 0;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    repeatImage.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));

                    color = accentColor;
                    repeatImage.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    repeatImage.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing; the first call creates the Toast that later calls
        // reuse.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /* End User feedback */


    /* Toolbar */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618875_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper with the "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // Parent activities are listed in the activity_000_classes string array.
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same container once the delayed ad load fires.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means the swatch had no primary color, so the controls keep their background; the
        // accent color is still applied below.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlContainer != null) {
                controlContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    private void applyToolbarColors(int color) {
        // With -1, the accent becomes the toolbar theme's primary text color; if the theme
        // attribute is 0 as well, the previous accentColor is kept.
        if (color == -1) {

            // No accent color, see if the active theme provides one directly
            int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        else {
            accentColor = color;
        }
        // The icon color starts as the accent and is replaced by the theme's secondary color
        // derived from it when a toolbar theme exists. Play, pause, prev, next and text use the
        // accent; shuffle and repeat use the icon color.
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView controlText = (TextView)findViewById(R.id.track_title);
        if (controlText != null) {
            controlText.setTextColor(accentColor);
        }

        TextView controlTime = (TextView)findViewById(R.id.time_current);
        if (controlTime != null) {
            controlTime.setTextColor(accentColor);
        }

        ImageView controlPrev = (ImageView)findViewById(R.id.prev);
        if (controlPrev != null) {
            controlPrev.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView controlNext = (ImageView)findViewById(R.id.next);
        if (controlNext != null) {
            controlNext.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView controlDuration = (TextView)findViewById(R.id.time_total);
        if (controlDuration != null) {
            controlDuration.setTextColor(accentColor);
        }
    }

    /* End Toolbar */


    /* Event broadcasts */

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /* End Event broadcasts */


    /* AudioService broadcasts */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's playback does not drive these controls.
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.djangklungremixfullbass.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.example.djangklungremixfullbass.extra.STATE");
                intent.getIntExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant: valueOf throws on null or
                // unknown text.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerStateName);
                switch (playbackState) {
                    case Preparing:
                        // While preparing, the title shows the service's text, pause is shown,
                        // blinking stops and the position is reset to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player clears the title, unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar sets the range, position and progress loop for the track
                        // now playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:
                        // Paused shows play and starts the blinking current-time display.
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }

                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so the adapter can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.djangklungremixfullbass.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar reference is set, that is
                // between updateSeekBar and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.djangklungremixfullbass.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.example.djangklungremixfullbass.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.djangklungremixfullbass.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Otherwise, while the service is stopped,
                // a title that does not already read no_track is cleared instead of replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.example.djangklungremixfullbass.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.example.djangklungremixfullbass.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.example.djangklungremixfullbass.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /* End AudioService broadcasts */


    /* onClickListener implementation */

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this activity's playlist and asks it to play the
                // playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.djangklungremixfullbass.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, previous is sent to it. Otherwise only the
                // local playlist's cursor moves and the rows are redrawn, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Next follows the same rule as previous, advancing the local cursor with reason
                // MANUAL when the service is elsewhere.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }
            else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /* End onClickListener implementation */


    /* SetRingtoneService support */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djangklungremixfullbass.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
        }
    }

    private boolean isCellularAvailable() {
        // A device counts as having cellular unless TelephonyManager reports PHONE_TYPE_NONE; a
        // missing manager also counts as available.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    private String getSoundTypeName(int soundType) {
        String result = "";
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    // soundType is one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and for ringtones a phone radio. Only then is SetRingtoneService started with
        // the item, the playlist folder and the sound type.
        if (isStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives a null item, which ends in the "could not get
                // selected item" toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) :
                                                                 null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The request is stored first so it can be resumed after a permission prompt or the
        // settings screen. requestCode is a context-menu group id, which doubles as the permission
        // request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user and wait for the response in
                // onRequestPermissionsResult()

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is used so
                                // onRequestPermissionsResult receives the same group id.
                                ActivityCompat.requestPermissions(Audio618875.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // With the permission already granted the sound is set at once, chosen by the group
            // id, and the pending request is cleared.
            switch (requestCode) {
                case GROUP_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String permissionMessage,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button value passed to
        // it.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(permissionMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The group id comes back as the request code, and the row is taken from
        // pendingTrackIndex. An empty grantResults array, as in an interrupted request, counts as
        // not granted.
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GROUP_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // After the user confirms, the system write-settings screen for this package opens with
        // request code 50, and onActivityResult continues from there.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this package so the settings screen opens for this
                        // app.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /* End SetRingtoneService support */



    /* PlaylistManager support */

    private void loadPlaylist(long loadLimit) {
        // The manager is asked to load the saved playlist file, rejecting it when older than
        // loadLimit milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.action.LOAD",
                null, this, Audio618875_PlaylistManager.class);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILENAME", "Audio618875_playlist.json");
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.MAX_AGE_MILLISECS", loadLimit);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.action.SAVE",
                null, this, Audio618875_PlaylistManager.class);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILENAME", "Audio618875_playlist.json");
        // The playlist is placed in the manager's static slot before the service starts, so the
        // SAVE action finds it.
        Audio618875_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Registers a playlist with the same name, modes and ownerClassName as the direct build in
        // onCreate, but without the resource arrays. The manager fills it from the arrays passed
        // in the extras and saves it afterwards.
        Intent intent = new Intent("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio618875_PlaylistManager.class);
        // The shuffle and repeat modes are read from preferences now, so the expanded playlist
        // starts with the user's choices.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio618875/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio618875_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets resource ids rather than the arrays themselves and reads them on its
        // side.
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618875_track_files);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618875_track_titles);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618875_track_descriptions);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618875_track_types);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILENAME", "Audio618875_playlist.json");
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshSpinner();
    }

    private void showRefreshSpinner() {
        // Without a refresh item the request is remembered in progressRunning and started by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else {
            // Start the progress once the refresh action is available
            progressRunning = true;
        }
    }

    private void stopRefreshSpinner() {
        // progressRunning is cleared either way, so a spinner that never started is not started
        // later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only or absent card fails the check.
        return (state != null && Environment.MEDIA_MOUNTED.equals(state));
    }

    // Hands the new playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: if the service plays item 5 of an older copy of this playlist, newPlaylist is
        // positioned on the same item, found by identity or by uri. The service's playback state
        // is copied, and newPlaylist then becomes the service's playlist at start position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service's current track is carried into newPlaylist only when the service's
                // playlist does not match the activity's playlist but isSameAs reports it as
                // the same playlist as newPlaylist. If it is another playlist entirely, the method
                // returns early and the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when the item there is the one
                    // the service is actually playing.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.isSameItem(servicePlaylist.get(newIndex), audioService.getCurrentItem())) {

                        // Invalid index in the playlist, get the current item if it's available
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup is by item first and by uri second, so an item recreated by a
                            // reload can still be found.
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, or one beyond newPlaylist's size, leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The state is copied even when the service's playlist matches the activity's, so
                // newPlaylist reports the same playback state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager's results arrive here: a loaded or expanded playlist replaces the
            // activity's, a missing saved file triggers an expansion, and an expansion error stops
            // the spinner.
            String action = intent.getAction();

            if ("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the playlist field is replaced, because it
                // compares the service with the playlist the activity held until now.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read first and written onto the loaded playlist, so the
                // user's choices override those saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio618875_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before the list is refreshed, so refreshList sees the
                    // service state that belongs to the new playlist.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    // A service that had no playlist, or the one this activity held, is pointed at
                    // the new instance.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // As on connection, a service paused on this playlist restarts the blinking
                    // current time.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            }
            else if ("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that the playlist is not saved from
                // here and the spinner is stopped afterwards.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio618875_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpinner();
            }
            else if ("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.example.djangklungremixfullbass.Audio618875.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /* End PlaylistManager support */


    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String osdText) {
        // Example: choosing SHUFFLE reshuffles the activity's playlist, then the service's
        // playlist unless hasSameOrder reports it already in the activity playlist's order. The
        // icon and the stored preference are then updated.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it first from then
        // on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (osdText != null && osdText.length() > 0) {
            showToast(osdText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String osdText) {
        // The service, the local playlist, the icon and the REPEAT_MODE preference are all
        // updated, so every reader sees the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (osdText != null && osdText.length() > 0) {
            showToast(osdText);
        }
    }

    /* List support */

    private void refreshList() {
        // Creates the adapter on first use and otherwise swaps its playlist. It then resyncs the
        // cache, restores the scroll position and handles any pending auto-play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio618875));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // A new playlist needs a new cache pass to mark its rows' cache status.
        runCacheSync();

        restoreListPosition();
        if (playlist != null && audioService != null) {
            // The launch track is played only when the service is still preparing, or is paused on
            // a different playlist. It is then dropped either way so it is not replayed later.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request, return here skips the reset of autoPlayPending below.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }


    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local index moves even when playback cannot start, so the list still marks the
            // chosen row.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter supplies the row's item; without an adapter or an item, nothing is sent to
        // the service.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeMode(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.djangklungremixfullbass.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView lets updateSeekBar replace the title with the service's
            // now-playing text.
            titleView = null;
            // If the service is not bound yet, it is bound with the same play intent, and
            // onServiceConnected refreshes the seek bar when it connects.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, which also restores the reference that onStop
        // cleared.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playing = false;
            // With the service on this playlist, the bar is enabled and set from the service.
            // Otherwise everything is reset to "0:00", the no_track title and no blinking.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's text only when it was never shown, or
                    // still reads no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeString);

                    // The progress loop is started only while playing; progressRunnable keeps
                    // rescheduling itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. The service seeks only when it holds this
                        // playlist, but the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                playing = audioService.isPlaying();
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // The play and pause buttons are updated on both paths, with playing still false when
            // the service is unavailable.
            updatePlayPauseButtons(playing);
        }
    }

    private void stopBlinking() {
        // Stopping the blinker leaves the time view visible; nothing happens before the view has
        // been found.
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasNewHtml(String uri) {
        // A null uri counts as not new, so no stream query is made for it.
        return uri != null && !uri.equals(lastBadHtml);
    }


    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // The fetch is over, so the task and the pending item are cleared before the dialog switch
        // is posted.
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            Runnable showInfo = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String message;
                    // ShoutcastMetadata.empty() is compared by identity, so only that exact
                    // instance means no stream data.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        // When the server sends a song title it follows the track title after a
                        // blank line. For example, "Radio" and "Song" give "Radio", an empty line,
                        // then "Song".
                        trackInfoTitle = title.length() > 0 ? item.title + lineSep + lineSep + metadata.getSongTitle() :
                                item.title;
                        // A non-zero status selects the online text. Listener counts and
                        // bitrate each take one line.
                        message = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        message = "";
                    }
                    // Stream results carry no tags, so artist, album and year are cleared and the
                    // description comes from the playlist item.
                    trackInfoShoutcast = message;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            };
            mainHandler.post(showInfo);
        }
    }

    // Runs a fresh cache pass once the cache service and a playlist are both there
    private void runCacheSync() {
        // Needs both the cache service and a playlist; a running pass is cancelled so only one
        // pass writes statuses at a time.
        if (audioCacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads all its state through this reference, so it must be set before
            // execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // Brings the cache state of every playlist item in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio618875 activity;

        @Override
        protected final Object doInBackground(Object... objects) {

            // Each item is checked against the cache service. Pinned and downloaded flags follow
            // whether the cached file exists and Wi-Fi is up, queued items download on cellular,
            // and the item the service is playing gets its live status.
            Playlist playlist = activity.playlist;
            boolean dataSetChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean wifi = ConnectionUtils.isWifi();
                boolean cellular = ConnectionUtils.isCellular();

                if (activity.audioService != null) {
                    // playing is true when the service holds this playlist; playItem is then the
                    // service's current item, else an empty item that the rows compare against.
                    boolean playing = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playItem = playing ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = playlist.size();
                    // The loop also checks isCancelled, so a cancelled pass stops between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean found = item.matches(playItem);
                            CacheItem.DownloadStatus status;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A pinned item keeps its flag only when Wi-Fi is up and its local
                                // file exists; otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    if (!(wifi && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists())) {

                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else {
                                    // An unpinned DOWNLOADED item is flagged when Wi-Fi is up and
                                    // its file exists; otherwise its status drops to NONE.
                                    if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                        if (wifi && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists()) {

                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }

                                status = cacheItem.status;
                                // On cellular, a QUEUED item that is downloadable and not a live
                                // stream is sent to download.
                                if (cellular && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (status == CacheItem.DownloadStatus.PLAYING ||
                                        status == CacheItem.DownloadStatus.STREAMING) {
                                    // A row left marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the item this playlist is playing.
                                    if (!playing || !found) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);

                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // The item being played gets STREAMING or PLAYING while playing, or
                            // PAUSED while paused; this runs even for items the cache has not
                            // downloaded.
                            if (playing && found) {
                                if (activity.audioService.isPlaying()) {

                                    status = activity.audioService.isStreaming() ?
                                            CacheItem.DownloadStatus.STREAMING :
                                            CacheItem.DownloadStatus.PLAYING;

                                    activity.audioCacheService.setItemStatus(uri, status);

                                    dataSetChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {

                                    status = CacheItem.DownloadStatus.PAUSED;

                                    activity.audioCacheService.setItemStatus(uri, status);

                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the pinned and downloaded checks run, with
                    // no playback statuses.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (wifi && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists()) {

                                        // A pinned item whose file is there needs no change.
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);

                                    dataSetChanged = true;
                                }
                                else {
                                    if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                        if (wifi && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists()) {

                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is autoboxed to a Boolean for onPostExecute.
            return dataSetChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataSetChanged = (Boolean) result;
            // The rows are redrawn only when a status changed and the pass was not cancelled.
            if (!isCancelled() && dataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    /* Context menu */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, which onContextItemSelected reads back with
        // getItemId; the group id selects the action.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.get(position);
            if (item != null) {

                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item, while the header falls back
                // to a generic title.
                menu.add(GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check in setAsSound.
            if (showRingtoneMenu && isCellularAvailable()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * onTrackContextMenu adds groups 6 and 1 to 4; onContextItemSelected also handles groups 11 to
     * 19. Groups 1 to 3 also serve as permission request codes.
     */
    private static final int GROUP_TRACKINFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;

    private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL = 13;

    private static final int GROUP_CONTROL_PLAY_PAUSE = 14;
    private static final int GROUP_CONTROL_PLAY = 15;
    private static final int GROUP_CONTROL_PAUSE = 16;
    private static final int GROUP_CONTROL_STOP = 17;
    private static final int GROUP_CONTROL_RESTART = 18;

    private static final int GROUP_CACHE_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position; -1 is not a row and is passed to super.
        int selectedItemIndex = menuItem.getItemId();

        if (selectedItemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Track info sets pendingItem and shows dialog 3, whose onPrepareDialog starts the
            // fetch.
            case GROUP_TRACKINFO:
                if (playlist != null) {
                    AudioItem item = playlist.get(selectedItemIndex);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            case GROUP_RINGTONE:
                if (!showRingtoneMenu) {
                    break;
                }

                // Without write-settings access, the system settings screen is requested first and
                // the sound is set when onActivityResult returns with request code 50.
                if (canWriteSettings()) {
                    setSoundWithPermission(GROUP_RINGTONE, selectedItemIndex);
                }
                else {
                    requestWriteSettingsPermission(GROUP_RINGTONE, selectedItemIndex);
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (!showNotificationMenu) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundWithPermission(GROUP_NOTIFICATION_SOUND, selectedItemIndex);
                }
                else {
                    requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, selectedItemIndex);
                }
                break;

            case GROUP_ALARM_SOUND:
                if (!showAlarmMenu) {
                    break;
                }

                // Check if we have write permission
                if (canWriteSettings()) {
                    setSoundWithPermission(GROUP_ALARM_SOUND, selectedItemIndex);
                }
                else {
                    requestWriteSettingsPermission(GROUP_ALARM_SOUND, selectedItemIndex);
                }
                break;

            case GROUP_SHARE:
                if (!showShareMenu) {
                    break;
                }

                // Sharing uses the row's item, with the player-name text when buildNowPlayingText
                // yields nothing.
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.get(selectedItemIndex);
                    if (item != null) {

                        String nowPlaying = buildNowPlayingText(item);

                        if (nowPlaying.length() == 0) {

                            String playerName = PlayerUtils.getPlayerName(this, playerType);
                            nowPlaying = getString(R.string.listening_to, playerName);
                        }
                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;

            case GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.get(selectedItemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh id from IdGenerator keeps this PendingIntent distinct from
                        // earlier ones, since PendingIntents with different request codes are not
                        // merged.
                        final int requestCode = IdGenerator.nextId();
                        Playlist playlistToPlay = playlist;

                        String title = item.title;

                        // The play intent names the track, the player type, the playlist id and
                        // the manager's action prefix, and carries the title when there is one.
                        Intent playIntent = new Intent("com.example.djangklungremixfullbass.audio.action.PLAY",
                                null, Audio618875.this, AudioService.class);
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.TRACK_INDEX", selectedItemIndex);
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);

                        if (playlistToPlay != null) {
                            String playlistId = playlistToPlay.id;
                            playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYLIST_ID", playlistId);
                        }
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio618875_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.djangklungremixfullbass.extra.TITLE", title);
                        }

                        // A pending load intent lets the receiver reload the saved playlist file
                        // through the manager.
                        Intent loadIntent = Audio618875_PlaylistManager.createLoadIntent(
                                Audio618875.this, "Audio618875_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(Audio618875.this,
                                IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(Audio618875.this,
                                requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD intent with autoplay set starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false, true,
                                        playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.example.djangklungremixfullbass.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio618875.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.get(selectedItemIndex);
                    // Plain download ignores live streams and items that are not downloadable;
                    // without a bound cache service it goes by intent with autoplay off.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        }
                        else {

                            Intent downloadIntent = new Intent("com.example.djangklungremixfullbass.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case GROUP_CACHE_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.get(selectedItemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Play and play/pause both play the row through playTrack.
            case GROUP_CONTROL_PLAY_PAUSE:
            case GROUP_CONTROL_PLAY:
                playTrack(selectedItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_CONTROL_PAUSE:
                // Pause and stop act only when the service holds this playlist and the row is
                // playable. They reset startPosition and clear the resume mode before sending the
                // intent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isTrackPlayable(selectedItemIndex)) {

                    audioService.startPosition = 0;
                    audioService.setResumeMode(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_CONTROL_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isTrackPlayable(selectedItemIndex)) {

                    audioService.startPosition = 0;
                    audioService.setResumeMode(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // With the service on this playlist and a playable row, playback seeks to 0 and the
            // cached progress is reset. Otherwise only the cached progress is reset, if the cache
            // service is bound.
            case GROUP_CONTROL_RESTART:
                if (audioService != null && playlist != null) {
                    boolean dataSetChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isTrackPlayable(selectedItemIndex)) {

                        audioService.startPosition = 0;
                        audioService.setResumeMode(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.uriAt(selectedItemIndex), 0);
                        }
                        dataSetChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.uriAt(selectedItemIndex), 0);
                        dataSetChanged = true;
                    }
                    if (dataSetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.get(selectedItemIndex);
                    if (item != null) {
                        // Deletion goes to the bound cache service, or by DELETE intent when it is
                        // not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.example.djangklungremixfullbass.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports true, even when its preconditions failed and nothing was
        // done.
        return true;
    }


    /**
     * Example: title "Song", artist "A", no album and year "2001" give "Song (A, 2001)", followed
     * by a space and the uri when it is shareable. The result is then wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in artist, album, year order, and the parentheses
                // appear only when at least one detail exists.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlaying = title;
            }
            else {
                // A track with no title is named by its uri; with neither, an empty string is
                // formatted.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /* End Context menu */
}
