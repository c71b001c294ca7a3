/*
 * Value object for one playlist track, parcelled so it can travel in intents and bundles. Its kind
 * decides how the service plays it, whether it can be cached and how two items compare.
 */
package com.pelnoren.lagukunanta;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, or the
 * address of a remote file or live stream; it is also the key of the track's cache record.
 */
public class AudioItem implements Parcelable {

    /**
     * What kind of track an entry of a screen's R.array.*_track_types names ("asset", "file",
     * "stream" or "feed"). A feed entry is a podcast feed that the expander fetches and turns into
     * one FILE track per episode, so it never stays in a playlist.
     */
    public enum Source {
        ASSET, FILE, STREAM, FEED;

        public boolean isLive() {
            // Only STREAM counts as live; a remote FILE does not.
            return this == STREAM;
        }

        static Source of(String type) {
            // Trimmed and upper-cased in Locale.ROOT, so " Stream " gives STREAM under any device
            // locale, including ones with other rules for the letter i. An unknown word throws
            // IllegalArgumentException from valueOf.
            return valueOf(type.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A non-null item that matches no track, for comparing when another playlist is playing. */
    public static AudioItem empty() {
        // Empty uri and ASSET kind: matches() holds only against another asset item with an empty
        // uri.
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file, which can be downloaded into the cache. */
    public boolean isCacheable() {
        return source == Source.FILE;
    }

    /** The uri is a web address, worth showing or sharing. */
    public boolean hasUri() {
        // Asset paths and other schemes give false.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: same address and same kind. */
    public boolean matches(AudioItem other) {
        // The kind counts: the same address as FILE and as STREAM makes two different tracks.
        return other != null && uri != null && uri.equals(other.uri) && source == other.source;
    }

    /** Like matches, and either item may be null; two nulls are not the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written in the order createFromParcel reads it back; the kind travels as its enum name.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The kind is read last, after the tag fields, and set afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
