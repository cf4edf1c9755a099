/*
 * Holds the rows of one screen and walks them in list order or in a shuffled order made on demand.
 * currentIndex (a row) and position (its place in that order) are kept in step through moveTo.
 * PlaylistBuilder makes a playlist from resource arrays. PlaylistExpander does the same on a
 * worker thread but replaces each feed row with the feed's episodes, and PlaylistLoader saves and
 * restores a playlist as JSON. next(), previous() and shuffling all read playOrder(), which in
 * SHUFFLE mode may rebuild the order as a side effect. Rows are fixed once the constructor has
 * copied them.
 */
package com.dralerio.djangklungremixfullbass;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the play order. The list index is the
 * row index; a separate play order decides what next() and previous() move to.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public String id;
    public String title;
    /** Asset folder of the ASSET items, under src/main/assets. */
    public String folder;
    public String groupTitle;
    public String author;
    public String imageUrlString;
    public String genre;
    /** Class name of the screen that shows this playlist. */
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /** Mirrors the playback state of AudioService while it plays this playlist. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Place of the current track in the play order, -1 for none (read by
     * Audio618875_PlaylistManager to carry it into an expanded playlist).
     */
    int position = -1;

    private final List<AudioItem> items;
    /**
     * Row index of the current track, -1 for none. Only moveTo changes it, so position follows
     * every change.
     */
    private int currentIndex = -1;
    /** Shuffled play order (list indexes); made on first need in SHUFFLE mode. */
    private int[] shuffledOrder;

    private Playlist(List<AudioItem> items) {
        // Copying the list keeps later additions to a builder's list out of a built playlist.
        this.items = new ArrayList<>(items);
    }

    /** Kept for the screens; there is nothing to set up. */
    public static void prepare() {
    }

    /** True when any track type word names a podcast feed. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // Only the type words are scanned. A type word past the end of the files array is paired
        // with an empty file name.
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.fromWord(types[i], at(files, i)) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem get(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range clears the current track. */
    public void setCurrentIndex(int i) {
        // moveTo also recomputes position, which in SHUFFLE mode may create the shuffled order.
        moveTo(isValidIndex(i) ? i : -1);
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public boolean isCurrentIndex(int i) {
        // -1 never counts as current, even when i is -1.
        return currentIndex != -1 && i == currentIndex;
    }

    /** A row that exists and holds something to play (a feed not yet expanded does not). */
    public boolean isTrackPlayable(int i) {
        AudioItem item = get(i);
        // Feed rows are rejected even when they carry a uri; only expansion turns them into
        // playable episode rows.
        return item != null && !TextUtils.isEmpty(item.uri) && item.type != AudioItem.Type.FEED;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first matching row wins, so duplicates return the lowest index.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first row that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String uriAt(int i) {
        AudioItem item = get(i);
        return item != null ? item.uri : null;
    }

    /** Same set: same id and the same uris in list order. */
    public boolean isSameAs(Playlist other) {
        // Metadata, modes and the current track are not compared. The same uris under different
        // ids count as different.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** The same instance. */
    public boolean matches(Object o) {
        // Identity only, unlike isSameAs, so a reloaded copy of the same list does not match.
        return o == this;
    }

    /** A new random play order that starts at the current track. */
    public void shuffle() {
        // Place 0 puts the current track first, so next() continues from it through the new order.
        shuffle(0);
    }

    public boolean hasSameOrder(Playlist other) {
        // In SEQUENTIAL mode both orders are 0..n-1, so any two playlists of equal size match. In
        // SHUFFLE mode, calling this may build either side's shuffled order.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when there is none.
     * At the end of a track ONE_TRACK stays and OFF stops after the last; otherwise it wraps.
     */
    public int next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        boolean endOfTrack = (reason == AdvanceReason.END_OF_TRACK);
        // At the end of a track, ONE_TRACK returns the same row without moving. A manual skip
        // falls through and advances even in ONE_TRACK.
        if (endOfTrack && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        // With no current track, positionOf gives -1, so p is 0 and playback starts at the first
        // place of the order.
        int p = positionOf(currentIndex) + 1;
        if (p >= n) {
            // Only OFF at END_OF_TRACK stops after the last place; it returns -1 and leaves the
            // current track as it was. ALL_TRACKS and manual skips wrap to place 0. Example: with
            // n = 3 and the current track at place 2, OFF at the end of a track gives -1, while a
            // manual next gives the row at place 0.
            if (endOfTrack && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            p = 0;
        }
        // Maps the play-order place back to a row index.
        moveTo(playOrder()[p]);
        return currentIndex;
    }

    /** Moves back one track in play order (wrapping) and returns its index. */
    public int previous() {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        // Repeat mode plays no part here; going back always wraps. Example: with no current track,
        // p is -2 and wraps to n - 1, the last place. From place 0 it also goes to the last place.
        int p = positionOf(currentIndex) - 1;
        if (p < 0) {
            p = n - 1;
        }
        moveTo(playOrder()[p]);
        return currentIndex;
    }

    /** Shuffles, putting the current track (if any) at play order place at. */
    private void shuffle(int at) {
        int n = items.size();
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        Random random = new Random();
        // Fisher-Yates: each i from the end swaps with a random j in 0..i, which gives every order
        // an equal chance.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Swaps the current row into place at. Example: for order [2, 0, 1], current row 1 and at
        // 0, row 1 is found at place 2 and swapped with place 0, giving [1, 0, 2].
        if (currentIndex != -1 && at >= 0 && at < n) {
            for (int i = 0; i < n; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[at];
                    order[at] = currentIndex;
                    break;
                }
            }
        }
        shuffledOrder = order;
        // positionOf goes through playOrder, which in SHUFFLE mode now finds shuffledOrder of the
        // right length and returns it without reshuffling. In SEQUENTIAL mode, position stays
        // equal to the row index.
        position = positionOf(currentIndex);
    }

    /** The list order when SEQUENTIAL, the shuffled order when SHUFFLE. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order of the wrong length no longer covers every row, so it is rebuilt with the
            // current track put first.
            if (shuffledOrder == null || shuffledOrder.length != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // The sequential order is built fresh on each call as 0..n-1, so place and row index are
        // the same.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private int positionOf(int index) {
        if (index == -1) {
            return -1;
        }
        int[] order = playOrder();
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) {
                return p;
            }
        }
        // Reached for an index missing from the order. Callers then act as if there were no
        // current track: next starts at place 0 and previous at the last place.
        return -1;
    }

    private void moveTo(int index) {
        currentIndex = index;
        // Every change of the current track goes through here, so position never lags behind
        // currentIndex.
        position = positionOf(index);
    }

    private static String at(String[] values, int i) {
        // Short or null parallel arrays and null entries give "", so a missing title or type word
        // reads as empty.
        return (values != null && i < values.length && values[i] != null) ? values[i] : "";
    }

    /**
     * Builds a playlist from the resource arrays of a screen; name is its id, title and asset
     * folder.
     */
    public static class PlaylistBuilder {
        public String name;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds one item per file, with the title, description and type word at the same place. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                        int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                // Every file gets a row. Titles, descriptions and type words shorter than files
                // fill the rest with "". fromWord reads the type word together with the file name.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromWord(at(types, i), files[i])));
            }
            return this;
        }

        public Playlist build() {
            // Builds from the builder's current list, which the constructor copies, so the builder
            // can be reused without changing this playlist. No current track is set.
            Playlist playlist = new Playlist(items);
            playlist.id = name;
            playlist.title = name;
            playlist.folder = name;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * Builds a playlist in which every podcast feed track is replaced by the episodes of its RSS
     * feed, fetched over HTTP. addTracks blocks, so it runs on a worker thread; cancel() may be
     * called from any thread.
     */
    public static class PlaylistExpander {
        public String groupTitle;
        public String author;
        public String imageUrlString;
        public String genre;
        public String ownerClassName;
        /** Asset folder of the built playlist; its id when not set. */
        public String folder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Current track of the built playlist, kept when it is still a valid index. */
        public int currentIndex = -1;
        /** Place of that track in the play order of a shuffled built playlist. */
        public int position = -1;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set by addTracks, and volatile so another thread polling isStarted or isRunning sees the
         * change.
         */
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Volatile so a cancel() from another thread stops both the row loop and the feed parser
         * at their next check.
         */
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            started = true;
            running = true;
            try {
                // Stops at the first failed feed or at a cancel. Rows added so far stay, but
                // build() then returns null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.fromWord(at(types, i), files[i]);
                    if (type == AudioItem.Type.FEED) {
                        // Episodes are appended in feed order at the feed row's place, so later
                        // rows follow them.
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                // Cleared in finally so that an exception from a bad row still ends the running
                // state.
                running = false;
            }
            return this;
        }

        /** Null when a feed failed or the expander was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = title;
            playlist.folder = (folder != null ? folder : id);
            playlist.groupTitle = groupTitle;
            playlist.author = author;
            playlist.imageUrlString = imageUrlString;
            playlist.genre = genre;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // setCurrentIndex clears a carried index past the new row count: 12 with 10 rows
            // becomes -1.
            playlist.setCurrentIndex(currentIndex);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Puts the carried track back at its old place in the new shuffled order. A
                // position of -1 becomes 0, which puts it first.
                playlist.shuffle(Math.max(position, 0));
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        private void addFeed(String url) {
            HttpURLConnection connection = null;
            try {
                // HttpURLConnection does not follow redirects between http and https.
                for (int hops = 0; ; hops++) {
                    // Redirects are followed by hand for at most five hops. After the fifth, the
                    // last response is read as it is.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    if (code < 300 || code >= 400 || location == null || hops == 5) {
                        break;
                    }
                    // The Location is resolved against the current URL, so relative redirects
                    // work.
                    url = new URL(new URL(url), location).toString();
                    connection.disconnect();
                }
                // An error status such as 404 makes getInputStream throw an IOException, which the
                // catch turns into a failed expansion.
                InputStream in = connection.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException ex) {
                ex.printStackTrace();
                // Any fetch or parse failure fails the whole expansion, and build() then returns
                // null.
                failed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * RSS 2.0: the channel's title, author, image and category fill the playlist's fields;
         * each item with an enclosure becomes a REMOTE track.
         */
        private void parseFeed(InputStream in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names such as "itunes:author" arrive as
            // literal names, which the checks below rely on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(in, null);
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = "";
            String itemDescription = "";
            String itemUrl = null;
            String itunesImage = null;
            String itunesCategory = null;
            boolean sawImage = false;
            boolean sawCategory = false;
            // Cancel is checked on every parser event, so a long feed stops early. The episodes
            // parsed so far remain, but build() returns null.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                // getName is null for text events; the branches below use it only on start and end
                // tags.
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        // An item without an enclosure url adds no row.
                        if (itemUrl != null) {
                            items.add(new AudioItem(itemUrl, itemTitle, itemDescription, AudioItem.Type.REMOTE));
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                    // Other end tags are skipped; nextText has already consumed the end tags of
                    // the elements it read.
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Branch order matters here. Inside an item only title, description and enclosure
                // count, so an item's own image or author never overwrites the channel fields.
                if ("item".equals(name)) {
                    inItem = true;
                    itemTitle = "";
                    itemDescription = "";
                    itemUrl = null;
                } else if (inItem) {
                    if ("title".equals(name)) {
                        itemTitle = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        itemDescription = parser.nextText().trim();
                    } else if ("enclosure".equals(name)) {
                        itemUrl = parser.getAttributeValue(null, "url");
                    }
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if (inImage) {
                    // Inside the channel image only url is read, so the image's title does not
                    // replace groupTitle.
                    if ("url".equals(name)) {
                        imageUrlString = parser.nextText().trim();
                        sawImage = true;
                    }
                } else if ("title".equals(name)) {
                    // Outside items and images, a title is the channel title. These fields live on
                    // the expander, so with several feeds the last feed's channel values win.
                    groupTitle = parser.nextText().trim();
                } else if ("itunes:author".equals(name) || "author".equals(name)) {
                    author = parser.nextText().trim();
                } else if ("itunes:image".equals(name)) {
                    // The last itunes:image wins, while only the first itunes:category is kept.
                    itunesImage = parser.getAttributeValue(null, "href");
                } else if ("category".equals(name)) {
                    genre = parser.nextText().trim();
                    sawCategory = true;
                } else if ("itunes:category".equals(name) && itunesCategory == null) {
                    itunesCategory = parser.getAttributeValue(null, "text");
                }
            }
            // The iTunes tags stand in for an RSS image or category the channel lacks.
            if (!sawImage && itunesImage != null) {
                imageUrlString = itunesImage;
            }
            if (!sawCategory && itunesCategory != null) {
                genre = itunesCategory;
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir. state may be set to CANCELLED
     * from another thread while a load runs.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, SAVING, DONE, CANCELLED, ERROR }

        /**
         * Volatile so a CANCELLED set from another thread is seen by the read loop. The next load
         * or save overwrites it.
         */
        public volatile State state = State.IDLE;
        /** Last change of the file that was loaded. */
        public long lastModifiedMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is polled between reads of 8192 bytes. The whole file is held
                    // in memory before parsing.
                    for (int n; (n = in.read(buffer)) != -1 && state != State.CANCELLED; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == State.CANCELLED) {
                    // A cancelled load leaves state CANCELLED and keeps the previous playlist and
                    // lastModifiedMillis.
                    return;
                }
                // The bytes are decoded as UTF-8, matching the encoding save() writes.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                lastModifiedMillis = context.getFileStreamPath(filename).lastModified();
                // A cancel that lands during parsing is kept rather than overwritten by DONE,
                // although the playlist has already been replaced.
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
            } catch (IOException ex) {
                state = State.ERROR;
                throw ex;
            } catch (JSONException | IllegalArgumentException ex) {
                // IllegalArgumentException comes from valueOf on an unknown type or mode name.
                // Both it and JSON errors reach the caller as an IOException with the cause
                // attached.
                state = State.ERROR;
                throw new IOException("Bad playlist file " + filename, ex);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                // The JSON is built and encoded before the file is opened, so a JSON error leaves
                // any existing file unchanged.
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
            } catch (IOException ex) {
                state = State.ERROR;
                throw ex;
            } catch (JSONException ex) {
                state = State.ERROR;
                throw new IOException("Cannot write playlist " + filename, ex);
            }
        }

        /** The playlist that was loaded (or given to be saved). */
        public Playlist getPlaylist(Context context) {
            // With the no-argument constructor this stays null until a load succeeds.
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("groupTitle", p.groupTitle);
            json.put("author", p.author);
            json.put("imageUrlString", p.imageUrlString);
            json.put("genre", p.genre);
            json.put("ownerClassName", p.ownerClassName);
            json.put("loadMode", p.loadMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            // Only the current row is stored. The shuffled order and position are not saved, so a
            // reloaded SHUFFLE playlist draws a new order.
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // A missing items array or a missing mode key throws JSONException. A missing
            // currentIndex falls back to -1.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // type is read with getString, so unlike the other item fields it must be present.
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                        string(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.folder = string(json, "folder");
            p.groupTitle = string(json, "groupTitle");
            p.author = string(json, "author");
            p.imageUrlString = string(json, "imageUrlString");
            p.genre = string(json, "genre");
            p.ownerClassName = string(json, "ownerClassName");
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // shuffleMode is already set, so in SHUFFLE mode this call builds a new order with the
            // restored track at place 0. An index past the rows becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        /** Null for a missing key (null fields are not written). */
        private static String string(JSONObject json, String key) {
            // isNull is true both for an absent key and for an explicit JSON null, so both read
            // back as null.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
