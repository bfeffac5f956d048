package com.garnerix.lil_tecca_song_offline;

/**
 * Told on the main thread when a {@link FileDeleteTask} is done.
 */
public interface FileDeleteCallback
{
    /** @param success whether every file is gone */
    void onDelete(boolean success);
}
