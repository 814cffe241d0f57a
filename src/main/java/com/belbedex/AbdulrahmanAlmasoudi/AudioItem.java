package com.belbedex.AbdulrahmanAlmasoudi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an episode of a podcast feed, a file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** What a track of the playlist's resource arrays is, by its name there. */
    public enum TrackType {
        AUDIO,
        LIVE_STREAM,
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** A podcast track is a feed whose items become the playlist's episodes. */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** "podcast", "live_stream" or "audio"; anything else is an audio file. */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // Case is ignored, so "Podcast" matches PODCAST.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // Null or unknown names give AUDIO, never null.
            return AUDIO;
        }
    }

    /**
     * One shared instance; changing its public fields changes it for every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String url;
    public String title;
    public String description;
    public String pubDate;
    public String author;
    public String subtitle;
    /** In seconds; 0 when unknown. */
    public int duration;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** Two missing items are the same; a missing one is not the same as an item. */
    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; isSameAs gives false for a null other.
        return a == null ? b == null : a.isSameAs(b);
    }

    /** The same track: same url and title. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal; description, duration and track type play no
        // part.
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return url != null && (url.startsWith("file:") || url.startsWith("/"));
    }

    /** A relative path in the app's assets, under the playlist's folder. */
    public boolean isAssetFile() {
        // A null or empty url is none of remote, local or asset.
        return url != null && url.length() > 0 && !isRemote() && !isLocalFile();
    }

    /** Remote files can go into the download cache; live streams never end, so they can't. */
    public boolean isDownloadable() {
        return isRemote() && !trackType.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(pubDate);
        out.writeString(author);
        out.writeString(subtitle);
        out.writeInt(duration);
        // Stored by name, so trackType must not be null here.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these three reads match the first three
            // writes.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.pubDate = in.readString();
            item.author = in.readString();
            item.subtitle = in.readString();
            item.duration = in.readInt();
            // valueOf throws on a name that is not in this enum.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
