/*
 * Describes one playlist track (uri, texts, tags and Type) and carries it between components as a
 * Parcelable. Type.fromWord turns the word from a *_track_types entry into a Type, and falls back
 * on the shape of the uri. matches and isSameItem compare tracks by uri and type only.
 * AudioService uses them to tell whether a play request names the track it already holds.
 */
package com.dralerio.djangklungremixfullbass;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is a file name under the playlist's asset folder for ASSET
 * items, otherwise an http(s) url.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is, named by one word per track in the *_track_types arrays.
     */
    public enum Type {
        /**
         * ASSET plays from the app's assets; only REMOTE counts as downloadable.
         */
        ASSET, REMOTE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isAsset() {
            return this == ASSET;
        }

        public boolean isDownloadable() {
            return this == REMOTE;
        }

        /**
         * "asset", "remote", "stream" or "feed" (any case). An unknown word gives ASSET when the
         * uri has no scheme, else REMOTE.
         */
        public static Type fromWord(String word, String uri) {
            // Lowercasing with Locale.US keeps the match independent of the device language. For
            // example, " Stream" gives LIVE_STREAM; a null word gives ASSET with the uri
            // "song.mp3" and REMOTE with a uri containing "://".
            String w = (word == null ? "" : word.trim().toLowerCase(Locale.US));
            switch (w) {
                case "asset":
                    return ASSET;
                case "remote":
                    return REMOTE;
                case "stream":
                    return LIVE_STREAM;
                case "feed":
                    return FEED;
                default:
                    return (uri != null && uri.contains("://")) ? REMOTE : ASSET;
            }
        }
    }

    /**
     * Every empty() call returns this same object, so a change to its fields shows everywhere it
     * is used.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one shared item that stands for "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** True for a web address that can be shared as it is. */
    public boolean hasShareableUri() {
        // Asset items are excluded even when their uri text begins with http.
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same uri and same type. */
    public boolean matches(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Title, description and tags are ignored; a null argument or another class gives false,
        // and two null uris count as equal.
        return TextUtils.equals(uri, other.uri) && type == other.type;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls are the same item; a null and a non-null never are.
        if (a == null) {
            return b == null;
        }
        return a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in CREATOR; a null type travels as a null
        // string.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // A type name that is not in the enum makes valueOf throw.
            item.type = (type == null ? null : Type.valueOf(type));
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
