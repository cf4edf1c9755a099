/*
 * Checks that a shuffle or repeat mode chosen on the Audio618872 screen shows up in three places
 * at once. These are the string stored under PLAYLIST_MODE or REPEAT_MODE in the screen's private
 * preferences, the mode held by the running AudioService, and the screen itself, through the
 * indicator tint and the checked menu item. Each test changes a mode by button or menu, then calls
 * restart and checks that the new service reads the saved mode back. The helpers only read state,
 * so they can be called in any order between actions.
 */
package com.dralerio.djangklungremixfullbass;

import android.content.Context;
import android.graphics.ColorFilter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shuffle and repeat modes, set by the buttons and the options menu, saved for every screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayModesTest {
    @Before
    public void setUp() {
        AppHost.install();
    }

    /**
     * Returns the raw enum name stored under key in the preferences file named after the activity
     * class path, or null when that key was never written.
     */
    private static String saved(Context context, String key) {
        return context.getSharedPreferences("com.example.djangklungremixfullbass.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * Looked up on each call, so after restart it reads the new service's playlist rather than the
     * old one.
     */
    private static Playlist servicePlaylist() {
        return AppHost.service(AudioService.class).getPlaylist();
    }

    /**
     * Tests never inspect a colour; they only compare an indicator's filter with the play
     * button's, and equal filters mean the indicator looks active.
     */
    private static ColorFilter tint(Audio618872 screen, int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private static void assertChecked(Audio618872 screen, int menuId) {
        // onPrepareOptionsMenu runs before the item is read, so the check marks reflect the mode
        // as it is now rather than the menu's last state.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(menuId).isChecked());
    }

    /** A new screen and a new service, as after the app is started again. */
    private static Audio618872 restart() {
        AppHost.install();
        return ScreenLaunchTest.launch(Audio618872.class);
    }

    @Test
    public void shuffleButtonAndMenuSetTheSavedMode() {
        Audio618872 screen = ScreenLaunchTest.launch(Audio618872.class);
        // From a fresh install the first click turns shuffle on, and the enum name SHUFFLE is what
        // gets saved.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", saved(screen, "PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, servicePlaylist().shuffleMode);
        // An active shuffle indicator shares the play button's tint.
        assertEquals(tint(screen, R.id.play), tint(screen, R.id.indicator_shuffle));
        assertChecked(screen, R.id.shuffle_mode_on);

        // The new service loads SHUFFLE from preferences without any click.
        screen = restart();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, servicePlaylist().shuffleMode);
        // The menu item sets the mode directly rather than toggling it.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", saved(screen, "PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, servicePlaylist().shuffleMode);
        assertNotEquals(tint(screen, R.id.play), tint(screen, R.id.indicator_shuffle));
        assertChecked(screen, R.id.shuffle_mode_off);
        // Two clicks from SEQUENTIAL go on and then off again, so the latest toast is the off
        // message.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsTheSavedMode() {
        Audio618872 screen = ScreenLaunchTest.launch(Audio618872.class);
        // Parallel arrays: click i should give modes[i], toasts[i] and icons[i]. Starting from
        // OFF, the cycle is ONE_TRACK, ALL_TRACKS, then back to OFF. ALL_TRACKS and OFF share one
        // icon, so only the tint check tells them apart.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
        for (int i = 0; i < modes.length; i++) {
            indicator.performClick();
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), saved(screen, "REPEAT_MODE"));
            assertEquals(modes[i], AppHost.service(AudioService.class).getRepeatMode());
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            // The indicator matches the play button's tint for every mode except OFF.
            assertEquals(modes[i] != Playlist.RepeatMode.OFF, tint(screen, R.id.play).equals(indicator.getColorFilter()));
        }

        // After the loop the mode is OFF; the menu jumps straight to ALL_TRACKS without cycling
        // through ONE_TRACK.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertChecked(screen, R.id.repeat_mode_all);
        // Passing both checks after restart shows that the menu choice was saved as well as
        // applied.
        screen = restart();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.service(AudioService.class).getRepeatMode());
        assertChecked(screen, R.id.repeat_mode_all);
    }
}
