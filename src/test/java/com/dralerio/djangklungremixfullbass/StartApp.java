/*
 * Launches the screen named by the "screen" system property the way the launcher does and prints
 * its toolbar title and the titles of its visible rows. It also draws the whole window into a PNG
 * file. The host is installed and fake tags are registered for every bundled track before the
 * activity is built, so metadata lookups made during setup find them. After setup and a pump, the
 * window is measured and laid out at a fixed pixel size. Only then are views read and drawn,
 * because row children exist only after layout.
 */
package com.dralerio.djangklungremixfullbass;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts one screen the way the launcher does, prints what it shows and writes a picture of it to
 * target/&lt;screen&gt;.png. Run with {@code mvn -q test -Dtest=StartApp -Dscreen=Audio618872}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * 1080 by 1920 pixels is the configured 360dp by 640dp at xxhdpi, which is three pixels per
     * dp, so the picture matches the emulated screen.
     */
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    @Test
    public void start() throws Exception {
        // Falls back to Audio618872 when no -Dscreen is given.
        String screen = System.getProperty("screen", "Audio618872");
        // The host's part: the screens' services are started and bound, and every track gets media.
        AppHost.install();
        Context context = RuntimeEnvironment.getApplication();

        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ActivityInfo entry = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching on "." plus the name keeps a class whose simple name merely ends with the
            // screen name from matching; if several entries match, the last one wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                entry = info.activityInfo;
            }
        }
        // Stops here with the screen name rather than failing later with a null entry.
        assertNotNull("no launcher entry for " + screen, entry);

        // The launcher label of the entry becomes the album tag of every track.
        registerTracks(context, screen, entry.loadLabel(context.getPackageManager()).toString());

        // Copies the launcher intent's action, category and package and adds the explicit
        // component, so the activity receives a launcher-style intent.
        Intent intent = new Intent(launcher).setClassName(entry.packageName, entry.name);
        Activity activity = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class), intent)
                .setup()
                .get();
        AppHost.pump();

        View decor = activity.getWindow().getDecorView();
        // Exact specs force the decor view to the bitmap's size whatever its layout params ask
        // for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println(screen + ": " + toolbar.getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows that were laid out within the 1920-pixel height are children, so long
        // playlists print just the visible part; each row must have a TextView with id row_title.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.row_title);
            System.out.println("  " + title.getText());
        }

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File picture = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + picture);
    }

    /**
     * Registers tags for each bundled track of the screen's playlist, the way
     * AudioService and the track info tasks open them (an asset fd, as a whole or as fd/offset/length).
     */
    private static void registerTracks(Context context, String screen, String album) throws Exception {
        // Each open gives a new FileDescriptor, so the fd part of a data source is keyed by the
        // offset alone; the assets of one playlist lie at different offsets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset fd at " + offset);
        // Looks the arrays up by the name "<screen>_track_files"; a missing array gives identifier
        // 0 and getStringArray then throws.
        Resources res = context.getResources();
        String[] files = res.getStringArray(res.getIdentifier(screen + "_track_files", "array", context.getPackageName()));
        // Titles are read by the same index as files, so this array must be at least as long.
        String[] titles = res.getStringArray(res.getIdentifier(screen + "_track_titles", "array", context.getPackageName()));
        // The playlist folder is the screen's only folder under assets (its PlaylistBuilder name).
        String folder = screen + "/" + context.getAssets().list(screen)[0].split("/")[0];
        // Every track gets the same tags under two keys, one for each way the app opens an asset.
        for (int i = 0; i < files.length; i++) {
            AssetFileDescriptor afd = context.getAssets().openFd(folder + "/" + files[i]);
            DataSource[] sources = {
                    DataSource.toDataSource(afd),
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())
            };
            for (DataSource source : sources) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[i]);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(AppHost.TRACK_MILLIS));
            }
            // Closed on each pass, so descriptors do not pile up across the playlist.
            afd.close();
        }
    }
}
