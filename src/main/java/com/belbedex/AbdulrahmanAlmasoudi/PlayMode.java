package com.belbedex.AbdulrahmanAlmasoudi;

/**
 * How an episode that is not cached yet is played: streamed from its url, or downloaded into the
 * cache first and played from there.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
