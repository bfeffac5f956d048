/*
 * Immutable holder of one source string, a local path or a url, as TrackLookup gives it.
 */
package com.garnerix.lil_tecca_song_offline;

/**
 * Where a looked-up song plays from: the path of its offline file, or its url.
 */
final class TrackLookupResult {

    final String source;

    TrackLookupResult(String source) {
        this.source = source;
    }
}
