/*
 * Static formatter for playback times; negative input counts as zero and leftover milliseconds are
 * dropped.
 */
package com.caltavik.kalimosodo;

import java.util.Locale;

/** Formats a position or duration in milliseconds as m:ss, or h:mm:ss from one hour. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(long millis) {
        // For example, 3,725,000 ms becomes 3725 s, shown as 1:02:05, and 59,999 ms becomes 0:59.
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
