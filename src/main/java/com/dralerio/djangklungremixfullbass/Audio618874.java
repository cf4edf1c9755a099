/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies. The playlist is either built at once from four
 * resource arrays or, when it can be expanded, loaded and expanded by Audio618874_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop undoes all of it, so the receivers and service
 * callbacks are live only between those two calls. CacheSyncTask reconciles cache flags in the
 * background whenever the cache service or a new playlist arrives. The track context menu leads to
 * track info dialogs, sharing, and setting a track as a system sound after a write-settings then
 * storage permission chain.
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

/**
 * The activity is its own click listener for the transport buttons and is passed three times to
 * the PlaylistAdapter constructor in refreshPlaylistAdapter, so row clicks reach onTrackClick and
 * row long presses reach onTrackContextMenu. Most state lives in plain fields shared by the
 * receivers, the service connections and the background task, and the code touches those fields
 * from the main thread except inside CacheSyncTask.doInBackground.
 */
public class Audio618874 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the playback service's state, position, now-playing text,
     * track-changed and error broadcasts, and unregistered in onStop. It turns each broadcast into
     * changes on the seek bar, the time labels, the title and the play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage;
            String action = intent.getAction();
            // The service can be playing a different playlist, and its broadcasts would otherwise
            // overwrite this screen's controls; while the service is unbound the check also fails,
            // so nothing is updated.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.example.djangklungremixfullbass.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a name the enum does not have,
                // and a missing STATE extra gives null, on which valueOf throws
                // NullPointerException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.example.djangklungremixfullbass.extra.STATE"));
                intent.getIntExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);
                switch (playbackState) {
                    // While a track prepares, the pause button is shown at once and the seek bar
                    // and current time are reset to zero, so the new track starts from a clean
                    // display before its duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop clears the seekBar field, so a Stopped broadcast arriving after a
                    // restart looks the view up again before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // The title is blanked only when something other than the no-track text is
                        // on screen; a null statusText or the no-track text itself is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads duration and position from the service and
                        // posts seekUpdater, so the seek bar starts moving again once playback
                        // resumes.
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // On pause the play button comes back and the blinker starts toggling the
                    // current-time label, which stopBlinking undoes on the next Preparing, Stopped
                    // or Playing broadcast.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn, so the adapter can show the new
                // state against the playing item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.djangklungremixfullbass.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is absent; the same value drives
                    // the seek bar progress and, formatted by TimeFormatter, the current-time
                    // label.
                    int seekPosition = intent.getIntExtra("com.example.djangklungremixfullbass.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.djangklungremixfullbass.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.djangklungremixfullbass.extra.NOW_PLAYING_TEXT");
                String trackTitleText;
                // Missing or empty text shows the no-track string. When the service is stopped and
                // a real title is still on screen, the label is blanked instead, which matches
                // what the Stopped case does; in every other case the broadcast text is shown as
                // given.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    trackTitleText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitleText = "";
                } else {
                    trackTitleText = nowPlayingText;
                }
                setTrackTitle(trackTitleText);
            } else if (!"com.example.djangklungremixfullbass.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.djangklungremixfullbass.broadcast.ERROR".equals(action)
                    && (errorMessage = intent.getStringExtra("com.example.djangklungremixfullbass.extra.ERROR_MESSAGE")) != null) {
                // Reached only for ERROR broadcasts that carry an ERROR_MESSAGE; TRACK_CHANGED and
                // error broadcasts without a message leave the title unchanged.
                setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts for a finished load, a failed load, a finished
     * expansion, a save and an error. A failed load falls back to expandPlaylist, so the list is
     * rebuilt from the resource arrays when no usable saved file exists.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusName;
            Playlist currentPlaylist;
            // reload decides whether the service is handed the new playlist instance afterwards.
            boolean reload = true;
            String action = intent.getAction();
            if ("com.example.djangklungremixfullbass.Audio618874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // reload ends up true only when the service is bound and either holds no playlist
                // or holds this same playlist; when the service is unbound or plays another
                // playlist, the service is left alone.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    reload = false;
                }
                // The modes are read before the playlist field is replaced, and getRepeatMode and
                // getShuffleMode read the preferences first, so the user's stored modes override
                // whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static current playlist holds the result; when it is null this
                // broadcast leaves the screen unchanged.
                currentPlaylist = Audio618874_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // expandPlaylistCheck runs before the adapter gets the playlist, so any
                    // current index copied from the service is already set when the list is drawn.
                    expandPlaylistCheck(playlist);
                    refreshPlaylistAdapter();
                    // The cache sync rechecks cached files and download status for the items of
                    // the new instance.
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded case saves here; the expanded case does not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylistFile();
                    if (reload) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the handoff the transport controls are resynced, and if this playlist
                    // is paused in the service the time label resumes blinking.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.example.djangklungremixfullbass.Audio618874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is expanded from the resource
                // arrays instead; the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.example.djangklungremixfullbass.Audio618874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reload rule and handoff as the loaded case, without the save and without
                // the playback refresh.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    reload = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio618874_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandPlaylistCheck(playlist);
                    refreshPlaylistAdapter();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (reload) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is stopped even when no playlist came
                // back.
                stopRefreshSpinner();
            } else if (!"com.example.djangklungremixfullbass.Audio618874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.djangklungremixfullbass.Audio618874.PlaylistManager.broadcast.ERROR".equals(action)
                    && (statusName = intent.getStringExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.STATUS")) != null) {
                // valueOf throws for a status name the enum lacks. Only ERROR_EXPANDING stops the
                // refresh spinner; any other error status leaves it as it is.
                switch (PlaylistStatus.valueOf(statusName)) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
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
        }
    }

    /**
     * Walks the playlist off the main thread and brings each cached entry's pinned flag and
     * download status in line with the files on storage and with what the audio service is doing.
     * It returns TRUE when it changed anything so onPostExecute can redraw the list. Its activity
     * field must be set before execute, which startCacheSync does, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and both
         * services through it.
         */
        Audio618874 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageAvailable decides whether a cached file can count as present, and onWifi
                // decides whether queued downloads may start in this pass.
                boolean storageAvailable = ConnectionUtils.isCacheEnabled();
                boolean onWifi = ConnectionUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item is compared only when the service holds this
                    // playlist; otherwise each item is compared against AudioItem.empty().
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) from onStop
                    // ends the walk between items.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.get(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry is unpinned when storage is off or its file is
                                // gone from the cache service's local path.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the cacheItem fetched at the top of this pass,
                                // before the flag and status calls above.
                                CacheItem.DownloadStatus status = cacheItem.status;
                                // A queued entry starts downloading only when downloads are
                                // allowed and the item is downloadable and not a live stream;
                                // otherwise it stays queued.
                                if (onWifi && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING) && (!isActivePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused, whether or not it was found in the
                            // cache above.
                            if (isActivePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.DownloadStatus.STREAMING : CacheItem.DownloadStatus.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the storage checks run; play-related
                    // statuses are left as they are.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.get(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw, and so does a pass that changed nothing; the cast
            // matches the Boolean that doInBackground returns.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item. For title "Song", artist "A", no album and year "2001"
     * the details become "Song (A, 2001)"; with a shareable uri U the text is "Song (A, 2001) U".
     * An item without a title uses its uri alone, and a null item gives an empty text, which is
     * still passed through the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added only when at least one of artist, album and year is non-empty,
                // and they are joined with ", " in that order, skipping the empty ones.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a shareable uri is appended after one
                // space.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        // The result is never empty, because it is always wrapped in the listening_to string even
        // when text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode is the sound request code (1 ringtone, 2 notification, 3 alarm). It and the
     * track index are parked in the pending fields until the permission outcome is known. If the
     * permission is already granted, the sound is set at once and the pending fields are cleared.
     */
    private void requestStorageForSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Positive asks the system for the permission, using the pending code as the
                // request code. Negative, any other button and cancel all drop the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio618874.this.pendingRequestCode = -1;
                                Audio618874.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending fields stay set on this path so
                                // onRequestPermissionsResult can read the track index when the
                                // system answers.
                                ActivityCompat.requestPermissions(Audio618874.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio618874.this.pendingRequestCode);
                                break;
                            default:
                                Audio618874.this.pendingRequestCode = -1;
                                Audio618874.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio618874.this.pendingRequestCode = -1;
                        Audio618874.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // With no rationale to show, the system prompt appears directly; the request code
            // tells onRequestPermissionsResult which sound type to set.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request code 3 maps to TYPE_ALARM, whose value is 4, so request code and sound type
        // differ for alarms; codes 1 and 2 match their types.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Once the sound was handed to setAsSound, nothing is pending any more.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The maximum age in milliseconds is passed to the manager. 86400000 ms is 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the saved JSON playlist; the outcome arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver. onCreate passes 0
        // while a track info dialog is being restored, and onCreate and onRestart pass 86400000
        // otherwise.
        Intent intent = new Intent("com.example.djangklungremixfullbass.Audio618874.PlaylistManager.action.LOAD", null, this, Audio618874_PlaylistManager.class);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILENAME", "Audio618874_playlist.json");
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A null or empty() metadata object means no station data. Otherwise the song title is
     * appended after a blank line, and status, listener counts and bitrate are listed one per
     * line. A nonzero status counts as online.
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastMetadata shoutcastMetadata) {
        String lineSeparator = System.getProperty("line.separator");
        // With no station data the dialog shows the item's own title and hides the station
        // section, since onPrepareDialog hides any empty section.
        if (shoutcastMetadata == null || shoutcastMetadata == ShoutcastMetadata.empty()) {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        } else {
            // For item title "Radio" and station song title "Song" the dialog title becomes
            // "Radio", two line separators, then "Song"; an empty song title leaves just "Radio".
            this.trackInfoTitle = shoutcastMetadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastMetadata.getSongTitle() : audioItem.title;
            StringBuilder sb = new StringBuilder();
            // For example status 1, current listeners 5, unique listeners 3, peak 9, max 50 and
            // bitrate 128 give five lines, the first being the online text; bitrate ends the text
            // without a trailing separator.
            sb.append(getString(shoutcastMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate));
            this.trackInfoShoutcast = sb.toString();
        }
        // Artist, album and year are blanked so values left from an earlier tag lookup are not
        // shown for this station.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Reached from the shoutcast task listener and from the fallback paths in onPrepareDialog. It
     * first clears the pending task and item, so onSaveInstanceState stops storing a pending
     * fetch, and then swaps the dialogs through mainHandler so the swap runs on the main thread
     * after the caller returns.
     */
    private void showTrackInfoAsync(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog and dialog 2 the info dialog; removeDialog
                    // drops the progress dialog so it is built fresh for the next fetch, and
                    // showDialog(2) leads to onPrepareDialog, which reads the fields filled by
                    // showTrackInfo.
                    Audio618874.this.removeDialog(3);
                    Audio618874.this.showTrackInfo(audioItem, shoutcastMetadata);
                    Audio618874.this.trackInfoScrollY = 0;
                    Audio618874.this.showingTrackInfo = true;
                    Audio618874.this.showDialog(2);
                    Audio618874.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle off draws the shuffle icon in the inactive color; shuffle on only recolors it to the
     * active color and keeps the drawable it already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                // Any other mode gets the same icon and inactive color as SEQUENTIAL.
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is reshuffled when shuffle is turned on. The service's playlist is
     * reshuffled only when hasSameOrder reports its order differs from the local one. The mode
     * is stored by enum name under PLAYLIST_MODE, and loadShuffleMode reads it back with valueOf,
     * so renaming a constant makes old stored values throw.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service may hold a different instance of the playlist, so it is updated separately
        // from the local one.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to storage before returning, so the stored mode is already there
                // when the next read or the next activity instance looks for it.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service, the local playlist, the repeat icon and the REPEAT_MODE
     * preference. getRepeatMode reads that preference first, so the stored value is what the
     * repeat button and the options menu see next; a non-empty message is also shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing the dialog with back or an outside touch
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and this
     * playlist is the one in the service.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // For example, a Playing broadcast while the service holds another playlist gives
        // showPause false, so play stays visible here even though audio is playing elsewhere.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * lastHtml is set by the shoutcast error callback and survives recreation through the saved
     * state. onPrepareDialog uses this check so a stream uri recorded there is not queried again;
     * a null uri always counts as not new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    /**
     * Used for the three sound types when canWriteSettings is false, which happens only on Android
     * M and later. The positive button opens the system screen for this package's write-settings
     * permission with request code 50; onActivityResult then continues with requestStorageForSound
     * for the pending values if the permission is now granted, and clears them if not.
     */
    private void requestWriteSettingsForSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio618874.this.pendingRequestCode = -1;
                        Audio618874.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The uri names this package so the settings screen opens directly on its
                        // entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dralerio.djangklungremixfullbass"));
                        Audio618874.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio618874.this.pendingRequestCode = -1;
                        Audio618874.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio618874.this.pendingRequestCode = -1;
                Audio618874.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Moves the service onto newPlaylist without losing its place. If the service holds a different
     * playlist, nothing changes. If the service holds an equal playlist, only the player state is
     * copied. If it holds the same playlist in a new instance, the playing item is located in
     * newPlaylist before the handoff. A service with no playlist simply receives newPlaylist.
     */
    private void expandPlaylistCheck(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // being played. Otherwise the playing item is searched in newPlaylist, first as
                    // an item and then by uri. The result is -1 when the item is gone, and -1
                    // leaves newPlaylist's index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.get(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Every handoff that gets here copies the service's playback state, so the new
                // instance reports playing or paused just like the old one.
                newPlaylist.state = this.audioService.getState();
            }
            // A service that held no playlist skips the checks above and is simply given
            // newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private Toast toast = null;

    /**
     * One Toast instance is reused, so rapid shuffle or repeat taps replace its text instead of
     * queuing several toasts.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means the active color is derived from the toolbar theme's primary text color; when that
     * theme attribute is 0 the active color keeps its previous value. The inactive color is the
     * theme's secondary color derived from the active one, or equal to it when there is no toolbar
     * theme. onCreate calls this with -1 and onToolbarSwatchReady with the swatch's text color.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            this.activeColor = activeColor;
        }
        // The inactive color starts equal to the active one so it has a value even when no toolbar
        // theme is set.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.activeColor);
        }
        // Buttons and time labels take the active color.
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleIndicator = (TextView) findViewById(R.id.track_title);
        if (titleIndicator != null) {
            titleIndicator.setTextColor(this.activeColor);
        }
        TextView currentTimeIndicator = (TextView) findViewById(R.id.time_current);
        if (currentTimeIndicator != null) {
            currentTimeIndicator.setTextColor(this.activeColor);
        }
        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle and repeat start in the inactive color here; updateShuffleIcon and
            // updateRepeatIcon recolor them for the actual modes.
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeIndicator = (TextView) findViewById(R.id.time_total);
        if (totalTimeIndicator != null) {
            totalTimeIndicator.setTextColor(this.activeColor);
        }
    }

    /**
     * soundType is 1 ringtone, 2 notification or 4 alarm. Checks run in
     * order: external storage mounted, playlist present, valid index, not a live stream, and a
     * phone radio for ringtones only. The actual work is done by SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isStorageMounted()) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // An index outside the playlist gives null and the could-not-get-item toast instead of
            // an exception.
            AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.get(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (hasPhoneRadio() || soundType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.example.djangklungremixfullbass.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private TextView totalTimeView;

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the index locally, hands the whole playlist to the service and starts the service's
     * play action with TRACK_INDEX. The item is looked up through the adapter, so with no adapter,
     * a position the adapter cannot resolve or no bound service, only the local index changes.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // recyclerView is set in onCreate; the adapter itself is null until refreshPlaylistAdapter
        // first runs.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeMode(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.djangklungremixfullbass.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // replace it with the service's now-playing text.
            this.trackTitleView = null;
            // When not yet bound, binding with the same intent defers the UI refresh to
            // onServiceConnected.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private TextView currentTimeView;

    /**
     * The label is looked up once and cached; onStop does not clear this field.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Accepts the ringtone, notification and alarm types; any other throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private TextView trackTitleView;

    /**
     * statusText mirrors the shown title. It is saved in onSaveInstanceState and compared with the
     * no-track string by the receivers and refreshPlaybackUi to decide whether to overwrite the
     * title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist with this screen's name, current modes and owner class, publishes it
     * through the manager's static current playlist, and asks the manager to expand it from the
     * four track resource arrays and save the result to the JSON file. The answer comes back as
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.djangklungremixfullbass.Audio618874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618874_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio618874/playlist_1";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The manager reads the playlist from this static slot, so it is set before the service is
        // started.
        Audio618874_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618874_track_files);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618874_track_titles);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618874_track_descriptions);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618874_track_types);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILENAME", "Audio618874_playlist.json");
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row and handles any pending auto-play. An AutoPlayTrack index plays only when
     * the service is stopped, or paused on another playlist, and is consumed either way;
     * autoPlayPending plays track 0 under the same conditions. For example, AutoPlayTrack 3 while
     * the service is paused on this same playlist plays nothing and resets the index to -1.
     */
    private void refreshPlaylistAdapter() {
        boolean samePlaylist = true;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio618874));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // The saved row is restored after the adapter holds the playlist, so the scroll target
            // exists.
            restoreListPosition();
            // With no bound service nothing here is consumed; onServiceConnected runs the same
            // auto-play once the service arrives.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    if (!this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        samePlaylist = false;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    if (!this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        samePlaylist = false;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file shared by name, holding REPEAT_MODE and PLAYLIST_MODE; the list position
     * lives separately in this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.djangklungremixfullbass.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. loadRepeatMode supplies OFF as its default, so the
     * playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
        if (loadRepeatMode != null) {
            return loadRepeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        // With neither playlist nor service, repeat is OFF.
        return this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode loadShuffleMode = loadShuffleMode();
        if (loadShuffleMode != null) {
            return loadShuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        // With neither playlist nor service, shuffle is SEQUENTIAL.
        return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that RepeatMode no longer has makes valueOf throw
            // IllegalArgumentException.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition; with nothing saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible.
     */
    private void saveListPosition() {
        int position = 0;
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition != RecyclerView.NO_POSITION) {
                position = findFirstCompletelyVisibleItemPosition;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // Besides the row, the playlist's state and current index are written to
                        // the same file.
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Guard used throughout the class: true only when the service is bound, this screen has a
     * playlist, and the service holds that same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the check always passes
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Runs the cache sync once both the cache service and a playlist are there.
    private void startCacheSync() {
        if (this.audioCacheService != null && this.playlist != null) {
            // The field is kept so onStop can cancel the running task.
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    // True when the cache service's file for this name exists on storage.
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getLocalPath(fileName)).exists();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The share item is pinned to the action bar with its icon when showShareAction is set, and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set; a spin
     * requested before the menu existed is replayed here through startRefreshSpinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Used both when building the context menu and when setting a ringtone, so the ringtone entry
     * and the ringtone path agree.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a system sound needs external storage in the mounted state; read-only or removed
     * storage fails the check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item does not exist yet, refreshSpinning records the request;
     * onCreateOptionsMenu calls back here once the item is found, and the flag is then cleared.
     * The flag is also saved in onSaveInstanceState so a spin survives recreation.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
            return;
        }
        this.refreshSpinning = true;
    }

    /**
     * Collapsing ends the spin, and clearing the flag stops onCreateOptionsMenu from restarting
     * it.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Resyncs every transport widget from the service. When the service is unbound or holds
     * another playlist, everything is reset to zero and the no-track title. Otherwise the seek
     * bar's maximum is the duration and its progress the current position, a position or duration
     * of -1 shows as 0:00, and while playing seekUpdater is posted after 1000 ms.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when none is cached, none is recorded, or it reads
                // no-track; a title already on screen, such as an error message, is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // seekUpdater re-posts itself while the service plays, so one post here starts the
                // periodic updates.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A fresh listener replaces the previous one on every refresh.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // fromUser is false for the setProgress calls made by this class, so
                    // programmatic updates never seek. A drag seeks the service only while it
                    // holds this playlist, but the time label follows the thumb either way.
                    if (fromUser && Audio618874.this.audioService != null) {
                        if (Audio618874.this.isPlayingThisPlaylist()) {
                            Audio618874.this.audioService.seekTo(progress);
                        }
                        Audio618874.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The play/pause buttons follow the service's own playing flag, filtered again by
            // isPlayingThisPlaylist.
            updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to write this playlist to the JSON file; the resulting PLAYLIST_SAVED
     * broadcast changes nothing on screen.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.example.djangklungremixfullbass.Audio618874.PlaylistManager.action.SAVE", null, this, Audio618874_PlaylistManager.class);
        intent.putExtra("com.example.djangklungremixfullbass.PlaylistManager.extra.FILENAME", "Audio618874_playlist.json");
        // Like expandPlaylist, the manager takes the playlist from its static slot, so this is set
        // before the service starts.
        Audio618874_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Acts only once the current-time label has been looked up, and leaves the label visible
     * whatever blink phase it was in.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * File names passed to the cache service when it connects: CURRENT_FILENAME goes to
     * setCurrentFile and BASE_FILENAME to mergeCache.
     */
    private static final String BASE_FILENAME = "Audio618874_cache.dat";
    private static final String CURRENT_FILENAME = "audio_cache.dat";
    private static boolean isFirstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Each receiver field is null while unregistered, so onStart registers only missing receivers
     * and onStop unregisters only registered ones.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the track info dialog should be shown; its OK and cancel handlers clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    protected LinearLayoutManager layoutManager;
    private Playlist.PlaylistLoader playlistLoader;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * The four enabled flags decide which entries onTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean notificationEnabled = true;
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    private boolean alarmEnabled = true;
    private boolean playlistExpandable;
    /**
     * Requests track 0 once playlist and service are both ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean ringtoneEnabled = true;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none, and it is reset to -1 once
     * used.
     */
    private int autoPlayTrack = -1;
    private boolean shareEnabled = true;
    private int toolbarColor;
    private boolean showShareAction = true;
    /**
     * The trackInfo text fields hold what the info dialog shows; empty or null fields hide their
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Item whose info is being fetched; non-null means a fetch is in flight. It is saved as a
     * Parcelable so a recreated activity restarts the fetch.
     */
    AudioItem trackInfoItem;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private boolean isRetaining;
    private String statusText;
    /**
     * Set from bindService's result in onStart, so onStop unbinds only a binding that was made.
     */
    private boolean cacheServiceBound;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared by onStop; it stops onStart and playTrack from
     * binding a second time while the first bind is still pending.
     */
    private boolean bindingInProgress = false;
    private int lastRotation = -1;
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Current tag or station lookup; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile keeps a write made on one thread visible to reads on another.
     */
    volatile String lastHtml;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Phase of the blink: true means the next tick shows the label.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * -1 until onCreate fills in the default; the share fallback text names the player of this
     * type.
     */
    int playerType = -1;
    /**
     * Toggles the current-time label between VISIBLE and INVISIBLE on each tick.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio618874.this.currentTimeView != null) {
                if (Audio618874.this.blinkVisible) {
                    Audio618874.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio618874.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio618874.this.blinkVisible = !Audio618874.this.blinkVisible;
            }
        }
    });
    /**
     * Runs on the seek bar's queue, moves progress and the time label to the service's position,
     * and re-posts itself after 1000 ms while the service plays, so updates stop on their own at
     * pause or stop.
     */
    private final Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio618874.this.audioService != null && Audio618874.this.seekBar != null) {
                int position = Audio618874.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio618874.this.seekBar.setProgress(position);
                    Audio618874.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A position of -1 is passed to setProgress, which clamps it to the bar's
                    // minimum of 0.
                    Audio618874.this.seekBar.setProgress(position);
                    Audio618874.this.setCurrentTime("0:00");
                }
                if (Audio618874.this.audioService.isPlaying()) {
                    Audio618874.this.seekBar.postDelayed(Audio618874.this.seekUpdater, 1000);
                }
            }
        }
    };
    /**
     * -1 means no sound request is pending; the request methods set these fields and the
     * permission and activity result callbacks consume and clear them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618874_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Positions below 0, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected dispatches on the group
     * and reads the track from the item id, and invalid positions get no menu entries at all.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.get(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is offered only when the row has an item; otherwise the header
                // falls back to the generic menu title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the flag, matching the check in
            // setAsSound.
            if (this.ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up views and listeners, restores saved dialog and title state, then starts getting the
     * playlist: an expandable playlist goes through the manager, a fixed one is built here at
     * once. Services and receivers are not touched here; onStart handles them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // All receivers in this class register through this local manager, so they only hear
        // broadcasts sent inside this app process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio618874_activity_title);
        // The music controls are inflated from a stub before any of their buttons are looked up
        // below.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields; updatePlayPauseVisibility reuses them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // The rest of the class uses recyclerView without null checks, so the layout must contain
        // this view.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // playerType keeps any value it already has and otherwise takes the default for this
        // device.
        if (this.playerType == -1) {
            this.playerType = PlayerUtils.getDefaultPlayerType(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was pending,
        // and then the playlist load is started with a max age of 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = restoringTrackInfo;
            this.lastHtml = bundle.getString(BUNDLE_LAST_BAD7_HTML);
            this.trackInfoItem = bundle.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString(BUNDLE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(BUNDLE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(BUNDLE_TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(BUNDLE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            this.statusText = bundle.getString(BUNDLE_STATUS_TEXT);
            // The title is restored before any service update arrives, so the screen does not
            // flash the no-track text.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // These three flags restore the refresh spinner and menu item for an expandable
            // playlist.
            this.refreshSpinning = bundle.getBoolean(BUNDLE_START_PROGRESS_ACTION);
            this.needRefreshAction = bundle.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is played once playlist and service are both ready, by
            // refreshPlaylistAdapter or onServiceConnected, whichever finds both first.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is still loading, no new load is started; the receivers registered in
        // onStart handle the result of the running one.
        if (!Audio618874_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio618874_track_types, R.array.Audio618874_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // For example, a fresh start passes 86400000 and a start that restores the track
                // info dialog passes 0.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built here at once from the four resource
                // arrays, with no round trip through the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio618874/playlist_1";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.addTracks(this, R.array.Audio618874_track_files, R.array.Audio618874_track_titles, R.array.Audio618874_track_descriptions, R.array.Audio618874_track_types);
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                this.playlist = loadedBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the bundle already restored these flags, so they are computed only
            // on a fresh start.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio618874_track_types, R.array.Audio618874_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A spinner for an expansion still running is started again, or queued until the menu
            // exists.
            if (Audio618874_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys control the music stream, so they set the playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The screen rotation at creation is kept in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog, whose view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and 3 is the indeterminate progress dialog
     * shown during a fetch. showDialog builds each only once and calls onPrepareDialog on every
     * show, which is why the content and the fetch both start there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio618874.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio618874.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch and forgets the item, so
                // a later recreation does not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio618874.this.trackInfoTask != null) {
                            Audio618874.this.trackInfoTask.cancel(true);
                            Audio618874.this.trackInfoTask = null;
                            Audio618874.this.trackInfoItem = null;
                            Audio618874.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For 2 it fills the info dialog from the trackInfo fields; for 3 it starts the fetch for
     * trackInfoItem. Managed dialogs restored after recreation pass through here again, so a
     * pending item saved in the bundle restarts its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled while showingTrackInfo is false, so a dismissed dialog keeps its
            // old text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections shows its heading, line and text only when its field
                // is non-empty, and otherwise hides all three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is applied in a post, after the dialog's layout has
                        // run, because scrollTo on an unmeasured view has no effect.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio618874.this.trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem pendingItem = this.trackInfoItem;
            if (pendingItem != null) {
                // Live streams query the station for metadata; other items read the tags from the
                // asset or from the remote file.
                if (pendingItem.type.isLiveStream()) {
                    // A uri that an earlier query recorded in lastHtml is not queried again; the
                    // dialog shows with empty station data instead.
                    if (isNewHtml(pendingItem.uri)) {
                        this.trackInfoItem = pendingItem;
                        // The listener's load callback swaps the dialogs through
                        // showTrackInfoAsync.
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastMetadata metadata) {
                                Audio618874.this.showTrackInfoAsync(pendingItem, metadata);
                            }

                            @Override
                            public void onShoutcastInfoError(String uri, int code) {
                                // Only error codes -3 and -1 record the stream uri; other codes
                                // are ignored.
                                if (code == -3 || code == -1) {
                                    Audio618874.this.lastHtml = uri;
                                }
                            }
                        });
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfoAsync(pendingItem, ShoutcastMetadata.empty());
                    return;
                }
                this.trackInfoItem = pendingItem;
                // Shared by the asset and remote readers. It clears the pending fetch, keeps the
                // item's own title when the tags have none, takes the description from the item,
                // and replaces the progress dialog with the info dialog.
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        Audio618874.this.trackInfoTask = null;
                        Audio618874.this.trackInfoItem = null;
                        Audio618874.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                        Audio618874.this.trackInfoAlbum = album;
                        Audio618874.this.trackInfoArtist = artist;
                        Audio618874.this.trackInfoYear = year;
                        Audio618874.this.trackInfoShoutcast = "";
                        Audio618874.this.trackInfoDescription = pendingItem.description;
                        Audio618874.this.removeDialog(3);
                        Audio618874.this.trackInfoScrollY = 0;
                        Audio618874.this.showingTrackInfo = true;
                        Audio618874.this.showDialog(2);
                    }
                };
                // Asset items are opened from the APK's assets; every other item is read by uri.
                if (pendingItem.isAsset()) {
                    AssetTrackInfoTask assetTagReader = new AssetTrackInfoTask(tagListener);
                    this.trackInfoTask = assetTagReader;
                    try {
                        String uri = pendingItem.uri;
                        String folder = this.playlist.folder;
                        // A non-empty folder prefixes the path, so folder "music" and uri "a.mp3"
                        // open "music/a.mp3"; a null or empty folder opens the uri as given.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTagReader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio618874.this.showTrackInfoAsync(pendingItem, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is read remotely by uri.
                RemoteTrackInfoTask urlTagReader = new RemoteTrackInfoTask(tagListener);
                this.trackInfoTask = urlTagReader;
                urlTagReader.execute(new String[]{pendingItem.uri});
                return;
            }
            // With nothing to fetch, the progress dialog is removed through a post, after this
            // prepare call returns, and a toast says no track info could be got.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio618874.this.removeDialog(3);
                        Toast.makeText(Audio618874.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Cancels any lookup still running and drops the service reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Scrolls to the playlist's current row, or shows a toast when there is no current
            // track.
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The row is saved first so restoreListPosition brings the list back to it after
                // the expansion arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Shares the now-playing text plus a shareable uri when the service has a prepared
            // track, otherwise the text built from the playlist's current item. For now-playing
            // "Song" with shareable uri U the text is the listening_to string for "Song", a space,
            // then U. An empty result falls back to naming the player.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, PlayerUtils.getPlayerName(this, this.playerType)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items return false after applying the mode, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes to the service as an intent with its stop action.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus from the stored modes each time
     * the menu opens, so they match changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK checks single, ALL_TRACKS checks all, and any other mode checks off.
                MenuItem checkedItem = repeatSubMenu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist, and pause and stop send
     * the service's own actions. Previous and next go to the service only while it plays this
     * playlist; otherwise they move the local index and redraw. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service first, so it plays this list even when it
            // last held another one.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.example.djangklungremixfullbass.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves and its broadcasts
                // update the screen.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Without the service on this playlist only the highlighted row moves; nothing
                    // plays.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track position set in onTrackContextMenu, and the group id selects
     * the action. Besides the groups that menu adds, groups 11 to 19 download and play, download
     * only, cancel a download, play, pause, stop, reset progress and delete the cached copy; any
     * other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An id of -1 carries no track position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Setting trackInfoItem before showDialog(3) is what makes onPrepareDialog start the
        // fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.get(itemId);
                if (selected != null) {
                    this.trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // System sounds need write-settings first; only once that is granted does the
                    // storage permission step run.
                    if (canWriteSettings()) {
                        requestStorageForSound(1, itemId);
                    } else {
                        requestWriteSettingsForSound(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(2, itemId);
                    } else {
                        requestWriteSettingsForSound(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(3, itemId);
                    } else {
                        requestWriteSettingsForSound(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.get(itemId);
                        if (selected != null) {
                            String text = buildListeningText(selected);
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, PlayerUtils.getPlayerName(this, this.playerType)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Queues a download of the item and attaches a play intent for when it completes, for
            // downloadable items that are not live streams.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.get(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own id as request code; PendingIntents
                        // differing only in extras would otherwise be treated as the same one.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.example.djangklungremixfullbass.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYLIST_MANAGER_PREFIX", Audio618874_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.djangklungremixfullbass.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio618874_PlaylistManager.createLoadIntent(this, "Audio618874_playlist.json");
                        // A PendingIntent that loads this playlist's file is packed into the play
                        // intent, together with the playlist id and the manager's action prefix.
                        playIntent.putExtra("com.example.djangklungremixfullbass.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the request goes straight to it;
                            // otherwise a DOWNLOAD intent starts the service with AUTOPLAY set and
                            // the play intent attached.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.djangklungremixfullbass.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: same eligibility as group 11, with AUTOPLAY false when the service
            // has to be started.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.get(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.example.djangklungremixfullbass.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.example.djangklungremixfullbass.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.get(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current item of this playlist in the
            // service; resume mode and start position are reset before the intent is sent.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeMode(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeMode(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // For the service's current item the playback is also sought back to 0; for any other
            // row only the stored progress is cleared, and that needs the cache service. The list
            // is redrawn only if something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeMode(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.uriAt(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.uriAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or, when unbound, through a
            // DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.get(itemId);
                    if (selected != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.example.djangklungremixfullbass.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.djangklungremixfullbass.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCache(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsForSound. When write-settings is now granted,
     * the chain continues with the storage step for the pending sound; when it is still denied,
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStorageForSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from requestStorageForSound and choose ringtone, notification or alarm for
     * the pending track. An empty grantResults, which happens when the request is interrupted,
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The row position is saved whenever the screen leaves the foreground, so
        // restoreListPosition finds it on the next load.
        saveListPosition();
        this.isRetaining = false;
    }

    /**
     * For an expandable playlist the manager's stored status decides how to refresh after
     * returning to this screen: EXPANDED expands again, SAVED reloads with a max age of 86400000
     * (24 hours), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus readStatus = Audio618874_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * isRetaining is true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending item is saved only when a fetch is running, so a recreated activity resumes
        // only a fetch that was still going.
        if (this.trackInfoItem != null) {
            bundle.putParcelable(BUNDLE_GETTING_TRACK_INFO, this.trackInfoItem);
        }
        bundle.putString(BUNDLE_LAST_BAD7_HTML, this.lastHtml);
        bundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The description's scroll offset is read from the dialog's scroll view only while the
        // dialog is showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(BUNDLE_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        bundle.putString(BUNDLE_TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(BUNDLE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(BUNDLE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(BUNDLE_TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(BUNDLE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(BUNDLE_START_PROGRESS_ACTION, this.refreshSpinning);
        bundle.putBoolean(BUNDLE_NEED_REFRESH_ACTION, this.needRefreshAction);
        bundle.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        bundle.putString(BUNDLE_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the audio service with the START action and the cache service, registers the three
     * receivers, and refreshes the controls. The audio service is usually not bound yet here, so
     * the first refresh shows no track until onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The playback mode is reread on every start.
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // A bind already requested by playTrack is not repeated.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent intent = new Intent("com.example.djangklungremixfullbass.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.djangklungremixfullbass.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService reports whether the binding started, and that result is what onStop later
        // checks.
        if (!this.cacheServiceBound) this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djangklungremixfullbass.broadcast.STATE_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.djangklungremixfullbass.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djangklungremixfullbass.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.djangklungremixfullbass.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.djangklungremixfullbass.Audio618874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.djangklungremixfullbass.Audio618874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.djangklungremixfullbass.Audio618874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.djangklungremixfullbass.Audio618874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.djangklungremixfullbass.Audio618874.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Runs before any binding completes, so it shows the idle state until the service
        // connects.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters all three receivers. The cached title view and seek
     * bar are cleared so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio618874_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that is still pending is unbound as well, so the connection is never left
        // registered.
        if (this.serviceBound || this.bindingInProgress) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.cacheServiceBound) { unbindService(this.cacheServiceConnection); this.cacheServiceBound = false; }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // onStart's refreshPlaybackUi finds both views again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the text color goes to
     * applyThemeColors, where -1 again means the colors come from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Connection for AudioService; each bind made by onStart or playTrack reports here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is taken from the LocalBinder's reference, so this works only for a
            // service in the same process.
            Audio618874.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            Audio618874.this.serviceBound = true;
            Audio618874.this.refreshPlaybackUi();
            // A paused service on this playlist starts the time label blinking right away, as the
            // Paused broadcast would.
            if (Audio618874.this.audioService != null && Audio618874.this.isPlayingThisPlaylist() && Audio618874.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio618874.this.blinker != null) {
                Audio618874.this.blinker.start();
            }
            if (!(Audio618874.this.playlist == null || Audio618874.this.audioService == null)) {
                Playlist servicePlaylist = Audio618874.this.audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's playlist; one
                // holding this same playlist is adopted instead, so the screen and the service
                // share one instance with one current index and state. A service playing another
                // playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio618874.this.audioService.setPlaylist(Audio618874.this.playlist);
                    Audio618874.this.audioService.startPosition = 0;
                    Audio618874.this.audioService.setResumeMode(false);
                } else if (Audio618874.this.playlist.isSameAs(servicePlaylist)) {
                    Audio618874.this.playlist = servicePlaylist;
                    Audio618874.this.audioService.startPosition = 0;
                    Audio618874.this.audioService.setResumeMode(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio618874.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play requested before the service existed runs here, since
                // refreshPlaylistAdapter could not act without a bound service.
                if (Audio618874.this.autoPlayTrack >= 0) {
                    Audio618874.this.playTrack(Audio618874.this.autoPlayTrack);
                    Audio618874.this.autoPlayTrack = -1;
                    Audio618874.this.autoPlayPending = false;
                } else if (Audio618874.this.autoPlayPending) {
                    Audio618874.this.playTrack(0);
                    Audio618874.this.autoPlayPending = false;
                }
            }
            // The icons are refreshed from the stored modes after the playlist handoff.
            Audio618874.this.updateShuffleIcon(Audio618874.this.getShuffleMode());
            Audio618874.this.updateRepeatIcon(Audio618874.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio618874.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; it points the service at the cache files, then starts a
     * sync so list rows reflect the cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio618874.this.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            Audio618874.this.cacheServiceBound = true;
            // The current file is set before the merge.
            Audio618874.this.audioCacheService.setCurrentFile(Audio618874.CURRENT_FILENAME);
            Audio618874.this.audioCacheService.mergeCache(Audio618874.BASE_FILENAME);
            // startCacheSync does nothing until a playlist exists; the playlist broadcasts start
            // it again later.
            Audio618874.this.startCacheSync();
        }

        // The cache service reference is not cleared here; only the binding flag changes.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio618874.this.cacheServiceBound = false;
            Audio618874.this.playlistLoader = null;
        }
    };
}
