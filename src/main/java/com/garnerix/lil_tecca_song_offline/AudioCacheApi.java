/*
 * Declares what a bound client can ask of the song cache: recording progress values and statuses
 * per url, starting, cancelling and deleting downloads, querying items and their local files, and
 * switching or merging the saved cache files. The player screen binds to AudioCacheService, casts
 * the binder's service to this interface and picks its current file once connected.
 */
package com.garnerix.lil_tecca_song_offline;

import android.app.PendingIntent;

/**
 * What clients of {@link AudioCacheService} can do with the offline cache of songs, each keyed by
 * its url.
 */
public interface AudioCacheApi
{
    /** Keeps value with the item for key, creating the item if needed. */
    void updateItem(String key, int value);

    /** Keeps value with the item for key and sets its status, creating the item if needed. */
    void updateItem(String key, int value, CacheItem.Status status);

    /**
     * Sets the status of the item stored for key in the current cache.
     */
    void setStatus(String key, CacheItem.Status status);

    /**
     * Marks whether the item for key has its file downloaded, which is what hasItem reports.
     */
    void setDownloaded(String key, boolean downloaded);

    /** Downloads file into the cache, with no overwrite and no autoplay. */
    boolean startDownload(String file);

    /**
     * Downloads from into the cache; with autoplay, autoplayIntent is sent once the file is in.
     *
     * @return false when the download can't be started
     */
    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /** The folder the downloaded songs are kept in. */
    String getCacheDirectory();

    /** Deletes the downloaded file of from, keeping its item. */
    boolean deleteFromCache(String from);

    /** Stops a queued or running download of from. */
    void cancelDownload(String from);

    /** Whether the cache has an item for from, downloaded or not. */
    boolean isItemLoaded(String from);

    /** Switches to the cache saved under the app-private file named file. */
    void setCurrentFile(String file);

    /**
     * The full item for the url item, with its path, status and value.
     */
    CacheItem getCacheItem(String item);

    /** Whether item is downloaded. */
    boolean hasItem(String item);

    /** The local file of item. */
    String getLocalPath(String item);

    /** The name of the local file for item. */
    String getFileName(String item);

    /** Merges the cache saved under filename into the current one, then deletes that file. */
    void mergeAndDelete(String filename);
}
