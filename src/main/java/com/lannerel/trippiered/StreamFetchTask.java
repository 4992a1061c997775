/*
 * Fetches a live stream's status page on a background thread and reports the result on the main
 * thread. doInBackground builds the page address from the stream uri and reads a bounded amount of
 * the body. It then parses the body through StreamInfo.parse. On failure it leaves the reason in
 * errCode. onPostExecute turns a null result into onError followed by onStreamInfo with
 * StreamInfo.none(), and passes a parsed result on directly.
 */
package com.lannerel.trippiered;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTcast v1 status page (/7.html) of a live stream's server in the background and
 * hands the parsed StreamInfo to a Listener on the main thread.
 */
final class StreamFetchTask extends InfoFetchTask<String, StreamInfo>
{
    /**
     * Receives the result on the main thread. After a failure onError comes first, then
     * onStreamInfo with StreamInfo.none(), so the screen can still show the basic track info.
     */
    interface Listener
    {
        void onStreamInfo(StreamInfo info);

        /**
         * @param uri     the stream uri that was queried
         * @param errCode -1 unparsable page, -2 I/O error, -3 HTTP error status
         */
        void onError(String uri, int errCode);
    }

    static final int ERROR_UNPARSABLE = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_HTTP_STATUS = -3;
    /** Short, because AsyncTask runs its tasks one after another and a hanging fetch holds up the rest. */
    private static final int TIMEOUT_MILLIS = 5000;
    /** SHOUTcast v1 servers answer 7.html only to browsers; anything else gets the audio stream. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    /** The page is one short line; a longer body is not a status page. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final Listener listener;
    /* Written in doInBackground, read in onPostExecute (AsyncTask makes them visible there) */
    private String uri;
    private int errCode;

    StreamFetchTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params)
    {
        // Kept so onPostExecute can name the queried stream in onError.
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            // The status page is at the root of the stream's server, whatever path the stream has.
            URL streamUrl = new URL(uri);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode makes the connection itself, so the header and timeouts must be set
            // before this call.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errCode = ERROR_HTTP_STATUS;
                return null;
            }

            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so at most MAX_PAGE_CHARS plus one buffer
                // (1024 chars) is read. A server sending endless audio is cut off instead of read
                // to the end.
                while (page.length() <= MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            }
            finally {
                reader.close();
            }

            // A body over the limit is not parsed and counts as unparsable, just like a page
            // StreamInfo.parse rejects.
            StreamInfo info = (page.length() <= MAX_PAGE_CHARS) ? StreamInfo.parse(page.toString()) : null;
            if (info == null) {
                errCode = ERROR_UNPARSABLE;
            }
            return info;
        }
        catch (IOException e) {
            // Also covers a malformed stream uri and connect or read timeouts, as these are
            // IOException subclasses.
            errCode = ERROR_IO;
            return null;
        }
        finally {
            // Null when building the URL or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        // onError comes before the fallback info.
        if (info == null) {
            listener.onError(uri, errCode);
            listener.onStreamInfo(StreamInfo.none());
        }
        else {
            listener.onStreamInfo(info);
        }
    }
}
