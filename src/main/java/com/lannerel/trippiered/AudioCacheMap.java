/*
 * Keeps the cache's per-URI records in insertion order and bounds their number. Any write to an
 * unknown key creates an entry and trims the eldest, and their downloaded files are deleted off
 * the calling thread. Reads return CacheItem copies or strings built under the lock. Status
 * changes go to statusListener after the lock is released, so listeners may call back into the
 * map. toJson and fromJson define the file format that AudioCacheSaver writes and AudioCacheLoader
 * reads, and mergeFrom folds another map into this one.
 */
package com.lannerel.trippiered;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AudioCacheMap — the download cache's entries, keyed by source URI, at most size of them (the
 * eldest is dropped first). Each entry holds a state, a downloaded flag, the full path of its file
 * and a progress (stored playback position).
 *
 * The map is used from several threads (AudioCacheService, the screens' CacheSyncTask and the
 * loader, saver and updater services), so every method is synchronized and items are handed out
 * as copies. Listeners are called outside the lock.
 */
public class AudioCacheMap {

    /** Marks a missing map. Compared by reference and never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Hears the result of deleting an entry's file. */
    public interface CacheDeleteListener {
        void onDeleteResult(String key, String filePath, boolean deleted);
    }

    /**
     * Appended to the external storage root in getDirectory. It has no trailing slash, because
     * File adds the separator when a name is joined.
     */
    private static final String DEFAULT_DIRECTORY = "/Android/data/com.lannerel.trippiered/files/audio_cache";

    /** Told about every setState, setFlag and setProgress; AudioCacheService counts these as unsaved changes. */
    public volatile AudioCacheStatusListener statusListener;

    /** Hears the result of deleting the file of an entry dropped past the map's size; may be null. */
    public volatile CacheDeleteListener deleteListener;

    /** The most entries the map holds; past it the eldest is dropped. */
    private final int size;

    /** Null until set by a loaded file; getDirectory then uses the default. */
    private String directory;

    /**
     * Insertion order makes the first entry iterated the eldest, which trim removes. get does not
     * move an entry, and put on an existing key keeps its old position, so neither reading nor
     * merging saves an entry from trimming.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * A mutable record kept only inside the map; callers see it only through CacheItem values or
     * through copies.
     */
    private static class Entry {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        boolean downloaded;
        /**
         * An empty string rather than null, so the length checks in trim and mergeFrom need no
         * null test.
         */
        String filePath = "";
        int progress;

        /**
         * Used by mergeFrom, so the two maps never share a record.
         */
        Entry copy() {
            Entry e = new Entry();
            e.state = state;
            e.downloaded = downloaded;
            e.filePath = filePath;
            e.progress = progress;
            return e;
        }
    }

