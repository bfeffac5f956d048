/*
 * A single-method callback taking the file and its new status.
 */
package com.garnerix.lil_tecca_song_offline;

/**
 * Told when the status of a {@link CacheItem} changes.
 */
public interface StatusListener
{
    void onStatusChanged(String file, CacheItem.Status status);
}
