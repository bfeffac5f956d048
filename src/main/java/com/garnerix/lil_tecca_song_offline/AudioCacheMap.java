/*
 * Keeps the cache's items in a LinkedHashMap in access order, so every lookup through get
 * refreshes an item and every put can evict the stalest item past maxSize, deleting its file and
 * telling deleteListener. Every public change goes through item(), which creates a blank READY
 * item on first use. Status changes reach listener only when the status really differs. write and
 * read save and restore the whole map in a fixed binary layout, oldest item first, so reading a
 * file back rebuilds the same recency order.
 */
package com.garnerix.lil_tecca_song_offline;

import android.app.ActivityThread;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@link CacheItem}s of one cache file, by key (the song's url). It holds at most maxSize
 * items: past that, the least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap
{
    /**
     * Told when an item is dropped past the maximum size, and whether its file was deleted.
     */
    public interface RemovalListener
    {
        /**
         * removed is true when the file was already gone or was deleted, and false when deletion
         * failed.
         */
        void onRemoval(String key, String path, boolean removed);
    }

    /** A map with nothing in it, which no service uses as its cache. */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /** Told of each status change. */
    public StatusListener listener;
    /** Told of each item dropped past the maximum size. */
    public RemovalListener deleteListener;

    /** In access order: each lookup makes the item the most recently used. */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, RemovalListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The true third argument selects access order; 16 and 0.75 are the usual initial capacity
        // and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Called after each put. For example, with maxSize 2: put a, put b, get a, put c
                // gives size 3, so b, now the least recently used, is dropped.
                if (size() <= maxSize)
                {
                    return false;
                }
                String path = eldest.getValue().path;
                File file = new File(path);
                // delete() is tried only when the file exists, and a missing file counts as
                // removed.
                boolean removed = !file.exists() || file.delete();
                if (null != AudioCacheMap.this.deleteListener)
                {
                    AudioCacheMap.this.deleteListener.onRemoval(eldest.getKey(), path, removed);
                }
                return true;
            }
        };
    }

    /** The item for key, made READY with no file when there is none. */
    private CacheItem item(String key)
    {
        // Not synchronized itself: it is called only from the synchronized methods, which already
        // hold the lock. The put may evict another item.
        CacheItem item = items.get(key);
        if (null == item)
        {
            item = new CacheItem(key, "", false, CacheItem.Status.READY, 0);
            items.put(key, item);
        }
        return item;
    }

    /** Whether there is an item for key. */
    public synchronized boolean contains(String key)
    {
        // containsKey does not count as an access, so unlike hasItem and getItem this check leaves
        // the recency order as it is.
        return items.containsKey(key);
    }

    /** Whether there is an item for key and it is downloaded. */
    public synchronized boolean hasItem(String key)
    {
        CacheItem item = items.get(key);
        return null != item && item.downloaded;
    }

    /** The item for key, or {@link CacheItem#empty()} when there is none. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // The miss is not stored, so an unknown key stays unknown.
        return null != item ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    /** Sets the status, telling {@link #listener} when it changes. */
    public synchronized void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = item(key);
        if (item.status != status)
        {
            item.status = status;
            if (null != listener)
            {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        item(key).downloaded = downloaded;
    }

    /** The item's local file, or "" when there is no item. */
    public String getPath(String key)
    {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path)
    {
        item(key).path = path;
    }

    /** The local file to download url to: in {@link #getDirectory()}, named from the url. */
    public String createPath(String url)
    {
        return new File(getDirectory(), getFileName(url)).getPath();
    }

    /** The folder the songs are downloaded to, in the app's files folder. */
    public String getDirectory()
    {
        // Nothing hands the map a Context, so it uses the application's, as NetworkUtils does
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio").getPath();
    }

    /** The local file name for url: its last segment, after its hash so that urls don't clash. */
    public String getFileName(String url)
    {
        // For a url ending in /song.mp3 whose hash is -1, this gives ffffffff_song.mp3. With no
        // slash, lastIndexOf gives -1 and the whole url is kept.
        return Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf('/') + 1);
    }

    public synchronized void updateItem(String key, int value)
    {
        item(key).value = value;
    }

    public synchronized void updateItem(String key, int value, CacheItem.Status status)
    {
        item(key).value = value;
        // setStatus is synchronized on the same lock, which this thread already holds, so the
        // nested call does not block.
        setStatus(key, status);
    }

    /** Adds the items of other, which replace those of this map under the same key. */
    public synchronized void merge(AudioCacheMap other)
    {
        // The same CacheItem objects end up in both maps, and each put may evict this map's oldest
        // item past maxSize.
        items.putAll(other.items);
    }

    /** Writes the items, least recently used first, to the app-private file filename. */
    synchronized void write(Context context, String filename) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            // Layout: the count, then for each item its key, path, downloaded flag, status name
            // and value; read must take them in this order.
            out.writeInt(items.size());
            for (CacheItem item : items.values())
            {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.value);
            }
        }
    }

    /**
     * Adds the items {@link #write(Context, String)} saved to the app-private file filename.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    synchronized void read(Context context, String filename) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename))))
        {
            // Items are put in file order, so the last one written, the most recent, ends up most
            // recent here too; existing keys are replaced.
            for (int count = in.readInt(); count > 0; count--)
            {
                String key = in.readUTF();
                items.put(key, new CacheItem(key, in.readUTF(), in.readBoolean(),
                        CacheItem.Status.valueOf(in.readUTF()), in.readInt()));
            }
        }
    }
}
