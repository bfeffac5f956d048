/*
 * A plain record of one cached song: its key, local path, download flag, status and a client
 * number, all but the key changed in place by whoever holds the item.
 */
package com.garnerix.lil_tecca_song_offline;

/**
 * One song in the offline cache.
 */
public class CacheItem
{
    /** Where the item's download stands. */
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /** The song's url, also its key in the {@link AudioCacheMap}. */
    public final String key;
    /** The local file the song is downloaded to. */
    public String path;
    /** Whether the song is in the local file. */
    public boolean downloaded;
    public Status status;
    /** A number the cache's clients keep with the item. */
    public int value;

    /**
     * Package-private, so items are made only within this package or through empty().
     */
    CacheItem(String key, String path, boolean downloaded, Status status, int value)
    {
        this.key = key;
        this.path = path;
        this.downloaded = downloaded;
        this.status = status;
        this.value = value;
    }

    /**
     * An item with no key and no file, for when there is nothing to look in.
     */
    public static CacheItem empty()
    {
        return new CacheItem("", "", false, Status.READY, 0);
    }
}
