/*
 * Holds a track's uri, type and display text as final fields, plus mutable artist, album and year.
 * It writes all seven to a Parcel in a fixed order, and CREATOR reads them back in that order. Two
 * items are the same track when uri and type match; title and description play no part.
 */
package com.caltavik.kalimosodo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. It is Parcelable so that screens can keep it in their saved
 * state and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track named in the {@code Audio<N>_track_types} string arrays. */
    public enum TrackType {
        /** A file packaged in the app's assets, under the playlist's folder. */
        ASSET,
        /** A remote file that can be downloaded and cached. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A podcast feed; expanding the playlist replaces it by the feed's items. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Parses a track type string such as "asset" or "Podcast". */
        static TrackType parse(String name) {
            // Trimmed and upper-cased with Locale.US, so " stream " gives STREAM whatever the
            // device locale; an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /** The asset file name (relative to the playlist folder) or the URL. */
    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist;
    public String album;
    public String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same track as no other item. */
    public static AudioItem empty() {
        // With a null uri, isSameTrack is false even against the item itself, though areSame(x, x)
        // is still true by reference.
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for remote tracks; callers leave out live streams themselves. */
    public boolean isDownloadable() {
        return type != TrackType.ASSET;
    }

    /** True when the uri is worth sharing, i.e. for remote tracks. */
    public boolean shouldShareUri() {
        return type != TrackType.ASSET;
    }

    /** True when the other item plays the same uri with the same type. */
    public boolean isSameTrack(AudioItem other) {
        // Example: the same URL as FILE and as STREAM counts as two tracks, since the type must
        // match too.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    /** Null-safe {@link #isSameTrack}: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and one object passed twice; a null a with a non-null b gives
        // false.
        return a == b || a != null && a.isSameTrack(b);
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
        // The type travels by name, so reordering the enum keeps old parcels readable, but
        // renaming a constant does not.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the reads take uri, title,
            // description and type in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
