/*
 * Checks the text the share action sends in four states. With nothing played it is the app label.
 * While a remote track streams it is the title and uri. After stop it is the title with its artist
 * and year and the uri. From a long-pressed bundled row it is the title alone. sharedText requires
 * a plain-text ACTION_SEND, and each share must start one activity for it to read.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share item of the options menu and of a track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Audio618872 screen;

    @Before
    public void setUp() {
        AppHost.install();
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so each call checks the share that
        // followed it.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String sharedFromMenu() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        return sharedText();
    }

    private String listeningTo(String text) {
        return screen.getString(R.string.listening_to, text);
    }

    @Test
    public void shareSendsNowPlayingCurrentOrLongPressedTrack() {
        screen = ScreenLaunchTest.launch(Audio618872.class);
        // With nothing played or prepared, the app's label stands in for a track.
        assertEquals(listeningTo(screen.getApplicationInfo().loadLabel(screen.getPackageManager()).toString()),
                sharedFromMenu());

        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A remote track, with tags as a saved playlist carries them: streamed, its uri is shared.
        AudioItem remote = ((PlaylistAdapter) recycler.getAdapter()).getItem(2);
        // The adapter item is changed in place before the click, so the service streams it as a
        // remote uri.
        remote.uri = "http://127.0.0.1/remix3.mp3";
        remote.type = AudioItem.Type.REMOTE;
        remote.artist = "Angklung Band";
        remote.year = "2001";
        recycler.getChildAt(2).performClick();
        AppHost.pump();
        assertTrue(AppHost.service(AudioService.class).isStreaming());
        // While streaming, only the title and uri are shared, without tags.
        assertEquals(listeningTo("Djangklung Remix 3") + " http://127.0.0.1/remix3.mp3", sharedFromMenu());
        // Stopped, nothing is prepared: the list's current track is shared with its tags.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        AppHost.pump();
        assertEquals(listeningTo("Djangklung Remix 3 (Angklung Band, 2001) http://127.0.0.1/remix3.mp3"),
                sharedFromMenu());

        // The long-pressed bundled track is shared without its (asset) uri.
        recycler.getChildAt(1).performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = contextMenu.getListView().getAdapter();
        // Finds the share entry by its label rather than by a fixed position in the menu.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(screen.getString(R.string.audio_context_menu_share))) {
                shadowOf(contextMenu).clickOnItem(i);
            }
        }
        assertEquals(listeningTo("Djangklung Remix 2"), sharedText());
    }
}
