/*
 * Holds one playlist track as a mutable value with public fields. TrackType sorts tracks into
 * asset, downloadable remote file, live stream or feed, and the is* checks answer from that type
 * alone. Two items count as the same track by uri and type only. The Parcelable part writes the
 * fields in a fixed order that CREATOR reads back in the same order.
 */
package com.lannerel.trippiered;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what kind of track it is (type) and the texts shown
 * for it. Parcelable, so it can travel in a saved instance state and in intents.
 */
public class AudioItem implements Parcelable
{
    /**
     * Kind of track, parsed case-insensitively from the *_track_types resource arrays.
     */
    public enum TrackType
    {
        /** A file under src/main/assets, relative to the playlist folder. */
        ASSET,
        /** An http(s) URL of an audio file. */
        REMOTE,
        /** An http(s) URL of a live SHOUTcast stream. */
        STREAM,
        /** An http(s) URL of an RSS feed; expanding the playlist turns it into REMOTE items. */
        PODCAST;

        /**
         * Only STREAM returns true; REMOTE and PODCAST are not live.
         */
        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** Parses a type name ignoring case. */
        public static TrackType parse(String name)
        {
            // Trimming and upper-casing with Locale.ROOT make " remote" and "Remote" both give
            // REMOTE on any device locale. A name that is not a constant makes valueOf throw
            // IllegalArgumentException, and a null name throws NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    /** Shared "no item" sentinel; its empty uri matches no real item. */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * artist, album and year are not set by the constructor and stay null until assigned; of all
     * these fields, matches looks only at uri and type.
     */
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Always returns the one shared instance, so callers must not change its public fields.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * True for items reached over http(s): REMOTE, STREAM and PODCAST.
     */
    public boolean isRemote()
    {
        // Defined as anything that is not ASSET, so PODCAST counts as remote too.
        return type != TrackType.ASSET;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * Only single remote files can be downloaded into the cache; live streams cannot.
     */
    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE;
    }

    /**
     * Same track: equal uri and type. False for null.
     */
    public boolean matches(AudioItem other)
    {
        // TextUtils.equals treats two null uris as equal; titles and other texts are ignored, so a
        // retitled track still matches.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /**
     * Null-safe form of matches: two nulls are the same, a null and an item are not.
     */
    public static boolean same(AudioItem a, AudioItem b)
    {
        // a == b covers two nulls and the same object; a null a with a non-null b gives false
        // here, and a non-null a with a null b gives false inside matches.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order uri, title, description, type, artist, album, year must match
        // createFromParcel's reads exactly; the texts may be null, but type.name() needs type set.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String typeName = in.readString();
            // valueOf gets the exact name that name() wrote, so no trimming or case change is
            // needed here.
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(typeName));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
