/*
 * Deletes files on an AsyncTask worker thread, then passes one combined result to the callback on
 * the main thread.
 */
package com.garnerix.lil_tecca_song_offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells its callback.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A missing file counts as deleted, and the loop goes on after a failure, so paths
            // (missing, deletable) give true while one undeletable path makes the result false.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDelete(success);
    }
}
