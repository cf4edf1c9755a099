/*
 * Owns the single MediaPlayer and the playlist being played. Commands arrive as start intents, and
 * PLAY or START goes through onPlayCommand, which resumes the paused track, plays an index, or
 * sends the playlist's load PendingIntent and waits for handOver to receive that playlist from a
 * manager thread. play releases the old player and prepares a new one asynchronously, and
 * onPrepared starts it. At completion the playlist gives the next index, and errors go to fail.
 * Every state change is mirrored into the playlist and sent as a local broadcast, and the
 * notification keeps the service in the foreground while a track is playing or paused.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of the current playlist with a MediaPlayer. Screens bind it (LocalBinder) to
 * read its state and hand it their playlist, and start it with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions. Every change goes out as a local broadcast. The playlist's state and current
 * index follow what is played.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; Stopped means there is no player and no current
     * item.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.example.djangklungremixfullbass.audio.action.START";
    static final String ACTION_PLAY = "com.example.djangklungremixfullbass.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.example.djangklungremixfullbass.audio.action.PAUSE";
    static final String ACTION_STOP = "com.example.djangklungremixfullbass.audio.action.STOP";
    static final String ACTION_NEXT = "com.example.djangklungremixfullbass.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.example.djangklungremixfullbass.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.example.djangklungremixfullbass.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.example.djangklungremixfullbass.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.example.djangklungremixfullbass.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.djangklungremixfullbass.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.example.djangklungremixfullbass.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.example.djangklungremixfullbass.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.example.djangklungremixfullbass.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.example.djangklungremixfullbass.extra.ERROR_MESSAGE";

    /**
     * These go out through LocalBroadcastManager, so only receivers in this app's process get
     * them.
     */
    static final String BROADCAST_STATE_CHANGED = "com.example.djangklungremixfullbass.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.example.djangklungremixfullbass.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.example.djangklungremixfullbass.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.example.djangklungremixfullbass.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.example.djangklungremixfullbass.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, to which the playlist managers hand a loaded playlist. */
    private static AudioService instance;

    /** Where, in milliseconds, the next prepared track starts when resume mode is on. */
    public int startPosition;
    private boolean resumeMode;

    private Playlist playlist;
    private MediaPlayer player;
    /** The item the player holds; null while stopped. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    /**
     * Sent with every state broadcast; a PLAY without PLAYER_TYPE keeps the last value.
     */
    private int playerType;
    /** A PLAY that came before its playlist: the id of that playlist and the track to play. */
    private String awaitedPlaylistId;
    /**
     * The track index sent with the awaited playlist's PLAY; -1 when the request named none.
     */
    private int awaitedTrack = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored so the static handOver can reach the service; onDestroy clears it only if no
        // newer instance has replaced it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on; earlier versions ignore the channel
        // id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        // START and PLAY are handled alike; an unknown action or a null intent does nothing.
        if (ACTION_START.equals(action) || ACTION_PLAY.equals(action)) {
            onPlayCommand(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // NEXT passes MANUAL while onCompletion passes END_OF_TRACK, so the playlist can
                // tell the two apart; if get returns null for the index, play does nothing.
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        // NOT_STICKY: a service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * TRACK_INDEX picks the track (missing or -1: the playlist's current one, else the first). The
     * paused current track resumes where it was paused. A PLAY naming a playlist the service does
     * not hold sends that playlist's load request and waits for the manager to hand it over.
     */
    private void onPlayCommand(Intent intent) {
        // Any new PLAY ends an earlier wait, so a late handOver for that playlist is ignored.
        awaitedPlaylistId = null;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Waiting is chosen only when the request names a playlist, carries a load intent, and the
        // service holds a different playlist or none; a PLAY for the playlist already held plays
        // from it directly.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedTrack = index;
            try {
                // The manager loads the playlist and calls onPlaylistLoaded or onPlaylistExpanded,
                // both of which end in handOver.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent ends the wait at once, and nothing plays.
                awaitedPlaylistId = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // For example, a current index of -1 becomes 0, the first track, while a current index
            // of 4 plays or resumes track 4.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.get(index);
        // Same track and not stopped: only a paused player resumes, and a PLAY while already
        // playing or still preparing is ignored, so the track does not restart.
        if (state != PlaybackState.Stopped && item != null && item.matches(currentItem)) {
            if (state == PlaybackState.Paused) {
                playlist.setCurrentIndex(index);
                // start() on a paused player continues from the paused position.
                player.start();
                setState(PlaybackState.Playing);
                showNotification();
            }
        } else {
            play(index);
        }
    }

    /** Prepares and then plays the playlist's track at index; nothing happens for a bad index. */
    private void play(int index) {
        AudioItem item = (playlist != null ? playlist.get(index) : null);
        if (item == null) {
            return;
        }
        // The old player is released before anything else, so only one player exists at a time.
        releasePlayer();
        // Compared before currentItem is replaced; TRACK_CHANGED goes out only when the uri or
        // type differs, not when the same track is played again.
        boolean trackChanged = !item.matches(currentItem);
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Anything but an asset counts as streaming, including remote files.
        streaming = !item.isAsset();
        // State and title go out before preparing starts; the state reaches Playing only in
        // onPrepared.
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        if (trackChanged) {
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // A bundled track lies under the playlist's asset folder, when it has one.
                String folder = playlist.folder;
                // For example, folder "tracks" and uri "intro.mp3" open "tracks/intro.mp3"; with
                // no folder, the uri is the asset path itself.
                String path = (folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed as soon as the player has taken the data source.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A missing asset or a bad uri stops playback and reports ERROR instead of throwing
            // out of the command.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that has since been replaced.
        if (mp != player) {
            return;
        }
        if (resumeMode && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // The start position is used once: it is reset even when resume mode is off, so later
        // tracks start at 0.
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    /** The playlist's repeat mode decides: the same track again, the next one, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 from next means the repeat mode ends playback here; with no playlist it always stops.
        int next = (playlist != null ? playlist.next(Playlist.AdvanceReason.END_OF_TRACK) : -1);
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would move on to the next track.
        return true;
    }

    private void pause() {
        // A pause while preparing or stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            showNotification();
        }
    }

    private void stop() {
        awaitedPlaylistId = null;
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        // Removes the notification and lets stopSelf end the service; a screen still bound keeps
        // it alive until it unbinds.
        stopForeground(true);
        stopSelf();
    }

    /** The current track could not be played: stopped, then ERROR names it. */
    private void fail() {
        // Read before currentItem is cleared, since the title comes from it.
        String title = getNowPlayingText();
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        // Unlike stop, the service is not stopped and no empty now-playing text is sent; only the
        // state and ERROR broadcasts go out.
        stopForeground(true);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title));
        broadcastManager.sendBroadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so anything holding the playlist sees the state without a
            // broadcast.
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the current track with previous, play or pause, and next buttons, as the foreground. */
    private void showNotification() {
        boolean playing = (state == PlaybackState.Playing);
        // The small icon shows the state (play while playing), and the middle button offers the
        // opposite action; the notification is ongoing only while playing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous),
                        getServicePendingIntent(ACTION_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.pause : R.string.play),
                        getServicePendingIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next),
                        getServicePendingIntent(ACTION_NEXT));
        // A tap opens the screen that owns the playlist.
        if (playlist != null && playlist.ownerClassName != null) {
            try {
                // The owner screen is loaded by its class name; a name that doesn't resolve leaves
                // the notification without a tap action.
                Intent open = new Intent(this, Class.forName(playlist.ownerClassName));
                open.putExtra("fromNotification", true);
                // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the
                // screen when it is already on top.
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with UPDATE_CURRENT makes later notifications refresh the same
                // PendingIntent's extras.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Called on every play and pause, so the notification is replaced in place under the same
        // id.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent getServicePendingIntent(String action) {
        // All buttons use request code 0, but their intents differ by action, so each gets its own
        // PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * The managers call in from their worker thread. On the main thread, the running service takes
     * the playlist it waits for and plays the awaited track.
     */
    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // Posted to the main looper so the check and the play run on the same thread as the
        // service's commands.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The playlist is taken only if it is the awaited one and the awaited index is
                // valid in it; otherwise it is ignored and the wait stays in place.
                if (service != null && newPlaylist.id != null && newPlaylist.id.equals(service.awaitedPlaylistId)
                        && newPlaylist.isValidIndex(service.awaitedTrack)) {
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(newPlaylist);
                    service.play(service.awaitedTrack);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A playlist that is replaced no longer plays, so its rows show no play or pause mark. */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.state = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    /** On: the next prepared track starts at startPosition. Off: it starts at the beginning. */
    public void setResumeMode(boolean resumeMode) {
        this.resumeMode = resumeMode;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** True while the player holds a prepared track, playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the current track comes from a remote uri rather than a bundled asset. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // -1 while preparing or stopped, when there may be no prepared player.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            // Ignored unless prepared; POSITION_CHANGED carries the requested position, not one
            // read back from the player.
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** The current track's title; "" when there is none. */
    public String getNowPlayingText() {
        return (currentItem != null && currentItem.title != null ? currentItem.title : "");
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Sets the repeat mode of the current playlist, which decides what follows a finished track. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF and SEQUENTIAL are reported without being stored anywhere.
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }
}
