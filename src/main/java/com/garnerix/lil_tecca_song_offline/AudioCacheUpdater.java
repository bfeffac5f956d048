/*
 * Runs as a foreground service and handles only SET_DOWNLOADED; any other action ends silently
 * with no broadcast. It prefers the live registered map, so a cache in use gets the change
 * directly. Otherwise it loads or creates a separate map just for this write. Either way the whole
 * map is written back to the named file.
 */
package com.garnerix.lil_tecca_song_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was made for, when that is no longer the
 * current one: SET_DOWNLOADED marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME
 * (the registered one, else the one saved in that file) and saves it. The SAVED or ERROR
 * broadcast carries the request's extras: KEY, PATH and the AUTOPLAY extras among them.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService(), so it has to go to the foreground at once
        startForeground(R.id.audio_download_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.garnerix.lil_tecca_song_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.KEY");
        String action = "com.garnerix.lil_tecca_song_offline.AudioCacheUpdater.broadcast.SAVED";
        try
        {
            // A registered map is changed in place, so its status listener, if any, is told of
            // DOWNLOADED when the status changes.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (null == map)
            {
                // There is no removal listener, so items evicted past the cache size here have
                // their files deleted without notice.
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                // A cache file not saved yet starts empty
                if (getFileStreamPath(filename).exists())
                {
                    map.read(this, filename);
                }
            }
            // Path, flag and status are all set before the write, so the saved file holds the
            // finished state; creating the item here may evict the oldest one.
            map.setPath(key, intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.garnerix.lil_tecca_song_offline.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
