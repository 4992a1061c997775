/*
 * Turns a millisecond count into a clock-style label with no leading zero on the first field.
 */
package com.lannerel.trippiered;

import java.util.Locale;

/**
 * Formats playback times for the time labels: "m:ss" below one hour, "h:mm:ss" from one hour
 * on. Example: 65000 ms gives "1:05", 3723000 ms gives "1:02:03".
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * @param ms time in milliseconds; a negative value (such as the service's -1 for "none")
     *           gives "0:00"
     */
    public static String format(int ms)
    {
        if (ms < 0) {
            return "0:00";
        }
        // Whole seconds are truncated, not rounded: 59999 ms gives "0:59".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        // Minutes wrap at 60 because whole hours are shown separately; the hours themselves have
        // no upper bound.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
