/*
 * Runs HTTP downloads as an IntentService. Requests are handled one by one on its worker thread,
 * while CANCEL intents are recorded at once on the main thread in a url-to-time map that the
 * worker checks before starting and between reads. A request passes a cancel check, a
 * keep-existing check, connection, status and type checks, then streams to a part file that is
 * renamed into place. Every outcome is a local broadcast that carries the request's own extras,
 * plus progress or error extras.
 */
package com.garnerix.lil_tecca_song_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports by local broadcast.
 * Each broadcast carries the request's extras, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the
 * AUTOPLAY extras come back to the caller.
 */
public class FileDownloader extends IntentService
{
    /** For each url, the time of its latest CANCEL: requests made up to then are dropped. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here on the main thread rather than in turn, so that it also reaches the
     * download running now and those queued behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String from = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI");
        if ("com.garnerix.lil_tecca_song_offline.FileDownloader.action.CANCEL".equals(intent.getAction())
                && null != from)
        {
            // A CANCEL without TIMESTAMP is stamped now, so it drops every request for that url
            // stamped up to this moment; the map is concurrent because this main-thread write is
            // read on the worker.
            cancelTimes.put(from, intent.getLongExtra(
                    "com.garnerix.lil_tecca_song_offline.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // Every intent is passed on, CANCEL included, so IntentService still queues it and stops
        // itself by start id as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long requested)
    {
        Long cancelTime = cancelTimes.get(from);
        // Requests stamped at or before the cancel are dropped: with a cancel at 1500, requests at
        // 1000 or 1500 are cancelled and one at 2000 goes ahead; a url never cancelled is never
        // dropped.
        return null != cancelTime && requested <= cancelTime;
    }

    /** A broadcast of action with the extras of request. */
    private static Intent result(String action, Intent request)
    {
        // CATEGORY_DEFAULT goes on every result, so a receiver's filter must list it to match.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ("com.garnerix.lil_tecca_song_offline.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // Already taken in onStartCommand()
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String from = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.FROM_URI");
        // A request without TIMESTAMP gets 0, which is at or before any cancel time, so any CANCEL
        // for its url drops it.
        long requested = intent.getLongExtra("com.garnerix.lil_tecca_song_offline.extra.TIMESTAMP", 0);
        File to = new File(intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.TO_PATH"));
        if (isCancelled(from, requested))
        {
            broadcastManager.sendBroadcast(result(
                    "com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        // An existing file is reported DOWNLOADED with no network access unless OVERWRITE is true.
        if (to.exists() && !intent.getBooleanExtra("com.garnerix.lil_tecca_song_offline.extra.OVERWRITE", false))
        {
            // Keep the file already there
            broadcastManager.sendBroadcast(result(
                    "com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.DOWNLOADED", intent));
            return;
        }
        broadcastManager.sendBroadcast(result(
                "com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.DOWNLOADING", intent));
        // The song goes to a part file first, so that no partial file is left at TO_PATH
        File part = new File(to.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.ACCEPT_HEADER");
            if (null != accept)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Any final status but 200 becomes an ERROR broadcast through the catch below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(from + ": " + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> badTypes = intent.getStringArrayListExtra(
                    "com.garnerix.lil_tecca_song_offline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' parameters is compared, lowercased: Audio/X-WAV;
            // charset=x is checked as audio/x-wav, so the list's entries must be lowercase to
            // match.
            if (null != type && null != badTypes
                    && badTypes.contains(type.split(";")[0].trim().toLowerCase()))
            {
                throw new IOException(from + ": unacceptable type " + type);
            }
            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long totalBytes = connection.getContentLength();
            long bytesSoFar = 0;
            // Starting at 0 makes the first chunk always send a progress report.
            long lastProgress = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before each read, so a cancel stops the stream within one
                // buffer; when it is true no read is made, and at end of stream cancelled stays
                // false.
                while (!(cancelled = isCancelled(from, requested)) && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    // At most two progress reports a second
                    if (System.currentTimeMillis() - lastProgress >= 500)
                    {
                        lastProgress = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(result(
                                "com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.PROGRESS", intent)
                                .putExtra("com.garnerix.lil_tecca_song_offline.extra.PROGRESS_BYTES", bytesSoFar)
                                .putExtra("com.garnerix.lil_tecca_song_offline.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // Both streams are closed by now, so the part file can be removed.
            if (cancelled)
            {
                part.delete();
                broadcastManager.sendBroadcast(result(
                        "com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }
            // A failed rename becomes an ERROR through the catch, which also removes the part
            // file.
            if (!part.renameTo(to))
            {
                throw new IOException("Unable to write " + to);
            }
            broadcastManager.sendBroadcast(result(
                    "com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.DOWNLOADED", intent));
        }
        catch (IOException e)
        {
            // Every failure, from connecting to renaming, removes the part file and sends ERROR
            // with the exception's message.
            part.delete();
            broadcastManager.sendBroadcast(result(
                    "com.garnerix.lil_tecca_song_offline.FileDownloader.broadcast.ERROR", intent)
                    .putExtra("com.garnerix.lil_tecca_song_offline.extra.ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            if (null != connection)
            {
                // disconnect runs on every path, the cancelled return included.
                connection.disconnect();
            }
        }
    }
}
