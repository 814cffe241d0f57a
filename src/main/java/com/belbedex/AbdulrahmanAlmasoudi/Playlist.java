package com.belbedex.AbdulrahmanAlmasoudi;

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
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with the one being played (the current index) and how playback moves on.
 */
public class Playlist {
    public enum SortOrder { MANUAL }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is the user's next; AUTO is the move at the end of a track. */
    public enum AdvanceMode { MANUAL, AUTO }

    private static final Random random = new Random();

    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String language;
    public String category;
    public SortOrder sortOrder = SortOrder.MANUAL;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String detailClassName;
    /** Asset folder of the asset tracks; null when they are at the assets' top. */
    public String folder;
    /** The screen the playlist was made for, by full class name and by a part of its name. */
    public String activityClassName;
    public String activityNameSuffix;
    /** The player's state on this playlist. */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        author = builder.author;
        imageUrl = builder.imageUrl;
        description = builder.description;
        language = builder.language;
        category = builder.category;
        sortOrder = builder.sortOrder;
        playOrder = builder.playOrder;
        repeatMode = builder.repeatMode;
        detailClassName = builder.detailClassName;
        activityClassName = detailClassName;
        // The owner's name is the part of the id before '/', e.g. "Podcast_1580493829_92059439d0".
        activityNameSuffix = (id == null) ? "" : id.split("/")[0];
        items = new ArrayList<>(builder.items);
    }

    /** True when one of the tracks is a podcast feed, whose episodes are fetched when expanding. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable() && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Playlists need no setting up before they are compared. */
    static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when index is not in the playlist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /** The index of the same track (url and title), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this url, or -1. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when there is none.
     * At a track's end (AUTO) ONE_TRACK stays on it; past the last track only ALL_TRACKS starts
     * again at the first. SHUFFLE picks another track at random.
     */
    public int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int index;
        if (playOrder == PlayOrder.SHUFFLE && items.size() > 1) {
            do {
                index = random.nextInt(items.size());
            } while (index == currentIndex);
        } else {
            index = currentIndex + 1;
            if (index >= items.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    }

    /** Moves to the track before the current one; before the first, ALL_TRACKS wraps to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            index = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = index;
        return index;
    }

    /** The same playlist, whatever its tracks: same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean equalsPlaylist(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist) || !isSamePlaylist((Playlist) object)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from tracks; a podcast track is a feed, fetched over HTTP, whose items
     * become the playlist's episodes. build() gives null when a feed failed or the build was
     * cancelled.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE }

        public String id;
        public String title;
        public String author;
        public String imageUrl;
        public String description;
        public String language;
        public String category;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of four parallel string arrays. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return withTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds a track for each file; a podcast feed adds its episodes instead. */
        public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null);
                if (type.isExpandable()) {
                    try {
                        items.addAll(fetchFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                            i < descriptions.length ? descriptions[i] : null, type));
                }
            }
            state = State.DONE;
            return this;
        }

        public Playlist build() {
            return (failed || cancelled) ? null : new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** The feed's items with an enclosure, in the feed's order. */
        private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = NetworkUtils.connect(new URL(feedUrl));
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                try (InputStream in = connection.getInputStream()) {
                    return parseFeed(in);
                }
            } finally {
                connection.disconnect();
            }
        }

        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            AudioItem item = null;
            boolean channel = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    channel |= "channel".equals(name);
                    if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
                    } else if (item != null) {
                        readItemField(parser, name, item);
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    if (item != null && !TextUtils.isEmpty(item.url)) {
                        episodes.add(item);
                    }
                    item = null;
                }
            }
            if (!channel && !cancelled) {
                throw new XmlPullParserException("Not a feed: the document has no RSS channel");
            }
            return episodes;
        }

        /** name is the local name: the parser reads namespaces, so itunes:duration is "duration". */
        private static void readItemField(XmlPullParser parser, String name, AudioItem item)
                throws IOException, XmlPullParserException {
            switch (name) {
                case "enclosure":
                    item.url = parser.getAttributeValue(null, "url");
                    break;
                case "title":
                    item.title = parser.nextText().trim();
                    break;
                case "description":
                    item.description = parser.nextText().trim();
                    break;
                case "pubDate":
                    item.pubDate = parser.nextText().trim();
                    break;
                case "author":
                    item.author = parser.nextText().trim();
                    break;
                case "subtitle":
                    item.subtitle = parser.nextText().trim();
                    break;
                case "duration":
                    item.duration = parseDuration(parser.nextText().trim());
                    break;
                default:
                    break;
            }
        }

        /** "h:mm:ss", "m:ss" or plain seconds, in seconds; 0 when it is none of these. */
        static int parseDuration(String text) {
            int seconds = 0;
            for (String part : text.split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }
    }

    /**
     * The playlist file: a JSON file in the app's files folder, stamped with the time it was
     * written so that the manager can tell a fresh one from a stale one.
     */
    public static class PlaylistFile {
        public enum State { PENDING, ACTIVE, DONE, FAILED, CANCEL_REQUESTED }

        public volatile State state = State.PENDING;
        /** When the file was written, in milliseconds since the epoch; set by open(). */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject contents;

        public PlaylistFile() {
            this(null);
        }

        /** A file that write() fills from playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; read() then makes the playlist. */
        public void open(Context context, String name) throws IOException {
            start();
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                contents = new JSONObject(bytes.toString("UTF-8"));
                timestamp = contents.getLong("timestamp");
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + name, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                PlaylistBuilder builder = new PlaylistBuilder(contents.getString("id"), contents.optString("title", null));
                builder.author = contents.optString("author", null);
                builder.imageUrl = contents.optString("imageUrl", null);
                builder.description = contents.optString("description", null);
                builder.language = contents.optString("language", null);
                builder.category = contents.optString("category", null);
                builder.detailClassName = contents.optString("detailClassName", null);
                builder.sortOrder = SortOrder.valueOf(contents.getString("sortOrder"));
                builder.playOrder = PlayOrder.valueOf(contents.getString("playOrder"));
                builder.repeatMode = RepeatMode.valueOf(contents.getString("repeatMode"));
                JSONArray tracks = contents.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("trackType")));
                    item.pubDate = track.optString("pubDate", null);
                    item.author = track.optString("author", null);
                    item.subtitle = track.optString("subtitle", null);
                    item.duration = track.optInt("duration");
                    builder.items.add(item);
                }
                Playlist result = builder.build();
                result.folder = contents.optString("folder", null);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file", e);
            }
        }

        public void write(Context context, String name) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.putOpt("title", playlist.title);
                json.putOpt("author", playlist.author);
                json.putOpt("imageUrl", playlist.imageUrl);
                json.putOpt("description", playlist.description);
                json.putOpt("language", playlist.language);
                json.putOpt("category", playlist.category);
                json.putOpt("detailClassName", playlist.detailClassName);
                json.putOpt("folder", playlist.folder);
                json.put("sortOrder", playlist.sortOrder.name());
                json.put("playOrder", playlist.playOrder.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.putOpt("title", item.title);
                    track.putOpt("description", item.description);
                    track.putOpt("pubDate", item.pubDate);
                    track.putOpt("author", item.author);
                    track.putOpt("subtitle", item.subtitle);
                    track.put("duration", item.duration);
                    track.put("trackType", item.trackType.name());
                    tracks.put(track);
                }
                json.put("items", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist file " + name, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Work not finished: still running, or stopped by a cancel request. */
        public boolean isBusy() {
            return state == State.ACTIVE || state == State.CANCEL_REQUESTED;
        }

        public boolean isActive() {
            return state == State.ACTIVE;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private void start() {
            if (state != State.CANCEL_REQUESTED) {
                state = State.ACTIVE;
            }
        }

        /** A cancel request made while the work ran is kept, so the caller sees it. */
        private void finish() {
            if (state == State.ACTIVE) {
                state = State.DONE;
            }
        }
    }
}
