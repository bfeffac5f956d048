/*
 * One-method callback that receives a TrackInfo, possibly null.
 */
package com.garnerix.lil_tecca_song_offline;

/**
 * Receives the tags read for a song, on the main thread; null when none could be had.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
