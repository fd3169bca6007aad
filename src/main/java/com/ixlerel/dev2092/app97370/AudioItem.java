package com.ixlerel.dev2092.app97370;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its type says how the url is reached: a remote file streamed or
 * downloaded, a live stream, an asset that ships with the app, a local file, or a feed whose
 * episodes replace it when the playlist is expanded.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        STREAM, LIVE_STREAM, ASSET, FILE, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Reads a type as the playlist arrays name it, such as "live_stream". */
        public static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType streamType;

    public AudioItem(String url, String title, String description, TrackType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        streamType = TrackType.values()[in.readInt()];
    }

    /** A blank item that matches no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.STREAM);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && streamType == other.streamType && TextUtils.equals(url, other.url);
    }

    public boolean isAsset() {
        return streamType == TrackType.ASSET;
    }

    /** Only a remote file can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return streamType == TrackType.STREAM;
    }

    /** Whether the url means something to someone else: a remote file or a live stream. */
    public boolean hasShareableUrl() {
        return streamType == TrackType.STREAM || streamType == TrackType.LIVE_STREAM;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeInt(streamType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
