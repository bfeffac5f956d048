/*
 * A plain immutable pair that the grid shows and that taps pass to play and to track info.
 */
package com.garnerix.lil_tecca_song_offline;

/**
 * One song of the player screen: its name and the url of its file.
 */
final class AudioItem {

    final String name;
    final String url;

    AudioItem(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
