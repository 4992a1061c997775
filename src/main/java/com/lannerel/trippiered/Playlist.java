/*
 * Keeps tracks in items, the cursor as an index into items, and a separate play order of item
 * indices; next and previous follow that order while shuffling and translate through playPosition
 * and trackAt. The play order is built lazily and rebuilt as 0..n-1 whenever its length stops
 * matching the item count. Playlists come from resource arrays read at once, from podcast feeds
 * fetched over the network, or from JSON saved earlier. Each nested class fills the private items
 * list directly, since Playlist itself has no way to add tracks. The loader and the expander keep
 * volatile flags so another thread can cancel them part-way.
 */
package com.lannerel.trippiered;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a cursor (the current index) and the play modes. The nested
 * classes build a playlist from the resource arrays (PlaylistBuilder), read and write it as JSON
 * in the app's private files (PlaylistLoader) and expand podcast feeds into tracks
 * (PlaylistExpander).
 */
public class Playlist
{
    /**
     * The names of both mode enums are written to the saved JSON and read back with valueOf, so
     * renaming a constant makes older files fail to load with an IOException.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for the next track. COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Identity of the list; isSamePlaylist compares it. */
    public String id;
    /**
     * Set by the expander and the loader; PlaylistBuilder leaves it null.
     */
    public String name;
    /** Asset folder the ASSET items are relative to; null for the assets root. */
    public String folder;
    /**
     * url, username, password and videoCodecAcc are set only by PlaylistExpander and are not
     * written by toJson, so a playlist read back from its file has them null or false.
     */
    public String url;
    public String username;
    public String password;
    public boolean videoCodecAcc;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Playback state copied from the service. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** The source arrays the items were made from; null for a list built without resources. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Filled only by the nested classes; no method removes or reorders items, so an index keeps
     * naming the same track.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices that is used only while its size equals items.size();
     * otherwise playOrder() rebuilds it as 0..n-1, which drops an earlier shuffle.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Indexes items, not order, so the cursor names the same track in either shuffle mode.
     */
    private int currentIndex = -1;

    Playlist()
    {
    }

    /**
     * True when any track type is PODCAST, so the list must be expanded (or loaded from its saved
     * file) instead of being built from the arrays. Only the types decide; filesRes is not read.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        // Stops at the first PODCAST; an empty array or one without PODCAST gives false.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    /**
     * @return the item at index, or null when the index is invalid.
     */
    public AudioItem get(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the cursor, -1 when no track is selected.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * Accepts any int; an index outside the list clears the cursor to -1.
     */
    public void setCurrentIndex(int index)
    {
        // With three items, setCurrentIndex(5) and setCurrentIndex(-7) both leave the cursor at
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrent()
    {
        return get(currentIndex);
    }

    public boolean isCurrent(int index)
    {
        // The -1 check makes isCurrent(-1) false while nothing is selected.
        return currentIndex != -1 && index == currentIndex;
    }

    public String getUri(int index)
    {
        AudioItem item = get(index);
        return item == null ? null : item.uri;
    }

    /**
     * @return the first index whose item is the same track (AudioItem.same), or -1.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); ++i) {
            // Returns the first match, so with duplicate tracks the later copies are never found.
            if (AudioItem.same(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); ++i) {
            // TextUtils.equals counts two nulls as equal, so indexOfUri(null) finds the first item
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor forward in the play order (the shuffled order while shuffleMode is
     * SHUFFLE). From -1 it goes to the first track. MANUAL wraps from the last track to the first.
     * COMPLETED follows the repeat mode: ONE_TRACK keeps the track, ALL_TRACKS wraps, OFF stops
     * after the last track.
     *
     * @return false when there is no next track (empty list, or OFF at the end); the cursor is
     *         then unchanged.
     */
    public boolean next(AdvanceReason reason)
    {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = playPosition();
        // Without a selection, COMPLETED starts from the first track whatever the repeat mode,
        // because position -1 skips these checks.
        if (position != -1 && reason == AdvanceReason.COMPLETED) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            // Example with three tracks in SEQUENTIAL: at index 2, COMPLETED with OFF returns
            // false, while MANUAL or ALL_TRACKS give (2 + 1) % 3 = 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && position == count - 1) {
                return false;
            }
        }
        // From -1 this yields trackAt(0), which in SHUFFLE is the first entry of the play order,
        // not necessarily item 0.
        currentIndex = trackAt((position + 1) % count);
        return true;
    }

