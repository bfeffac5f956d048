/*
 * Drives AudioCacheService through a real local HTTP server and AndroidHost, recording every cache
 * broadcast in order. Each test calls service methods or sends action intents, runs the started
 * services to idle, then checks the broadcasts, cache items and files on disk. The cases cover
 * download with autoplay, an already cached song, a rejected type, offline, cancel, delete, save
 * and load, switching and merging cache files, and eviction.
 */
package com.garnerix.lil_tecca_song_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for extra names and for the service's action and broadcast names.
     */
    private static final String X = "com.garnerix.lil_tecca_song_offline.extra.";
    private static final String CACHE = "com.garnerix.lil_tecca_song_offline.AudioCache.";
    /**
     * The body every path answers with, compared byte for byte after a download.
     */
    private static final byte[] SONG = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<Intent> seen = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // A song server: *.wav paths answer audio, any other a web page
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only .wav paths are served as audio/x-wav, so other urls exercise the rejection of
            // text/html.
            boolean song = exchange.getRequestURI().getPath().endsWith(".wav");
            exchange.getResponseHeaders().set("Content-Type", song ? "audio/x-wav" : "text/html");
            // The declared length equals SONG's, so the client sees a known content length.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        // The server bound port 0, so the system chose a free port; base uses the real one.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The loader's LOADED has a different prefix from the cache's own broadcasts, so it is
        // added by its full name.
        IntentFilter filter = new IntentFilter("com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.LOADED");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT, as FileDownloader's do, match only a filter that
        // lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Bound after the receiver is registered, so no broadcast is missed.
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The LocalBroadcastManager instance outlives the test: leave no receiver on it
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The host never destroys its services, so the test does it here.
        service.onDestroy();
    }

    /** The latest broadcast of action (AudioCache.broadcast.action unless it names its sender), or null. */
    private Intent last(String action) {
        // A short name gets the cache's broadcast prefix; the scan keeps the last match, so
        // repeats of an action return the newest.
        String full = action.contains(".") ? action : CACHE + "broadcast." + action;
        Intent found = null;
        for (Intent intent : seen) {
            if (full.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private void download(String url) {
        // The helper expects startDownload to accept the url.
        assertTrue(service.startDownload(url));
        host.runStartedServices();
    }

    private void command(String action, String extra, String value) {
        // Actions reach the service as started intents with one string extra, run through the host
        // as Android would run them.
        app.startService(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
                .putExtra(X + extra, value));
        host.runStartedServices();
    }

    @Test
    public void downloadsASong() throws IOException {
        String url = base + "song1.wav";
        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, new Intent("play"),
                        PendingIntent.FLAG_IMMUTABLE)));
        // One run covers the service's start, FileDownloader's work and the resulting broadcasts.
        host.runStartedServices();
        assertEquals(url, last("DOWNLOADING").getStringExtra(X + "FROM_URI"));
        assertEquals(url, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(service.hasItem(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getLocalPath(url)).toPath()));
        // The AUTOPLAY_INTENT is expected to be sent once the song is in, starting the play
        // activity.
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());

        // A second download of a cached url is expected to answer ALREADY_IN_CACHE and leave the
        // foreground.
        download(url);
        assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = base + "page";
        download(page);
        // The text/html page gives an ERROR item, an ERROR broadcast naming it in FILE, and no
        // file left behind.
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertEquals(page, last("ERROR").getStringExtra(X + "FILE"));
        assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getLocalPath(page)).exists());

        // With no active network, startDownload refuses and the service is expected to be out of
        // the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "song2.wav"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsAQueuedDownload() {
        String url = base + "song2.wav";
        // startDownload and cancelDownload record their starts in that order without running them.
        service.startDownload(url);
        service.cancelDownload(url);
        // FileDownloader takes a CANCEL before its worker reaches a request queued earlier; the
        // host runs each start to its end, so it hands the CANCEL over first.
        Intent queued = shadowOf(app).getNextStartedService();
        host.runStartedServices();
        // Restarting the held request after the CANCEL has been taken gives the order Android
        // would give, so the request is dropped.
        app.startService(queued);
        host.runStartedServices();
        // A dropped request is expected to end CANCELLED with no file.
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getLocalPath(url)).exists());
    }

    @Test
    public void deletesADownloadedSong() {
        String url = base + "song1.wav";
        download(url);
        File file = new File(service.getLocalPath(url));
        // DELETE is expected to remove both the file and the cache item and to announce DELETED.
        command("DELETE", "FROM_URI", url);
        assertFalse(file.exists() || service.hasItem(url));
        assertEquals(url, last("DELETED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void savesAndLoadsTheCacheMap() {
        String url = base + "song1.wav";
        download(url);
        // A second item that was never downloaded, with a value and ERROR status, so the round
        // trip covers every field.
        service.updateItem("other", 7, CacheItem.Status.ERROR);
        command("SAVE_CACHE", "FILENAME", "saved");
        assertEquals("saved", last("SAVED").getStringExtra(X + "FILENAME"));
        // Cleared so that the ONLY_IF_CHANGED save below is judged by its own broadcasts alone.
        seen.clear();
        // Nothing changed since
        app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "FILENAME", "saved").putExtra(X + "ONLY_IF_CHANGED", true));
        host.runStartedServices();
        assertNull(last("SAVED"));

        command("LOAD_CACHE", "FILENAME", "saved");
        assertEquals("saved", last("com.garnerix.lil_tecca_song_offline.AudioCacheLoader.broadcast.LOADED")
                .getStringExtra(X + "FILENAME"));
        // findCache gives the map read from the file; assertNotSame proves its items are new
        // objects, and their fields are compared as one joined string.
        AudioCacheMap loaded = AudioCacheService.findCache("saved");
        for (String key : new String[] {url, "other"}) {
            CacheItem item = service.getCacheItem(key);
            CacheItem read = loaded.getItem(key);
            assertNotSame(item, read);
            assertEquals(item.path + item.downloaded + item.status + item.value,
                    read.path + read.downloaded + read.status + read.value);
        }
    }

    @Test
    public void switchesCacheFilesWhileDownloading() {
        String url = base + "song2.wav";
        service.setCurrentFile("former");
        service.startDownload(url);
        // Switching before the download runs shows which file the finished item is recorded in.
        service.setCurrentFile("latest");
        // The download finishes for "former": AudioCacheUpdater records it there
        host.runStartedServices();
        assertEquals(url, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The current file is latest, which never got the item.
        assertFalse(service.hasItem(url));

        // As in a new process, where no map is registered yet: "former" is read from its file
        AudioCacheService.registerCache("former", null);
        service.setCurrentFile("former");
        // Setting the current file to former with no registered map starts a load, run here, after
        // which the map holds the item.
        host.runStartedServices();
        assertEquals("former", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.hasItem(url));
    }

    @Test
    public void mergesAnOldCacheFile() {
        String url = base + "song1.wav";
        service.setCurrentFile("old");
        download(url);
        service.setCurrentFile("new");
        host.runStartedServices();
        assertFalse(service.hasItem(url));
        // mergeAndDelete is expected to bring old's items into the current map and remove old's
        // file.
        service.mergeAndDelete("old");
        host.runStartedServices();
        assertTrue(service.hasItem(url));
        assertFalse(app.getFileStreamPath("old").exists());
    }

    @Test
    public void dropsTheLeastRecentlyUsedSongWithItsFile() {
        // A one-item map registered under small, so a second key forces an eviction.
        AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
        service.setCurrentFile("small");
        String url = base + "song1.wav";
        download(url);
        File file = new File(service.getLocalPath(url));
        service.updateItem("next", 0);
        // The eviction's effects are checked only after idle has run the queued tasks and loopers.
        AndroidHost.idle();
        assertFalse(file.exists());
        assertEquals(url, last("DELETED").getStringExtra(X + "FROM_URI"));

        download(base + "song2.wav");
        File undeletable = new File(service.getLocalPath(base + "song2.wav"));
        // Replacing the file with a directory that holds a file makes it undeletable, so the next
        // eviction is expected to report unable_to_delete_file.
        assertTrue(undeletable.delete() && new File(undeletable, "inside").mkdirs());
        service.updateItem("last", 0);
        AndroidHost.idle();
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }
}
