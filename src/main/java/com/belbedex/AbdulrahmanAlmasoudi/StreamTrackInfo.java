package com.belbedex.AbdulrahmanAlmasoudi;

/**
 * What a live stream's server tells of the stream: whether it is up, its listeners, its bitrate and
 * the title now playing. {@link #empty()} stands for a lookup that found nothing.
 */
public class StreamTrackInfo {
    /**
     * One shared instance. Its fields are public, so a change to them shows in every empty result.
     */
    private static final StreamTrackInfo EMPTY = new StreamTrackInfo();

    /**
     * All of these stay 0 in the empty result.
     */
    public int status;
    public int listeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Never null. It is empty unless a status line sets it.
     */
    private String streamTitle = "";

    private StreamTrackInfo() {
    }

    /**
     * From a SHOUTcast status line: current listeners, status (1 up, 0 down), peak listeners, max
     * listeners, unique listeners, bitrate, song title (which may hold commas).
     *
     * @throws IllegalArgumentException when the line has fewer fields or a field is not a number
     */
    StreamTrackInfo(String statusLine) {
        // The limit of 7 keeps commas in the title. For example "5,1,9,100,7,128,A, B" gives the
        // title "A, B".
        String[] fields = statusLine.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a stream status line: " + statusLine);
        }
        listeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        streamTitle = fields[6].trim();
    }

    static StreamTrackInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