    /**
     * Moves the cursor back in the play order, wrapping from the first track (or from -1) to the
     * last.
     *
     * @return false for an empty list.
     */
    public boolean previous()
    {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = playPosition();
        // The repeat mode is ignored here; with three tracks, position 2 goes to 1, and position 0
        // or -1 goes to 2.
        currentIndex = trackAt((position <= 0 ? count : position) - 1);
        return true;
    }

    /**
     * Draws a new random play order. The items keep their places, so the rows and the cursor stay
     * as they are; next and previous follow the new order while shuffleMode is SHUFFLE.
     */
    public void shuffle()
    {
        // Shuffles the order list in place even in SEQUENTIAL mode, where the new order is used
        // only once shuffleMode becomes SHUFFLE; the cursor's position within the order moves with
        // it.
        Collections.shuffle(playOrder());
    }

    /**
     * @return true when other has the same play order, so it needs no shuffle of its own.
     */
    public boolean hasSameOrder(Playlist other)
    {
        // Both sides go through playOrder(), which may rebuild an order whose size no longer
        // matches; two unshuffled lists of the same length compare equal.
        return other != null && playOrder().equals(other.playOrder());
    }

    /** The shuffled play order: item indices, in order until the first shuffle. */
    private List<Integer> playOrder()
    {
        if (order.size() != items.size()) {
            order.clear();
            for (int i = 0; i < items.size(); ++i) {
                order.add(i);
            }
        }
        return order;
    }

