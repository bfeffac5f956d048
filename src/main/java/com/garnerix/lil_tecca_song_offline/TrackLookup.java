/*
 * Picks a song's play source in a fixed order and reports through exactly one callback call, made
 * synchronously before lookup returns.
 */
package com.garnerix.lil_tecca_song_offline;

import android.content.Context;

/**
 * Finds where a song plays from: its offline file when the cache has one, else (online) its url
 * while the cache downloads it for offline play.
 */
final class TrackLookup {

    interface ResultCallback {

        void onResult(TrackLookupResult result);

        /** code -1: no connection and no offline copy; -3: the cache service is not connected yet. */
        void onError(String message, int code);
    }

    static void lookup(Context context, AudioCacheApi cache, AudioItem item, ResultCallback callback) {
        // A null cache means no service connection yet; it is checked first, so nothing else is
        // tried.
        if (cache == null) {
            callback.onError(context.getString(R.string.cache_not_connected), -3);
        } else if (cache.hasItem(item.url)) {
            callback.onResult(new TrackLookupResult(cache.getLocalPath(item.url)));
        } else if (NetworkUtils.isOnline()) {
            cache.startDownload(item.url);
            callback.onResult(new TrackLookupResult(item.url));
        } else {
            callback.onError(context.getString(R.string.no_connection), -1);
        }
    }
}
