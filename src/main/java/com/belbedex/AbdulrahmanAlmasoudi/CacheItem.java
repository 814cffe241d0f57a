package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;

/**
 * The download cache's entry for one episode url: its state, the cached file's name in the cache
 * folder, whether that file is kept (pinned), and the saved playback position.
 */
public class CacheItem {

    public enum State {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int descriptionResId;

        State(int descriptionResId) {
            this.descriptionResId = descriptionResId;
        }

        public String getDescription(Context context) {
            return context.getString(descriptionResId);
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public State state = State.NONE;
    /** Name of the cached file in the cache folder; null before a download was started. */
    public String fileName;
    /** A pinned entry's file is in the cache. */
    public boolean pinned;
    /** Playback position in milliseconds, -1 when none was saved. */
    public int progress = -1;

    static CacheItem empty() {
        return EMPTY;
    }
}
