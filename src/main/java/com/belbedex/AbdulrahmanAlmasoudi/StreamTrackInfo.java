package com.belbedex.AbdulrahmanAlmasoudi;

/**
 * (Skeleton.)
 */
public class StreamTrackInfo {
    private static final StreamTrackInfo EMPTY = new StreamTrackInfo();

    public int status;
    public int listeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    static StreamTrackInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