    /** Where the cursor stands in the play order; -1 when no track is selected. */
    private int playPosition()
    {
        // Example: order [2, 0, 1] with currentIndex 0 gives position 1; currentIndex -1 is not in
        // the order, so indexOf gives -1.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position)
    {
        // Example: order [2, 0, 1] at position 2 gives item 1; in SEQUENTIAL the position is the
        // item index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(position) : position;
    }

    /**
     * Same list by id, whichever copy (built, expanded or loaded) it is. False for null.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        // TextUtils.equals counts two null ids as equal, so two playlists without an id count as
        // the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The very same instance.
     */
    public boolean isIdentical(Playlist other)
    {
        return this == other;
    }

    /** Entry i of an array, or "" when the array is shorter. */
    private static String at(String[] array, int i)
    {
        return array != null && i < array.length ? array[i] : "";
    }

    /** The item described by entry i of the four source arrays. */
    private static AudioItem itemAt(int i, String[] files, String[] titles, String[] descriptions,
                                    String[] types)
    {
        // Only files must reach index i; the other arrays may be shorter or null and fall back
        // through at().
        return new AudioItem(files[i], at(titles, i), at(descriptions, i),
                             AudioItem.TrackType.parse(at(types, i)));
    }

    /**
     * Builds a playlist synchronously: empty, or from the four resource arrays.
     */
    public static class PlaylistBuilder
    {
        public String id;
        /** source and className are set by the screens, but nothing reads them: build() drops them. */
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * The Context is not used.
         */
        public PlaylistBuilder(Context context)
        {
        }

        /**
         * Reads the four string arrays; build() then makes one item per entry of the files
         * array. Returns this builder, so the id set before carries over.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            trackTypes = resources.getStringArray(typesRes);
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The built playlist shares these arrays with the builder by reference; they are not
            // copied.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // Without fromResources the builder has no arrays and yields an empty playlist.
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    playlist.items.add(itemAt(i, files, titles, descriptions, trackTypes));
                }
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. Loading takes two
     * steps: open() records the file's modified time, readPlaylist() parses it. Another thread may
     * set state to CANCELLED at any time; reading checks it and stops.
     */
    public static class PlaylistLoader
    {
        public enum State { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

        /**
         * Volatile because a canceller on another thread writes it while the reading thread checks
         * it.
         */
        public volatile State state = State.IDLE;
        /** Modified time of the opened file, in ms. */
        public long lastModified;

        private final Playlist playlist;
        /**
         * Set by open(), so readPlaylist works only after a successful open().
         */
        private String fileName;

        /** A loader for reading. */
        public PlaylistLoader()
        {
            this(null);
        }

        /** A loader for saving the given playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean hasError()
        {
            return state == State.ERROR;
        }

        public boolean isReading()
        {
            return state == State.READING;
        }

        public boolean isWriting()
        {
            return state == State.WRITING;
        }

        /** Changes the state unless a cancel has already arrived. */
        private void setState(State newState)
        {
            // Once CANCELLED, the state never changes again, so a later DONE or ERROR cannot hide
            // a cancel and the loader cannot be reused.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        private void checkCancelled() throws InterruptedIOException
        {
            if (state == State.CANCELLED) {
                // InterruptedIOException is an IOException, so it reaches the IOException catch in
                // readPlaylist, whose setState(ERROR) then leaves CANCELLED in place.
                throw new InterruptedIOException("playlist loading cancelled");
            }
        }

        /**
         * Finds the file and records its modified time in lastModified.
         *
         * @throws FileNotFoundException when the file does not exist.
         */
        public void open(Context context, String name) throws IOException
        {
            // getFileStreamPath resolves the name in the app's private files directory, the same
            // place openFileInput reads from.
            File file = context.getFileStreamPath(name);
            if (!file.isFile()) {
                setState(State.ERROR);
                throw new FileNotFoundException(file.getPath());
            }
            // File.lastModified gives 0 when the time cannot be read.
            lastModified = file.lastModified();
            fileName = name;
        }

        /**
         * Parses the opened file. A cancel while reading ends it with an InterruptedIOException.
         */
        public Playlist readPlaylist(Context context) throws IOException
        {
            setState(State.READING);
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        // Checked once per 4096-character chunk, before the chunk is kept.
                        checkCancelled();
                        text.append(buffer, 0, count);
                    }
                }
                finally {
                    reader.close();
                }
                // fromJson checks for a cancel again before each item.
                Playlist result = fromJson(new JSONObject(text.toString()));
                setState(State.DONE);
                return result;
            }
            catch (JSONException | IllegalArgumentException e) {
                // Malformed JSON or an unknown mode name
                setState(State.ERROR);
                throw new IOException(e);
            }
            catch (IOException e) {
                setState(State.ERROR);
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor to the named private file.
         */
        public void save(Context context, String name) throws IOException
        {
            // Needs a loader built with a playlist; the reading constructor leaves playlist null.
            setState(State.WRITING);
            try {
                String text = toJson(playlist).toString();
                Writer writer = new OutputStreamWriter(
                        context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(text);
                }
                finally {
                    writer.close();
                }
            }
            catch (JSONException e) {
                setState(State.ERROR);
                throw new IOException(e);
            }
            catch (IOException e) {
                setState(State.ERROR);
                throw e;
            }
            // DONE is set only after the writer has closed without error.
            setState(State.DONE);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            // put() with a null value leaves the key out
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The cursor is stored as an item index; fromJson checks it against the loaded items.
            json.put("currentIndex", playlist.currentIndex);
            // Goes through playOrder() rather than order, so a stale order is brought to the item
            // count before it is saved.
            json.put("order", new JSONArray(playlist.playOrder()));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException, IOException
        {
            Playlist result = new Playlist();
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.folder = json.optString("folder", null);
            // getString throws JSONException for a missing key, so a file that lacks either mode
            // fails to load.
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                checkCancelled();
                JSONObject entry = items.getJSONObject(i);
                // Each entry needs a uri; one entry without it fails the whole load.
                String uri = entry.getString("uri");
                AudioItem item = new AudioItem(uri,
                                               entry.optString("title", ""),
                                               entry.optString("description", ""),
                                               AudioItem.TrackType.parse(entry.optString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                result.items.add(item);
            }
            // Must come after the items are added, since setCurrentIndex checks the index against
            // the item count; an out-of-range index becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            JSONArray order = json.optJSONArray("order");
            for (int i = 0; order != null && i < order.length(); ++i) {
                // The saved order is taken as it is; if its length differs from the item count,
                // the next playOrder() call replaces it with 0..n-1.
                result.order.add(order.getInt(i));
            }
            return result;
        }
    }

    /**
     * Builds a playlist from source arrays, fetching each PODCAST entry's RSS feed and turning
     * every feed item with an enclosure into a REMOTE track. Other entries become one track each.
     * cancel() may be called from another thread; the expansion checks it between entries and
     * feed items.
     */
    public static class PlaylistExpander
    {
        private enum Phase { WAITING, EXPANDING, DONE }

        private static final int TIMEOUT_MS = 10000;

        /** Carried into the result. When username is set, feeds are fetched with basic auth. */
        public String url;
        public String username;
        public String password;
        public boolean videoCodecAcc;
        /** Source arrays to start from; expand() appends its arrays to them. May be null. */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final String id;
        private final String name;
        /**
         * Never reset, so after cancel() getResult stays null even if expand() finished.
         */
        private volatile boolean cancelled;
        /**
         * Volatile so that isExpanding and isWaiting can be polled from another thread.
         */
        private volatile Phase phase = Phase.WAITING;
        private Playlist result;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** True while expand() runs. */
        public boolean isExpanding()
        {
            return phase == Phase.EXPANDING;
        }

        /** True until expand() starts. */
        public boolean isWaiting()
        {
            return phase == Phase.WAITING;
        }

        /**
         * @return the expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist getResult()
        {
            return cancelled ? null : result;
        }

        /**
         * Appends the given arrays to the source arrays and expands them. Any feed that can't be
         * fetched or parsed fails the whole expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes)
        {
            // Set before any work; the finally below sets DONE on success, failure and cancel
            // alike.
            phase = Phase.EXPANDING;
            // Each call re-expands every entry gathered so far, not just the new arrays, because
            // the loop below runs over the joined arrays.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            try {
                List<AudioItem> items = new ArrayList<>();
                // Needs at least one files array, given here or set before, to be non-null.
                for (int i = 0; i < this.files.length && !cancelled; ++i) {
                    AudioItem item = itemAt(i, this.files, this.titles, this.descriptions,
                                            this.trackTypes);
                    if (item.type == AudioItem.TrackType.PODCAST) {
                        // A feed's tracks take the feed entry's place in feed order, between the
                        // tracks of the entries around it.
                        readFeed(item.uri, items);
                    }
                    else {
                        items.add(item);
                    }
                }
                // After a cancel, result is left as it was; getResult hides it anyway.
                if (!cancelled) {
                    Playlist playlist = new Playlist();
                    playlist.id = id;
                    playlist.name = name;
                    playlist.url = url;
                    playlist.username = username;
                    playlist.password = password;
                    playlist.videoCodecAcc = videoCodecAcc;
                    playlist.items.addAll(items);
                    result = playlist;
                }
            }
            catch (IOException | XmlPullParserException e) {
                // A failure also clears a result left by an earlier expand() call.
                result = null;
            }
            finally {
                phase = Phase.DONE;
            }
            return this;
        }

        private static String[] concat(String[] first, String[] second)
        {
            // When one side is null, the other array itself is returned, not a copy.
            if (first == null) {
                return second;
            }
            if (second == null) {
                return first;
            }
            // Example: arrays of 2 and 3 entries give 5, with the second array's entries at
            // indices 2 to 4.
            String[] joined = new String[first.length + second.length];
            System.arraycopy(first, 0, joined, 0, first.length);
            System.arraycopy(second, 0, joined, first.length, second.length);
            return joined;
        }

        /**
         * Fetches an RSS feed and adds a REMOTE item for each <item> that has an
         * <enclosure url="...">.
         */
        private void readFeed(String feedUrl, List<AudioItem> items)
                throws IOException, XmlPullParserException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (username != null) {
                    // A null password is sent as nothing after the colon; Base64 with NO_WRAP
                    // keeps the header value on one line.
                    String credentials = username + ":" + (password == null ? "" : password);
                    connection.setRequestProperty("Authorization", "Basic " +
                            Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
                }
                int code = connection.getResponseCode();
                // Only 200 passes; any other code, including other 2xx codes, fails the whole
                // expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the XML declaration or the byte
                    // stream.
                    parser.setInput(in, null);
                    boolean inItem = false;
                    String title = "";
                    String description = "";
                    String enclosure = null;
                    // The cancel flag is polled at every parser event, so a large feed stops
                    // early; the items collected so far stay in the list, but getResult hides
                    // them.
                    for (int event = parser.getEventType();
                         event != XmlPullParser.END_DOCUMENT && !cancelled;
                         event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            // Starting an item clears the values of the one before, so an item
                            // without an enclosure cannot inherit one.
                            if ("item".equals(tag)) {
                                inItem = true;
                                title = "";
                                description = "";
                                enclosure = null;
                            }
                            // The channel's own title and description are skipped
                            else if (inItem && "title".equals(tag)) {
                                // nextText leaves the parser on the title's END_TAG, so next()
                                // continues after it and that end tag is never taken for the
                                // item's.
                                title = parser.nextText();
                            }
                            else if (inItem && "description".equals(tag)) {
                                description = parser.nextText();
                            }
                            else if (inItem && "enclosure".equals(tag)) {
                                // Read from the url attribute without namespace; a missing one
                                // gives null, and with several enclosures the last one wins.
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        }
                        else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            inItem = false;
                            // Items are added only at their closing tag, so an item cut off by a
                            // cancel is dropped.
                            if (enclosure != null) {
                                items.add(new AudioItem(enclosure, title, description,
                                                        AudioItem.TrackType.REMOTE));
                            }
                        }
                    }
                }
                finally {
                    in.close();
                }
            }
            finally {
                connection.disconnect();
            }
        }
    }
}
