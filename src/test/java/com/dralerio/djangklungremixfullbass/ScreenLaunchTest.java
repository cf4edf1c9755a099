/*
 * Launches each of the three screens as the home launcher would and checks that its list shows its
 * own title array in order. launch and rowTitles also serve the other tests for opening a screen
 * and reading its rows.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Each screen, launched through its launcher entry, lists its playlist's tracks. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLaunchTest {
    @Before
    public void setUp() {
        AppHost.install();
    }

    static <T extends Activity> T launch(Class<T> screen) {
        // Asks the package manager for this package's MAIN and LAUNCHER activities and keeps the
        // one whose class name matches, so a screen missing from the manifest's launcher entries
        // fails the assertion below.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent launch = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // Copies the launcher intent and adds the class name, so the screen receives the
                // action and category a launcher would send.
                launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        assertNotNull("launcher entry for " + screen.getSimpleName(), launch);
        // setup takes the activity through create, start and resume to a visible state before pump
        // runs.
        T activity = Robolectric.buildActivity(screen, launch).setup().get();
        AppHost.pump();
        return activity;
    }

    static List<String> rowTitles(Activity activity) {
        // Reads titles from the adapter rather than the views, so rows off screen count too; with
        // no adapter the result is an empty list.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private void assertListsTracks(Class<? extends Activity> screen, int titlesResId) {
        Activity activity = launch(screen);
        // The list comparison also checks order, not just membership.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(titlesResId)), rowTitles(activity));
    }

    @Test
    public void audio618872ListsItsTracks() {
        assertListsTracks(Audio618872.class, R.array.Audio618872_track_titles);
    }

    @Test
    public void audio618874ListsItsTracks() {
        assertListsTracks(Audio618874.class, R.array.Audio618874_track_titles);
    }

    @Test
    public void audio618875ListsItsTracks() {
        assertListsTracks(Audio618875.class, R.array.Audio618875_track_titles);
    }
}
