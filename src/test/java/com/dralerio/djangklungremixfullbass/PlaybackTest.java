/*
 * Drives real playback from the Audio618872 screen through AudioService and checks what the screen
 * shows: title, row marks, play and pause buttons, time labels and seek bar. Clicks and menu picks
 * go through click and menu. Time passes through elapse, which advances the main looper's clock.
 * Each is followed by AppHost.pump before anything reads the screen. Tests cover pause, resume,
 * seek and stop, and track changes under each repeat mode. They also cover the AutoPlayTrack
 * launch extra, a track that fails mid-play, a playlist handed in from another screen, and
 * scrolling back to the current row.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback of Audio618872's playlist through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Set at the start of every test; each helper that reads a view goes through it.
     */
    private Audio618872 screen;

    @Before
    public void setUp() {
        AppHost.install();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * getChildAt counts laid-out children, so it matches the adapter position only while the list
     * is unscrolled. That is why the scrolling test uses layoutManager.findViewByPosition instead.
     */
    private View row(int i) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(i);
    }

    /**
     * In these tests one mark means playing, as assertPlaying expects. Another means paused, a
     * third marks the current row when it is not playing, and other rows are empty.
     */
    private String mark(int i) {
        return ((TextView) row(i).findViewById(R.id.row_status)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        AppHost.pump();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.pump();
    }

    private static void elapse(long millis) {
        // idleFor moves the looper clock forward by millis and runs every task that falls due,
        // which is how playback position, progress updates and end-of-track handling advance here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.pump();
    }

    private static AudioService service() {
        return AppHost.service(AudioService.class);
    }

    /**
     * Checks the same fact three ways: service state, title label and the row's mark.
     */
    private void assertPlaying(int row, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(title, text(R.id.track_title));
        assertEquals("\u25B6", mark(row));
    }

    @Test
    public void tapPlaysThenPauseResumesSeekAndStop() {
        screen = ScreenLaunchTest.launch(Audio618872.class);
        click(row(1));
        assertPlaying(1, "Djangklung Remix 2");
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar counts milliseconds up to the track length; the total label shows minutes
        // and zero-padded seconds, so 90,000 ms would read 1:30.
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The foreground notification's content intent must reopen this screen.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals(Audio618872.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // After 5500 ms the label truncates to whole seconds and shows 0:05, while progress is at
        // least 5000.
        elapse(5500);
        assertEquals("0:05", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 5000);
        click(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("\u275A\u275A", mark(1));
        // While paused the current-time label blinks and is hidden after 500 ms. Another 4000 ms
        // then pass, yet after resume it still reads 0:05, so the position did not move during the
        // pause.
        elapse(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        elapse(4000);
        click(screen.findViewById(R.id.play));
        assertPlaying(1, "Djangklung Remix 2");
        assertEquals("0:05", text(R.id.time_current));

        // Calls the listener directly with fromUser true, as a drag would; 60000 ms shows as 1:00
        // and the service seeks to it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        AppHost.pump();
        assertEquals("1:00", text(R.id.time_current));
        assertTrue(service().getCurrentPosition() >= 60000);

        // Stop resets the title to no_track, the time to 0:00 and the progress to 0.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void nextPreviousAndEndOfTrackFollowRepeatMode() {
        screen = ScreenLaunchTest.launch(Audio618872.class);
        click(row(1));
        // Next moves from row 1 to row 2; three prev clicks from row 2 land back on row 2 in this
        // list.
        click(screen.findViewById(R.id.next));
        assertPlaying(2, "Djangklung Remix 3");
        click(screen.findViewById(R.id.prev));
        click(screen.findViewById(R.id.prev));
        click(screen.findViewById(R.id.prev));
        assertPlaying(2, "Djangklung Remix 3");

        // With ONE_TRACK, running past the end restarts the same row; a position under 2000 ms
        // shows it started over instead of carrying on.
        menu(R.id.repeat_mode_single);
        elapse(AppHost.TRACK_MILLIS + 1000);
        assertPlaying(2, "Djangklung Remix 3");
        assertTrue(service().getCurrentPosition() < 2000);
        // With ALL_TRACKS, the end of row 2, the last row, wraps play to row 0.
        menu(R.id.repeat_mode_all);
        elapse(AppHost.TRACK_MILLIS);
        assertPlaying(0, "Djangklung Remix 1");
        // With OFF, the last row's end stops playback, leaving the current-but-stopped mark and
        // the play button.
        menu(R.id.repeat_mode_off);
        click(row(2));
        elapse(AppHost.TRACK_MILLIS + 1000);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("\u2022", mark(2));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void autoPlayTrackPlaysOnLaunch() {
        // Built directly instead of through the launcher, so the AutoPlayTrack index 2 reaches the
        // screen at creation.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio618872.class).putExtra("AutoPlayTrack", 2);
        screen = Robolectric.buildActivity(Audio618872.class, intent).setup().get();
        AppHost.pump();
        assertPlaying(2, "Djangklung Remix 3");
    }

    @Test
    public void failingTrackShowsTheErrorMessage() {
        // Set before launch so every player the service prepares reports TRACK_MILLIS and raises
        // MEDIA_ERROR_UNKNOWN 500 ms in; elapse(1000) passes that point.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        screen = ScreenLaunchTest.launch(Audio618872.class);
        click(row(0));
        elapse(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        // The title label is replaced by the error text formatted with the failing track's title.
        assertEquals(screen.getString(R.string.error_unable_to_play, "Djangklung Remix 1"), text(R.id.track_title));
    }

    /** Another screen hands the service its playlist: this screen's next only moves its own cursor. */
    @Test
    public void anotherScreensPlaylistLeavesThisScreenAlone() {
        screen = ScreenLaunchTest.launch(Audio618872.class);
        click(row(2));
        // Builds the other screen's playlist from its resource arrays under its own name. Handing
        // it to the service and sending the play action with TRACK_INDEX 1 makes the service play
        // from it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
        builder.name = "Audio618874/playlist_1";
        Playlist other = builder.addTracks(screen, R.array.Audio618874_track_files, R.array.Audio618874_track_titles,
                R.array.Audio618874_track_descriptions, R.array.Audio618874_track_types).build();
        service().setPlaylist(other);
        screen.startService(new Intent(service().getPlayAction(), null, screen, AudioService.class)
                .putExtra("com.example.djangklungremixfullbass.extra.TRACK_INDEX", 1));
        AppHost.pump();
        // The service now names the other list's track, while this screen still shows its own row
        // 2.
        assertEquals("Djangklung Full Bass 2", service().getNowPlayingText());
        assertEquals("Djangklung Remix 3", text(R.id.track_title));

        // Next here moves only this screen's cursor: row 0 becomes current but not playing and row
        // 2 is cleared. The other playlist stays at index 1 and keeps playing.
        click(screen.findViewById(R.id.next));
        assertEquals("\u2022", mark(0));
        assertEquals("", mark(2));
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service().isPlaying());
    }

    /** "Go to current track" brings the playing row back into view after a scroll; with none current, the toast. */
    @Test
    public void gotoCurrentTrackShowsThePlayingRow() {
        screen = ScreenLaunchTest.launch(Audio618872.class);
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Forty rows of one bundled file, with null descriptions, are more than fit on screen, so
        // scrolling to row 39 pushes row 2 out of view.
        String[] files = new String[40];
        String[] titles = new String[40];
        String[] types = new String[40];
        for (int i = 0; i < 40; i++) {
            files[i] = "djangklung_remix_1.wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        TrackInfoTest.loadPlaylist(files, titles, new String[40], types);
        click(row(2));
        assertPlaying(2, "Track 2");
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(39);
        AppHost.pump();
        assertTrue(screen.layoutManager.findFirstVisibleItemPosition() > 2);
        // Cleared so that a null toast afterwards proves the menu item found a current track and
        // showed no message.
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertTrue(screen.layoutManager.findFirstVisibleItemPosition() <= 2);
        assertEquals("\u25B6", ((TextView) screen.layoutManager.findViewByPosition(2).findViewById(R.id.row_status)).getText().toString());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
