/*
 * Answers every cache storage question from the external storage state alone, so canDownload turns
 * false as soon as storage is unmounted or read-only.
 */
package com.lannerel.trippiered;

import android.os.Environment;

/**
 * CachePrefs — the download cache's settings. Downloads go to external storage, so downloading,
 * deleting and trusting downloaded files all depend on it being mounted. The app has no setting
 * that turns downloads off.
 */
public class CachePrefs {

    /** True when files can be downloaded into (or deleted from) the cache directory. */
    public static boolean canDownload() {
        return isStorageAvailable();
    }

    /** True when external storage is mounted read-write. */
    public static boolean isStorageAvailable() {
        // The constant goes first, so a null state gives false instead of throwing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads may be (re)started; always true. */
    public static boolean isDownloadEnabled() {
        return true;
    }
}
