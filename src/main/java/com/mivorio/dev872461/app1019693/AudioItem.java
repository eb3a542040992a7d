package com.mivorio.dev872461.app1019693;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or a podcast feed that
 * expands into remote tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named in the track type arrays, spelled in lower case there ("asset", "remote",
     * "live_stream", "podcast").
     */
    public enum AudioType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        static AudioType parse(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioType.REMOTE);

    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    /** Asset file name under the playlist folder, or the URL of a remote file, stream or feed. */
    public String uri;
    public AudioType type;

    public AudioItem(String uri, String title, String description, AudioType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is never the same track as a real one. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isLocal() {
        return type == AudioType.ASSET;
    }

    /** A network URL; live streams are remote too, so download paths also check isLive. */
    public boolean isRemote() {
        return !isLocal() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Only network addresses are worth sharing; an asset's file name means nothing elsewhere. */
    public boolean shouldShowUrl() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /** Tracks are the same when both exist and have the same non-empty uri. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && !TextUtils.isEmpty(a.uri) && a.uri.equals(b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    AudioType.valueOf(in.readString()));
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
