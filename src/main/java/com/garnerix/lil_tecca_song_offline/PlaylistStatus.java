/*
 * Names the stages of loading, expanding and saving a playlist; each has its own error value, and
 * loading and expanding also have a cancel value.
 */
package com.garnerix.lil_tecca_song_offline;

/**
 * The playlist managers' progress, stored by name in their shared preferences and sent in the
 * STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
