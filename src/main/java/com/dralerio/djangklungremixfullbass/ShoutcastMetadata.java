/*
 * Holds the parsed numbers and song title of a Shoutcast status page, and is built only through
 * parse or the shared empty instance. parse strips every tag, splits the remaining text into at
 * most seven comma-separated fields and converts the first six to ints, so a malformed page yields
 * null instead of a partial object.
 */
package com.dralerio.djangklungremixfullbass;

/**
 * The status line of a Shoutcast server's 7.html page, for example
 * {@code <html><body>12,1,45,100,11,128,Artist - Song</body></html>}: current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate and the song title (which may itself
 * contain commas).
 */
public class ShoutcastMetadata {
    /**
     * All counters are zero and the title is empty, so status reads as offline.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server has a source connected (online). */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Parameters follow the order of the values on the page, not the order of the field
     * declarations; parse passes numbers[0] to numbers[5] straight through.
     */
    private ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared "no metadata" instance; callers compare against it by reference. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the server sends none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page. Returns null when the text between the tags is not six numbers
     * followed by an optional song title.
     */
    public static ShoutcastMetadata parse(String body) {
        if (body == null) {
            return null;
        }
        // With limit 7 the seventh field keeps all remaining commas: the body
        // 7,1,15,100,5,128,Angklung FM - Live Set, Part 2 gives the title Angklung FM - Live Set,
        // Part 2.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Exactly six fields is accepted and gives an empty title; a trailing comma yields an
        // empty seventh field, which also becomes "".
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Each number is trimmed first, so spaces around commas are tolerated; a single
                // non-integer field rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String songTitle = fields.length == 7 ? fields[6].trim() : "";
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                songTitle);
    }
}
