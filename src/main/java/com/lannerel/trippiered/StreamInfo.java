/*
 * Holds the six numbers and song title a SHOUTcast v1 server reports. parse builds one from the
 * page text. none() stands in when no page could be read.
 */
package com.lannerel.trippiered;

import java.util.regex.Pattern;

/**
 * Status of a SHOUTcast v1 stream, as its server reports it on the /7.html page. none() is the
 * shared "no data" instance, which the screens compare by reference.
 */
final class StreamInfo
{
    /**
     * All zeros with an empty title. A parsed page with the same values is still a different
     * object, so the reference comparison tells them apart.
     */
    private static final StreamInfo NONE = new StreamInfo(0, 0, 0, 0, 0, 0, "");
    /**
     * [^>]* stops at the first '>', so each tag is removed separately and the text between tags is
     * kept.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    final int currentListeners;
    /** STREAMSTATUS: non-zero while a source is connected (online). */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String title;

    private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String title)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    static StreamInfo none()
    {
        return NONE;
    }

    /**
     * The current song title; empty when there is none, never null.
     */
    String getTitle()
    {
        return title;
    }

    /**
     * Parses a /7.html page. Once the HTML tags are stripped it holds one line
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
     * the title is everything after the sixth comma, commas included.
     *
     * @return the status, or null when the page is not in that form
     */
    static StreamInfo parse(String html)
    {
        // For "<body>3,1,10,100,5,128,Artist - Song, Live</body>" the limit of 7 leaves the title
        // "Artist - Song, Live" whole. Only the ends of the whole line are trimmed, not the title
        // on its own.
        String[] fields = TAG.matcher(html).replaceAll("").trim().split(",", 7);
        // Fewer than six commas means no title field, and the page is rejected.
        if (fields.length < 7) {
            return null;
        }
        try {
            // An empty, non-numeric or out-of-int-range number throws NumberFormatException and
            // the page is rejected.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                                  Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                                  Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                                  fields[6]);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
