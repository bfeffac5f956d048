/*
 * Saves a cache map that is already registered with AudioCacheService. It looks the map up by file
 * name on the worker thread, writes it in full over the app-private file of that name and reports
 * the outcome with one local broadcast. It runs as a foreground service under the shared download
 * notification, and both an unregistered name and a write failure end as ERROR.
 */
package com.garnerix.lil_tecca_song_offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app-private file, and broadcasts SAVED
 * or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's services started with startForegroundService(). It shares
     * AudioCacheService's channel and id, so they all show as one notification.
     */
    static Notification createNotification(Context context)
    {
        // Ongoing, so the user cannot swipe it away while a save or update runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService(), so it has to go to the foreground at once
        startForeground(R.id.audio_download_notification, createNotification(this));
        // startForeground comes before super, whose call queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME");
        // Starts as ERROR and becomes SAVED only after write returns.
        String action = "com.garnerix.lil_tecca_song_offline.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (null != map)
        {
            try
            {
                map.write(this, filename);
                action = "com.garnerix.lil_tecca_song_offline.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Unlike the loader, only FILENAME goes with the answer, not the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME", filename));
    }
}
