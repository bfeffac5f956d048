/*
 * Runs on the IntentService worker thread, one request at a time. It builds a fresh map sized by
 * the service's cache size, fills it from the saved file and registers it under the file's name.
 * Every request ends with exactly one local broadcast: LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.garnerix.lil_tecca_song_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME and registers it with
 * {@link AudioCacheService#registerCache(String, AudioCacheMap)}. The result broadcast carries the
 * request's extras, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME");
        String action = "com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.LOADED";
        try
        {
            // There is no removal listener, so a file with more items than the cache size drops
            // its oldest items while being read and deletes their files without notice.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            map.read(this, filename);
            AudioCacheService.registerCache(filename, map);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a kind of IOException, so it has to be caught first to tell
            // a missing file apart; nothing is registered then.
            action = "com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