    /** size is the number of entries the map holds before it drops the eldest. */
    public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
        // With a size of 0, as for EMPTY, trim removes each new entry right after entry() creates
        // it, so such a map never holds entries.
        this.size = size;
        this.deleteListener = deleteListener;
    }

    // Returns the entry for key, creating it when missing. Callers hold the lock.
    private Entry entry(String key) {
        Entry e = entries.get(key);
        if (e == null) {
            e = new Entry();
            // The new key goes last as the newest, so the trim that follows may drop older keys
            // but never this one while size is at least 1.
            entries.put(key, e);
            trim();
        }
        return e;
    }

    // Drops the eldest entries past size. A dropped entry's downloaded file is deleted off this
    // thread (FileDeleter) and the result goes to deleteListener. Callers hold the lock.
    private void trim() {
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        // Loops until the count fits, e.g. with size 10 and 12 entries it removes the two
        // first-inserted.
        while (entries.size() > size) {
            Map.Entry<String, Entry> eldest = it.next();
            // Removing through the iterator keeps it valid for the next pass.
            it.remove();
            final String key = eldest.getKey();
            // Copied into finals so the later callback reports the removed entry's key and path.
            final String path = eldest.getValue().filePath;
            // Only downloaded entries with a recorded path have a file to delete; any other entry
            // is just dropped.
            if (eldest.getValue().downloaded && path.length() > 0) {
                new FileDeleter(new FileDeleter.FileDeleteListener() {
                    @Override
                    public void onFileDeleted(boolean success) {
                        // Read once into a local, because the volatile field may be replaced or
                        // set to null between the check and the call.
                        CacheDeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        // Called by the setters after their synchronized block, so listeners run without the map's
        // lock held.
        AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * True even for an entry whose state is NONE.
     */
    public synchronized boolean hasKey(String key) {
        return entries.containsKey(key);
    }

    /** The entry's state, or NONE for an unknown key. */
    public synchronized CacheItem.CacheState getState(String key) {
        Entry e = entries.get(key);
        return (e != null) ? e.state : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            // entry() may create the key and trim, so setting a state on a new key can evict the
            // eldest entry.
            entry(key).state = state;
        }
        notifyStatus(key, state);
    }

    /** The downloaded flag. */
    public synchronized boolean isSaved(String key) {
        Entry e = entries.get(key);
        return (e != null) && e.downloaded;
    }

    /** Sets the downloaded flag. */
    public void setFlag(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            Entry e = entry(key);
            e.downloaded = downloaded;
            // The state is captured under the lock, so the notification reports the value that
            // went with this change.
            state = e.state;
        }
        // Listeners are given the entry's state even though only the flag changed.
        notifyStatus(key, state);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            Entry e = entry(key);
            // Captured under the lock for the same reason as in setFlag.
            e.progress = progress;
            state = e.state;
        }
        notifyStatus(key, state);
    }

    public void setProgress(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            Entry e = entry(key);
            e.progress = progress;
            e.state = state;
        }
        notifyStatus(key, state);
    }

    /** A copy of the entry, or {@link CacheItem#empty()} for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        Entry e = entries.get(key);
        if (e == null) {
            return CacheItem.empty();
        }
        // The item carries only the file name, and getFilePath gives the full path.
        return new CacheItem(e.downloaded, nameOf(e.filePath), e.state, e.progress);
    }

    /**
     * The full path of the entry's file ("" when it has none). The screens pass a stored file
     * name instead of a key: an unknown key is therefore taken as a file name inside the cache
     * directory. Never null.
     */
    public synchronized String getFilePath(String key) {
        Entry e = entries.get(key);
        if (e != null) {
            return e.filePath;
        }
        // A null or empty key that is not in the map has no file.
        if (key == null || key.length() == 0) {
            return "";
        }
        // E.g. an unknown key "song_ab12.mp3" gives getDirectory() + "/song_ab12.mp3";
        // getDirectory runs under the same reentrant lock.
        return new File(getDirectory(), key).getPath();
    }

    /**
     * Sends no status notification, so a path change alone is not counted as an unsaved change.
     */
    public void setFilePath(String key, String path) {
        synchronized (this) {
            // Null is stored as "" to keep filePath non-null.
            entry(key).filePath = (path != null) ? path : "";
        }
    }

    /** The stored file name (the last part of the entry's path), or "". */
    public synchronized String getStoredName(String key) {
        Entry e = entries.get(key);
        return (e != null) ? nameOf(e.filePath) : "";
    }

    /**
     * The directory downloads go to: the one stored in the loaded cache file, else
     * Android/data/com.lannerel.trippiered/files/audio_cache on external storage.
     */
    public synchronized String getDirectory() {
        if (directory != null) {
            return directory;
        }
        // Built on each call, so it follows the current external storage root.
        return Environment.getExternalStorageDirectory().getPath() + DEFAULT_DIRECTORY;
    }

    /**
     * A new path for the key's file inside the directory: the URI's last path segment with a hash
     * of the whole key before the extension, e.g. ".../sample_1f2e3d4c.wav".
     */
    public String createFilePath(String key) {
        // The query and fragment are not part of the name.
        String segment = nameOf(key.split("[?#]", 2)[0]).replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        int dot = segment.lastIndexOf('.');
        // The test is dot > 0, so ".wav" keeps its dot inside the segment and becomes ".wav_" +
        // hash, not an empty name with an extension.
        if (dot > 0) {
            extension = segment.substring(dot);
            segment = segment.substring(0, dot);
        }
        // Reached when the key's path ends in "/", leaving an empty last segment.
        if (segment.length() == 0) {
            segment = "audio";
        }
        // toHexString prints a negative hash in two's complement, up to eight hex digits with no
        // minus sign.
        String name = segment + "_" + Integer.toHexString(key.hashCode()) + extension;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Copies the entries of {@code other} into this map; {@code other} wins. When other's entry
     * has no file path, this entry's path and downloaded flag are kept.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and applied under this one, so the two locks are
        // never held together and two maps merging into each other cannot deadlock.
        Map<String, Entry> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, Entry> e : copies.entrySet()) {
                Entry newer = e.getValue();
                Entry older = entries.get(e.getKey());
                // Example: this map has "u" downloaded at "/x/a.mp3", and other has "u" QUEUED
                // with no path, so the merged "u" is QUEUED, still at "/x/a.mp3" and still
                // downloaded.
                if (older != null && newer.filePath.length() == 0) {
                    newer.filePath = older.filePath;
                    newer.downloaded = older.downloaded;
                }
                // An existing key keeps its position, and a new key is appended as the newest.
                entries.put(e.getKey(), newer);
            }
            // Trimmed once after all puts, so a large merge may drop and delete several eldest
            // entries. No status notifications are sent for merged entries.
            trim();
        }
    }

    /**
     * The cache file format: {"directory": "...", "items": [{"key", "state", "downloaded",
     * "path", "progress"}, ...]}.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        // Iterates in insertion order, so the file lists the eldest first and fromJson restores
        // the same order.
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            JSONObject item = new JSONObject();
            item.put("key", e.getKey());
            item.put("state", entry.state.name());
            item.put("downloaded", entry.downloaded);
            item.put("path", entry.filePath);
            item.put("progress", entry.progress);
            items.put(item);
        }
        JSONObject json = new JSONObject();
        // Writes the effective directory, so a default directory becomes explicit and a later load
        // keeps it even if the storage root changes.
        json.put("directory", getDirectory());
        json.put("items", items);
        return json;
    }

    /**
     * Builds a map from {@link #toJson()}'s format. A DOWNLOADING entry comes back QUEUED (its
     * download died with the process), so that CacheSyncTask starts it again.
     */
    static AudioCacheMap fromJson(JSONObject json, int size) throws JSONException {
        // A loaded map starts with no listeners; the public volatile fields can be set afterwards.
        AudioCacheMap map = new AudioCacheMap(size, null);
        // An empty or missing value leaves the field null, so getDirectory falls back to the
        // default.
        String dir = json.optString("directory", "");
        if (dir.length() > 0) {
            map.directory = dir;
        }
        // "items" is required: a missing array throws JSONException, which the loader reports as
        // ERROR.
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Entry e = new Entry();
            // An unknown or missing state name becomes NONE instead of failing the load.
            e.state = stateOf(item.optString("state"));
            if (e.state == CacheItem.CacheState.DOWNLOADING) {
                e.state = CacheItem.CacheState.QUEUED;
            }
            // The optional fields default to false, "" and 0.
            e.downloaded = item.optBoolean("downloaded");
            e.filePath = item.optString("path", "");
            e.progress = item.optInt("progress");
            // getString makes "key" required. A repeated key replaces the earlier record but keeps
            // its position.
            map.entries.put(item.getString("key"), e);
        }
        return map;
    }

    private static CacheItem.CacheState stateOf(String name) {
        // A linear search instead of valueOf, so an unknown name gives NONE rather than an
        // exception.
        for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
            if (s.name().equals(name)) {
                return s;
            }
        }
        return CacheItem.CacheState.NONE;
    }

    private static String nameOf(String path) {
        // Example: "/a/b/c.mp3" gives "c.mp3", and a string with no slash is returned unchanged.
        int sep = path.lastIndexOf('/');
        return (sep >= 0) ? path.substring(sep + 1) : path;
    }
}
