package com.belbedex.AbdulrahmanAlmasoudi;

/**
 * What the screens read from the download cache: each episode's cache state and saved playback
 * progress, by its url.
 */
public interface AudioCacheController {

    /**
     * A key with no entry should read as NONE, which is what AudioCacheMap.getState gives.
     */
    CacheItem.State getState(String key);

    /** Saved playback position in milliseconds, or -1 when there is none. */
    int getProgress(String key);

    /** Told of every change of an entry's state. */
    interface StatusListener {
        /**
         * AudioCacheMap calls this only when the state really changes.
         */
        void onStatusChanged(String key, CacheItem.State status);
    }
}
