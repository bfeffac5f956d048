/*
 * Immutable holder of a song's title, artist and album tags, set once in the constructor.
 */
package com.garnerix.lil_tecca_song_offline;

/**
 * The tags read from a song's file.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
