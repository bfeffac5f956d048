package com.garnerix.lil_tecca_song_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service managing the mapping of {@link CacheItem}s to local files.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * The same preferences file is read by mergeAndDelete() and written by markNotFound().
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /** Prefix for the preference keys marking cache files that were not found. */
    private static final String NOT_FOUND_PREFIX = "notfound_";
    /** Maximum size of a newly created cache map. */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /** The MIME type accepted for downloads. */
    private static final String AUDIO_MIME_TYPE = "audio/*";

    /*
     * Catalogue of cache maps, keyed by the filename they are saved to.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Adds or replaces the catalogue entry for name, or removes it when map is null; a null or
     * empty name is ignored. The catalogue is static, so registered maps outlive any one service
     * instance and can still be looked up by filename after onDestroy().
     */
    public static void registerCache(String name, AudioCacheMap map)
    {
        if (name ==null || name.length() <=0)
        {
            return;
        }
        if (caches == null)
        {
            caches = new ConcurrentHashMap<>();
        }
        if (null == caches)
        {
            // We can't go any further without our caches collection
            return;
        }
        // ConcurrentHashMap accepts no null keys or values, so a null map becomes a removal
        // instead of a put.
        if(null != map)
        {
            caches.put(name, map);
        }
        else
        {
            caches.remove(name);
        }
    }

    /**
     * Returns null for a null or empty name, before any cache has been registered, or when the
     * name has no entry.
     */
    public static AudioCacheMap findCache(String name)
    {
        AudioCacheMap cache = null;
        if(name==null || name.length() <= 0)
        {
            // No name, nothing to look for
        }
        else if (caches != null)
        {
            cache=caches.get(name);
        }
        return cache;
    }

    /**
     * Always 1024, the size used for every map this service creates.
     */
    static int getCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /** local broadcast manager for internal IPC */
    LocalBroadcastManager broadcastManager;
    /** The notification manager for downloads */
    private NotificationManager notificationManager;
    /** The notification builder for downloads - we reuse the same notification by just changing
     * its details.
     */
    private NotificationCompat.Builder notificationBuilder;
    /** The listener for updates */
    private StatusListener externalListener;
    /** The total number of foreground starts in effect for downloads */
    private int foregroundCount;
    /**
     * The filename for the {@link AudioCacheMap} we are currently saving.
     */
    private String savingFilename;
    /**
     * The filename for the {@link AudioCacheMap} we are currently loading.
     */
    private String loadingFilename;
    /**
     * The filename for the {@link AudioCacheMap} which we are currently using as our real cache.
     */
    private String currentFilename = "";
    /**
     * The filename to load once {@link #savingFilename} is finished saving.
     *
     * @see #savingFilename
     * @see #loadingFilename
     */
    private String queuedFilename = "";
    /** The timestamp (based on {@link System#currentTimeMillis()}) for the most recent change to
     * cache values. */
    private long lastChangeTime;
    /** The timestamp (based on {@link System#currentTimeMillis()}) for the most recent save to file.
     * */
    private long lastSaveTime;
    /**
     * Keeps track of pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * The deletion handler for the cache.<br>
     * This tracks the deletion of items from {@link #cache}.
     */
    private AudioCacheMap.RemovalListener deleteListener = new AudioCacheMap.RemovalListener()
    {
        @Override
        public void onRemoval(String key, String path, boolean removed)
        {
            if(removed)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                // When the removal fails, an error message naming the path is sent instead of
                // DELETED.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** Current cache */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * The listener for changes to the {@link CacheItem} objects we are managing.
     *
     * Allows us to broadcast unified outputs.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status)
        {
            // Every status change, including transient ones such as DOWNLOADING, counts as an
            // unsaved change for hasUnsavedChanges().
            lastChangeTime = System.currentTimeMillis();
            // Broadcast every status change
            Intent intent = new Intent();
            intent.setAction("com.garnerix.lil_tecca_song_offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.STATUS", status.name());
            intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null)
            {
                externalListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Start the specified foreground notification, and track whether we currently have any
     * downloads.
     */
    private void startForegroundNotification(Notification notification)
    {
        // Counts one start for each download() call that starts a download. Each DOWNLOADED,
        // CANCELLED or ERROR for a pending key takes one back, and the notification is removed
        // only when the count reaches zero.
        foregroundCount++;
        // Every start reuses the same notification id, as do the progress updates in
        // FileDownloaderReceiver, so they all replace one notification rather than adding more.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles the results of AudioCacheUpdater, which records downloads that belong to other cache
     * files. A key that is not pending here is still announced as downloaded but leaves the
     * foreground count alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garnerix.lil_tecca_song_offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String from = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.KEY");
                if(null==from||from.length() <= 0)
                {
                    return;
                }

                String path = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.PATH");

                // The autoplay intent fires before the pending bookkeeping, so playback can start
                // even for a key that was never pending here. A cancelled PendingIntent is
                // ignored.
                if (intent.getBooleanExtra("com.garnerix.lil_tecca_song_offline.extra.AUTOPLAY", false))
                {
                    // Fire the 'autoplay' intent
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.garnerix.lil_tecca_song_offline.extra.AUTOPLAY_INTENT");
                    if (null != autoplayIntent)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // Ignored
                        }
                    }
                }

                if (isPending(from))
                {
                    // The set is dropped once it is empty; isPending() treats null as nothing
                    // pending.
                    if (null != pendingDownloads)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(from, path);
                    // Release the foreground state once no downloads remain
                    foregroundCount -= 1;
                    // The count is clamped at zero so that unmatched completions cannot drive it
                    // negative. At zero the cache is saved if it changed, then the service leaves
                    // the foreground and its notification is removed.
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                else
                {
                    broadcastDownloaded(from, path);
                }
            }
            else if ("com.garnerix.lil_tecca_song_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.KEY");
                if(null==from||from.length() <= 0)
                {
                    return;
                }
                if(isPending(from))
                {
                    if (null != pendingDownloads)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    // Release the foreground state once no downloads remain
                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.garnerix.lil_tecca_song_offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.KEY");
                if(null==from||from.length() <= 0)
                {
                    return;
                }
                if (isPending(from))
                {
                    if (null != pendingDownloads)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    // Release the foreground state once no downloads remain
                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Only results for savingFilename are handled; results for any other file, or with no
     * filename, are ignored. Saved, cancelled and failed saves all clear savingFilename and then
     * start any load that was queued while saving.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garnerix.lil_tecca_song_offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME");
                if(null==filename)
                {
                    // No filename - ignore it.
                }
                else if(filename.equals(savingFilename))
                {
                    // The save time is taken when the saver reports completion, not when the save
                    // was started.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Load any file queued while saving.
                    if(null!=queuedFilename && queuedFilename.length() >0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.garnerix.lil_tecca_song_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME");
                if(null==filename)
                {
                    // No filename - ignore it.
                }
                else if(filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename="";
                    // Load any file queued while saving.
                    if(null!=queuedFilename && queuedFilename.length() >0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.garnerix.lil_tecca_song_offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME");
                if(null==filename)
                {
                    // No filename - ignore it.
                }
                else if(filename.equals(savingFilename))
                {
                    // Unlike the saved and cancelled broadcasts, broadcastError() carries no
                    // filename.
                    broadcastError();
                    savingFilename = "";
                    // Load any file queued while saving.
                    if(null!=queuedFilename && queuedFilename.length() >0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Start saving the cache to disk, unless a save to the same file is already in progress.
     *
     * @param filename the file to save the cache to.
     * @param map the cache map to save to disk.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        // Only one save is tracked. Saving to a different file replaces savingFilename, and the
        // saver receiver then ignores the results for the earlier file.
        if(null==filename ||filename.length() <= 0 )
        {
            // We definitely can't do anything with no filename
            return;
        }
        if(null == map)
        {
            // No map - nothing to do
            return;
        }
        if(filename.equals(savingFilename))
        {
            // We are ALREADY saving to this filename.
            return;
        }

        Intent provider = new Intent(this, AudioCacheSaver.class);
        // Add the map to our catalogue of caches, so the saver can find it.
        registerCache(filename, map);
        provider.putExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME", filename);
        // Set before the service starts, so a second request for the same file returns early at
        // the check above.
        savingFilename=filename;
        // ContextCompat uses startForegroundService on Android O and later, which allows the start
        // while the app is in the background or during onDestroy().
        ContextCompat.startForegroundService(this, provider);
    }

    /**
     * Start the loading of the specified filename into the relevant cache map.
     *
     * @param filename The filename to start loading.  Nothing happens if it is empty or null.
     */
    final void startLoader(String filename)
    {
        // Only one load is tracked. Starting a different file replaces loadingFilename, and the
        // loader receiver then ignores CANCELLED, FILE_NOT_FOUND and ERROR results for the earlier
        // file.
        if(null==filename ||filename.length() <= 0 )
        {
            // We definitely can't do anything with no filename
            return;
        }
        if(filename.equals(loadingFilename))
        {
            // We are ALREADY loading this filename.
            return;
        }

        Intent provider = new Intent(this, AudioCacheLoader.class);
        provider.putExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(provider);

        // If we have a queued load for exactly this thing, clear it; we don't need to start it after
        // all
        if(filename.equals(queuedFilename))
        {
            queuedFilename = "";
        }
    }

    /**
     * Switch to the cache for the given filename.
     *
     * Uses the cache registered in {@link #caches}, if there is one.  Otherwise an empty cache
     * is registered and {@link #startLoader(String)} is called to load it from disk.
     *
     * @param filename the name of the file we are switching to.
     * @param mergeCurrent whether to merge the current cache into the registered one.
     */
    private void switchToCache(String filename, boolean mergeCurrent)
    {
        // Attempt to look up an existing cache.  If found, this is immediately functional.
        AudioCacheMap oldCache = findCache(filename);
        // When no map is registered, a new empty one becomes current at once and is registered
        // under filename before the load starts. The LOADED broadcast for the current file then
        // calls this method again, and that second call finds the registered map.
        if(null== oldCache)
        {
            // We have no known cached map.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.listener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        }
        else
        {
            // Take over the found cache's listeners.
            oldCache.deleteListener = deleteListener;
            oldCache.listener = statusListener;

            // The merge is skipped when the found map already is the current one, as on that
            // second call after a load.
            if(mergeCurrent && cache != null && oldCache != cache)
            {
                oldCache.merge(cache);
            }
            cache = oldCache;
        }
        // Set even before a started load finishes, so that the LOADED result for this name is
        // recognised as belonging to the current file.
        currentFilename = filename;
    }

    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.lil_tecca_song_offline.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.lil_tecca_song_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.lil_tecca_song_offline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the current cache to {@link #currentFilename}, if there are any unsaved changes.
     */
    private void saveCacheIfChanged()
    {
        // Does nothing while currentFilename is empty, because startSaver() rejects empty names.
        if(hasUnsavedChanges())
        {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Send a message to the caller indicating that the file is already present in the cache, so
     * there is no need to download.
     *
     * @param from the URI requested to be locally cached.
     * @param to the local file path for the loaded file (should exist).
     */
    private void broadcastAlreadyInCache(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.lil_tecca_song_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI", from);
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.lil_tecca_song_offline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String item, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.lil_tecca_song_offline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FILE", item);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Indicate that the specified item is pending a download.
     *
     * Automatically creates the set if needed.
     *
     * @param from The URL, also serving as the item's unique key in the cache.
     */
    private void addPendingDownload(String from)
    {
        // An ArraySet holds each key once, even when it is added both by download() and by the
        // DOWNLOADING broadcast.
        if (null == pendingDownloads)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Indicate whether the specified item is already pending a download.
     *
     * Protects for the case where we have not initialised the pending collection yet.
     *
     * @param from The URL, also serving as the item's unique key in the cache.
     *
     * @return <b>true</b> if we have already registered this item with
     *    {@link #addPendingDownload(String)}; <b>false</b> otherwise
     */
    final boolean isPending(String from)
    {
        // False for a null key or when nothing is pending.
        return (null != pendingDownloads && null != from && pendingDownloads.contains(from));
    }

    ///////////////////////////////////////////////////////
    // Service life cycle

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // used in getNotificationBuilder().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel
                    = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, with no badge, lights, vibration or lock-screen display, keeps the
            // ongoing download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // Create our default initial cache
        if (cache == null || cache == AudioCacheMap.emptyCache)
        {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Attaching statusListener is what makes status changes mark the cache as changed and
        // reach the broadcast listeners.
        cache.listener = statusListener;
        // Plug in our standard receivers
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.garnerix.lil_tecca_song_offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.garnerix.lil_tecca_song_offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.garnerix.lil_tecca_song_offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(null != saverReceiver)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(null != loaderReceiver)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.garnerix.lil_tecca_song_offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.garnerix.lil_tecca_song_offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.garnerix.lil_tecca_song_offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(null != updaterReceiver)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }
    @Override
    public void onDestroy()
    {
        // Receivers are removed before the save below is started, so this instance never handles
        // its result. startSaver() registers the map in the static catalogue, where it remains
        // available by filename.
        if(null != downloaderReceiver)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(null != saverReceiver)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(null != loaderReceiver)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(null != updaterReceiver)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // If there are any unsaved changes, make a direct attempt to save the cache
        saveCacheIfChanged();
        // The map can outlive the service in the catalogue, so it must not keep calling back into
        // this instance.
        if(null!=cache)
        {
            // Detach our listeners from the cache
            cache.listener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind() for later clients instead of onBind().
        return true;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action must be non-null. With START_NOT_STICKY the system does not
        // restart the service with a null intent. Unknown actions do nothing.
        String action = intent.getAction();
        if (action.equals("com.garnerix.lil_tecca_song_offline.AudioCache.action.START"))
        {
            // Currently no initialization
        }
        else if (action.equals("com.garnerix.lil_tecca_song_offline.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME");
            // If neither an extra filename nor a current filename exists, startSaver() drops the
            // save.
            if((null==filename || filename.length()==0)
                    && null!=currentFilename && currentFilename.length() > 0)
            {
                // No filename specified - use our current filename, if we have one
                // available
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save is skipped when nothing has changed since the last
            // completed save.
            if (intent.getBooleanExtra("com.garnerix.lil_tecca_song_offline.extra.ONLY_IF_CHANGED", false)
                    && !hasUnsavedChanges())
            {
                // We were told we should ignore blank saves
            }
            else
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.garnerix.lil_tecca_song_offline.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME");
            if((null==filename || filename.length()==0)
                    && null!=currentFilename && currentFilename.length() > 0)
            {
                // No filename specified - use our current filename, if we have one
                // available
                filename = currentFilename;
            }
            // Perform the load using the normal procedure.
            startLoader(filename);
        }
        else if(action.equals("com.garnerix.lil_tecca_song_offline.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.garnerix.lil_tecca_song_offline.AudioCache.action.DOWNLOAD"))
        {
            download(intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garnerix.lil_tecca_song_offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garnerix.lil_tecca_song_offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra(
                            "com.garnerix.lil_tecca_song_offline.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.garnerix.lil_tecca_song_offline.AudioCache.action.DELETE"))
        {
            deleteFromCache(intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // IPC broadcasts

    /** Record that the given cache file was not found, so that later merges from it are skipped.
     *
     * @param context current context, for the shared preferences
     * @param filename the filename now known to not be found.
     */
    private static void markNotFound(Context context, String filename)
    {
        // Mode 0 is MODE_PRIVATE, and apply() writes asynchronously. Example: filename "cache.dat"
        // stores the key "notfound_cache.dat".
        if(null!=filename && filename.length() >0)
        {
            SharedPreferences prefs
                    = context.getSharedPreferences(AudioCacheService.PREFS_NAME, 0);
            if (null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(AudioCacheService.NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    final void broadcastDownloaded(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.lil_tecca_song_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI", from);
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.lil_tecca_song_offline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI", from);
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader broadcasts. A message is current when its AUDIO_CACHE_FILENAME equals
     * currentFilename. Any other message is applied here only if the current cache already holds
     * its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Each message names the cache file it belongs to; messages for another cache file
            // are only handled if the current cache knows the item.
            String message_filename
                    = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (null!= message_filename && message_filename.equals(currentFilename));
            if ("com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI");
                if(null!=from&&from.length() > 0 && (isCurrent||cache.contains(from)))
                {
                    String to = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(from);
                    broadcastDownloading(from, to);
                }
            }
            // Tested with a plain if rather than else if. Each action matches only one string, so
            // only one branch of the chains ever runs.
            if ("com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI");
                if(null!=from&&from.length() > 0)
                {
                    if(isCurrent||cache.contains(from))
                    {
                        // Detected a download has completed.  Switch the download status.
                        String to = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.TO_PATH");
                        cache.setDownloaded(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garnerix.lil_tecca_song_offline.extra.AUTOPLAY", false))
                        {
                            // Fire the 'autoplay' intent
                            PendingIntent autoplayIntent
                                    = intent.getParcelableExtra(
                                            "com.garnerix.lil_tecca_song_offline.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Ignored
                                }
                            }
                        }
                        // For messages of the current file, the foreground count is released even
                        // when the key is not in pendingDownloads.
                        boolean wasPending = isCurrent || isPending(from);
                        if (null != pendingDownloads)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (wasPending)
                        {
                            // Release the foreground state once no downloads remain
                            foregroundCount -= 1;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A DOWNLOADED message for another cache file is forwarded to
                    // AudioCacheUpdater with all its extras, even when the current cache also held
                    // the key and was updated above. The result comes back through
                    // AudioCacheUpdaterReceiver.
                    if(!isCurrent)
                    {
                        // Have the updater record the download in the cache file it belongs to
                        String to = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.TO_PATH");
                        // Nothing is forwarded without a cache filename, a key and a path.
                        if(null!=message_filename && message_filename.length() > 0
                                && null!=from && from.length() > 0
                                && null!=to && to.length() > 0)
                        {
                            Intent updater = new Intent(
                                    "com.garnerix.lil_tecca_song_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if(null!=intent)
                            {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.garnerix.lil_tecca_song_offline.extra.AUDIO_CACHE_FILENAME",
                                    message_filename);
                            updater.putExtra("com.garnerix.lil_tecca_song_offline.extra.KEY", from);
                            updater.putExtra("com.garnerix.lil_tecca_song_offline.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if ("com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI");
                if(null!=from&&from.length() > 0 &&(isCurrent||cache.contains(from)))
                {
                    long bytesSoFar
                            = intent.getLongExtra("com.garnerix.lil_tecca_song_offline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.garnerix.lil_tecca_song_offline.extra.TOTAL_BYTES", 0);
                    String to = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.TO_PATH");
                    String title = "";
                    if(null!=to)
                    {
                        // Only the last path segment is shown, split on '/' or, if there is none,
                        // on '\\'. Example: "/files/audio/track.mp3" becomes "track.mp3", and a
                        // path without separators is shown whole.
                        title=to;
                        // Cut off everything except the filename itself.
                        int index = title.lastIndexOf('/');
                        if(index < 0)
                        {
                            index = title.lastIndexOf('\\');
                        }
                        if(index >= 0)
                        {
                            title = title.substring(index + 1);
                        }
                    }
                    // setProgress takes ints, so the byte counts are cast, and sizes above
                    // Integer.MAX_VALUE wrap. Missing counts arrive as 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) bytesSoFar, false)
                            .build();
                    // Uses the same id as startForeground(), so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI");
                if(null!=from&&from.length() > 0 && (isCurrent||cache.contains(from)))
                {
                    cache.setStatus(from, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(from))
                    {
                        if (null != pendingDownloads)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // Release the foreground state once no downloads remain
                        foregroundCount -= 1;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI");
                if(null!=from&&from.length() > 0 && (isCurrent||cache.contains(from)))
                {
                    cache.setStatus(from, CacheItem.Status.ERROR);
                    String error
                            = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.ERROR_MESSAGE");
                    if(null!=error&&error.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.garnerix.lil_tecca_song_offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.garnerix.lil_tecca_song_offline.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FILE", from);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        // Without a message text, the generic error is sent with an empty FILE
                        // extra.
                        broadcastError();
                    }
                    if (isCurrent || isPending(from))
                    {
                        if (null != pendingDownloads)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // Release the foreground state once no downloads remain
                        foregroundCount -= 1;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    void broadcastDownloading(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.lil_tecca_song_offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI", from);
        intent.putExtra("com.garnerix.lil_tecca_song_offline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED with MERGE_AND_DELETE comes from mergeAndDelete(). Without that flag, only a load of
     * the current file is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename
                        = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME");
                if(null != filename && filename.length() > 0)
                {
                    if(intent.getBooleanExtra("com.garnerix.lil_tecca_song_offline.extra.MERGE_AND_DELETE", false))
                    {
                        // On the merge path, the loaded map becomes the current cache under
                        // currentFilename. Its own file is then deleted and marked as not found,
                        // so mergeAndDelete() skips it later, and it is dropped from the
                        // catalogue. loadingFilename is not touched.
                        if(null != filename && filename.length() > 0
                                && !filename.equals(currentFilename))
                        {
                            // A non-current cache was loaded to be merged into the current one
                            // and then deleted.
                            final AudioCacheMap old = findCache(filename);
                            if(null!=old)
                            {
                                old.deleteListener = deleteListener;
                                old.listener = statusListener;
                                if (old != cache && cache != null)
                                {
                                    old.merge(cache);
                                }
                                cache = old;
                                // Registering under currentFilename makes the merged map the one
                                // that later saves and lookups use.
                                registerCache(currentFilename, cache);
                                // The merged file is no longer needed
                                File toDelete = getFileStreamPath(filename);
                                final String targetDeletePath = toDelete.getAbsolutePath();
                                // The delete runs asynchronously and its result is ignored.
                                if(toDelete.exists())
                                {
                                    new FileDeleteTask(new FileDeleteCallback()
                                    {
                                        @Override
                                        public void onDelete(boolean success)
                                        {
                                            // Nothing to do on completion
                                        }
                                    }).execute(new String[]{targetDeletePath});
                                }
                                // Marked as not found whether or not the delete succeeds or the
                                // file existed.
                                markNotFound(AudioCacheService.this, filename);
                                if(null != filename && filename.length() > 0
                                        && null!=caches)
                                {
                                    // Remove the merged cache from the catalogue
                                    caches.remove(filename);
                                }
                                // Marks the merged contents as unsaved, so the next
                                // saveCacheIfChanged() writes them to currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        // LOADED for any file other than currentFilename is ignored, even when it
                        // matches loadingFilename.
                        if (filename.equals(currentFilename))
                        {
                            // Switch to the loaded cache.
                            switchToCache(filename, true);
                            if (filename.equals(queuedFilename))
                            {
                                queuedFilename = "";
                            }
                            // The freshly loaded contents count as changed, so the next save check
                            // writes them back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename
                        = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME");
                if(null != filename && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename
                        = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME");
                // For a merge load, a missing file is only recorded as not found, with no error
                // broadcast. markNotFound() ignores a null filename.
                if(intent.getBooleanExtra("com.garnerix.lil_tecca_song_offline.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(null != filename && filename.equals(loadingFilename))
                {
                    // The cache file is no longer found at disk:
                    // broadcast a generic signal that we encountered an error
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename
                        = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME");
                // Errors of merge loads are not reported.
                if(!intent.getBooleanExtra("com.garnerix.lil_tecca_song_offline.extra.MERGE_AND_DELETE", false)
                        && null!=filename && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Entry interface

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // One builder is created lazily and reused. Fields set by one caller, such as the content
        // text and the progress, stay on it until a later call changes them.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public final void updateItem(String key, int value)
    {
        if (cache != null)
        {
            cache.updateItem(key, value);
        }
    }

    @Override
    public final void updateItem(String key, int value, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.updateItem(key, value, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded)
    {
        if (cache != null)
        {
            cache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final boolean startDownload(String file)
    {
        return download(file, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is already cached with its file
     * present, or when a download was started. Returns false when offline, when the cache is null
     * or when from is empty. The foreground notification is started only when a download is.
     */
    @Override
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if(isPending(from))
        {
            return true;
        }
        if(null==cache)
        {
            // We can't do anything with a null cache
        }
        else if(null==from||from.length() <= 0)
        {
            // We can't do anything with no from-URI to load from
        }
        else
        {
            // The overwrite flag only skips this cache check; the downloader itself is always sent
            // OVERWRITE false.
            if(!overwrite && cache.hasItem(from))
            {
                // The item has already been downloaded...
                String path = cache.getPath(from);
                // new File(path) throws NullPointerException if path is null, so a known item must
                // have a path here.
                if(new File(path).exists())
                {
                    // ...and the file still exists
                    cache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }
            if (!NetworkUtils.isOnline())
            {
                return false;
            }
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            // QUEUED is one of the two states that cancelDownload() accepts, before the downloader
            // reports DOWNLOADING.
            cache.setStatus(from, CacheItem.Status.QUEUED);
            // Create the directory structure needed for downloads
            new File(cache.getDirectory()).mkdirs();
            String toPath = cache.createPath(from);
            // The new path is stored before the downloader starts, and TO_PATH is read back from
            // the cache.
            cache.setPath(from, toPath);
            // Start the downloader service
            Intent downloadService = new Intent(this, FileDownloader.class);
            downloadService.putExtra(
                    "com.garnerix.lil_tecca_song_offline.extra.FROM_URI", from);
            downloadService.putExtra(
                    "com.garnerix.lil_tecca_song_offline.extra.TO_PATH", cache.getPath(from));
            downloadService.putExtra(
                    "com.garnerix.lil_tecca_song_offline.extra.ACCEPT_HEADER", AUDIO_MIME_TYPE);
            downloadService.putExtra(
                    "com.garnerix.lil_tecca_song_offline.extra.AUTOPLAY", autoplay);
            // Associate the download with the current cache file
            downloadService.putExtra("com.garnerix.lil_tecca_song_offline.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
            downloadService.putExtra("com.garnerix.lil_tecca_song_offline.extra.TIMESTAMP",
                    System.currentTimeMillis());
            if(null!=autoplayIntent)
            {
                downloadService.putExtra("com.garnerix.lil_tecca_song_offline.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
            }
            downloadService.putExtra("com.garnerix.lil_tecca_song_offline.extra.OVERWRITE",
                    false);
            ArrayList<String> badTypes = new ArrayList<>();
            badTypes.add("text/html");
            downloadService.putStringArrayListExtra(
                    "com.garnerix.lil_tecca_song_offline.extra.UNACCEPTABLE_MIME_TYPES",
                    badTypes);
            startService(downloadService);
            // Recorded as pending only after the start request. From then on isPending() makes
            // repeat calls return true without a second foreground start.
            addPendingDownload(from);
            return true;
        }
        return false;
    }

    /**
     * @see AudioCacheApi#getCacheDirectory()
     */
    @Override
    public final String getCacheDirectory()
    {
        String retVal = "";
        if(null!=cache)
        {
            retVal = cache.getDirectory();
        }
        return retVal;
    }

    /**
     * Returns true whenever the network is online and the item is known, even if the path is empty
     * or the asynchronous delete later fails. Failures are reported by broadcast instead. Returns
     * false while offline.
     */
    @Override
    public final boolean deleteFromCache(final String from)
    {
        boolean retVal = false;
        if(null==cache)
        {
            // We can't do anything with a null cache
        }
        else if(null==from||from.length() <= 0)
        {
            // We can't do anything with no from-URI to delete from
        }
        else if (!NetworkUtils.isOnline())
        {
            // Nothing is deleted in this state
        }
        else if(cache.hasItem(from))
        {
            final String path = cache.getPath(from);
            retVal = true;
            if(null!=path && path.length() > 0)
            {
                if(new File(path).exists())
                {
                    // Remove from disk first, only updating internal records on success.
                    FileDeleteTask delete
                            = new FileDeleteTask(new FileDeleteCallback()
                    {

                        @Override
                        public void onDelete(boolean success)
                        {
                            // The callback runs after the delete task finishes, and the records
                            // change only when the file was actually removed.
                            if(success)
                            {
                                cache.setDownloaded(from, false);
                                cache.setStatus(from, CacheItem.Status.READY);
                                broadcastDeleted(from, path);
                            }
                            else
                            {
                                broadcastErrorMessage(from,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    delete.execute(new String[]{path});
                }
                else
                {
                    // The file is already gone; just update the records.
                    cache.setDownloaded(from, false);
                    // No DELETED broadcast is sent on this path.
                    cache.setStatus(from, CacheItem.Status.READY);
                }
            }
        }
        return retVal;
    }

    @Override
    public final void cancelDownload(String from)
    {
        if(null==cache)
        {
            // We can't do anything with a null cache
        }
        else if(null==from||from.length() <= 0)
        {
            // We can't do anything with no from-URI to cancel
        }
        else
        {
            CacheItem.Status status = cache.getStatus(from);
            // Only queued or running downloads can be cancelled
            if(status==CacheItem.Status.QUEUED||status==CacheItem.Status.DOWNLOADING)
            {
                Intent cancelIntent = new Intent(
                        "com.garnerix.lil_tecca_song_offline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI", from);
                cancelIntent.putExtra("com.garnerix.lil_tecca_song_offline.extra.TIMESTAMP",
                        System.currentTimeMillis());
                cancelIntent.putExtra("com.garnerix.lil_tecca_song_offline.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                // This only asks FileDownloader to cancel. The status becomes CANCELLED when its
                // CANCELLED broadcast arrives.
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean isItemLoaded(String from)
    {
        boolean retVal = false;
        if(null != cache)
        {
            retVal = cache.contains(from);
        }
        return retVal;
    }

    @Override
    public final void setCurrentFile(String file)
    {
        // file must not be null; an empty name is ignored.
        if(file.length() > 0)
        {
            if(null != cache)
            {
                if(file.equals(currentFilename))
                {
                    // The requested filename is the one we are already using.
                    return;
                }
                // With no current file yet, the current cache's items are carried over by
                // switching with merging on.
                if(null == currentFilename || currentFilename.length() <= 0)
                {
                    // No current file yet: keep the contents of the current cache.
                    switchToCache(file, true);
                    return;
                }
                // Register and save the current cache before switching away from it.
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            // Also reached when cache is null, in which case the switch happens without any save.
            switchToCache(file, false);
        }
    }

    @Override
    public final CacheItem getCacheItem(String item)
    {
        if(null!=cache)
        {
            return cache.getItem(item);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String item)
    {
        if(null!=cache)
        {
            return cache.hasItem(item);
        }
        return false;
    }

    @Override
    public final String getLocalPath(String item)
    {
        if(null!=cache)
        {
            return cache.getPath(item);
        }
        return "";
    }

    @Override
    public final String getFileName(String item)
    {
        if(null!=cache)
        {
            return cache.getFileName(item);
        }
        return "";
    }

    /**
     * @see AudioCacheApi#mergeAndDelete(String)
     */
    @Override
    public final void mergeAndDelete(String filename)
    {
        // filename must not be null.
        if (filename.length() > 0)
        {
            // Skip files already recorded as not found
            boolean known = false;
            if (filename.length() > 0)
            {
                SharedPreferences prefs
                        = getSharedPreferences(AudioCacheService.PREFS_NAME, 0);
                if(null!=prefs)
                {
                    known
                            = prefs.getBoolean(AudioCacheService.NOT_FOUND_PREFIX + filename, false);
                }
            }
            // Skipped when the file is recorded as not found, or when it is the current file.
            if (!known && !filename.equals(currentFilename))
            {
                // Load the file; the loader receiver merges it and deletes the file.
                Intent provider = new Intent(this, AudioCacheLoader.class);
                provider.putExtra("com.garnerix.lil_tecca_song_offline.extra.FILENAME", filename);
                provider.putExtra(
                        "com.garnerix.lil_tecca_song_offline.extra.MERGE_AND_DELETE", true);
                // The result arrives at AudioCacheLoaderReceiver with MERGE_AND_DELETE set, and
                // the merge happens there.
                startService(provider);
            }
        }
    }

    /**
     * Save the current cache to the specified filename.
     *
     * @param filename the name of the file to save as
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
}
