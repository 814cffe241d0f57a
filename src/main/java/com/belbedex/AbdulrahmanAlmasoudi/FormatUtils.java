package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times, durations and download sizes.
 */
final class FormatUtils {
    private FormatUtils() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative times show as 0:00. */
    static String formatTime(int millis) {
        return formatDuration(Math.max(millis, 0) / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills format's two placeholders with the downloaded and the total size. */
    static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills format's placeholder with the size. */
    static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes in kibibytes, the unit of the download progress bars, so that large files fit an int. */
    static int toUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
