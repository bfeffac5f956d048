/*
 * Drives the player activity and its cache and audio services under Robolectric, checking the song
 * grid, playback from a local HTTP server and then from the offline copy, the no-connection path,
 * and the long-press info dialog. start() resets the static cache catalogue, binds the cache
 * service, sets up the activity and runs the services it started. songs() idles the main looper
 * before each lookup, so items posted by the adapter exist. played() reads which source
 * AudioService was last started with, and infoShown() reads the latest alert's message.
 */
package com.garnerix.lil_tecca_song_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Grid entries 0 and 1 are expected to carry these URLs; the download test serves them from a
     * server it opens on this port.
     */
    private static final String SONG1 = "http://localhost:8765/song1.wav";
    private static final String SONG2 = "http://localhost:8765/song2.wav";

    private final AndroidHost host = new AndroidHost();
    private ActivityController<Audioplayer_1604199980_67e8c40571> controller;

    /**
     * The order matters: the catalogue is reset before the cache service binds, and the activity's
     * own service starts are recorded but only run by the last step.
     */
    private void start() {
        // A fresh process: no cache map kept by an earlier test in the static catalogue.
        AudioCacheService.registerCache("audio_cache", null);
        host.bind(AudioCacheService.class);
        controller = Robolectric.buildActivity(Audioplayer_1604199980_67e8c40571.class).setup();
        host.runStartedServices();
    }

    private RecyclerView songs() {
        // A second of main-looper time lets posted layout and adapter work finish before view
        // holders are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get().findViewById(R.id.songs);
    }

    private View song(int position) {
        // findViewHolderForAdapterPosition returns null for a position not laid out, so this fails
        // with a NullPointerException rather than an assertion.
        return songs().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The SOURCE of the last start of AudioService. */
    private static String played() {
        String source = null;
        // Every started intent is scanned and the last AudioService one wins; null means
        // AudioService was never started.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                source = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.SOURCE");
            }
        }
        return source;
    }

    private static String infoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The cast fails if the latest dialog is not an AlertDialog, for example a progress dialog
        // that was never replaced.
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void firstStartListsTheSongsInAGridAndTheNextLoadsThemWithMoreColumnsOnALargeScreen() {
        start();
        assertEquals(4, songs().getAdapter().getItemCount());
        assertEquals("Song 1", ((TextView) song(0)).getText().toString());
        // Four songs in two columns on the default screen.
        assertEquals(2, ((GridLayoutManager) songs().getLayoutManager()).getSpanCount());

        // An extra-large landscape configuration; after recreation the services are run again, so
        // the grid is refilled by the new activity.
        RuntimeEnvironment.setQualifiers("xlarge-land");
        controller.recreate();
        host.runStartedServices();
        assertEquals(4, songs().getAdapter().getItemCount());
        assertEquals("Song 4", ((TextView) song(3)).getText().toString());
        assertTrue(((GridLayoutManager) songs().getLayoutManager()).getSpanCount() > 2);
    }

    @Test
    public void tappedSongPlaysFromTheServerThenFromItsOfflineFile() throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get("stubs/songs/song1.wav"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // Every path gets the same WAV bytes, so song1.wav's download can be checked by length.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // Every source, URL or local file, gets media info, so both plays can prepare.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            start();
            song(0).performClick();
            assertEquals(SONG1, played());
            // Runs the services started by the first tap, after which the second tap is expected
            // to find an offline file.
            host.runStartedServices();

            song(0).performClick();
            String path = played();
            assertNotEquals(SONG1, path);
            // Equal length with the served bytes shows the whole response was written to the local
            // file.
            assertEquals(bytes.length, new File(path).length());
        } finally {
            // Stopping in finally frees port 8765 even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void offlineASongWithNoOfflineCopyGivesNoConnectionAndOnlyItsNameAndUrlAsInfo() {
        start();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        song(0).performClick();
        assertEquals(controller.get().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        // null from played() shows no AudioService start was recorded at all.
        assertEquals(null, played());

        song(0).performLongClick();
        // track_info's arguments are the name, title, artist, album, URL and a last field; with
        // nothing read, only the name and URL are filled.
        assertEquals(controller.get().getString(R.string.track_info, "Song 1", "", "", "", SONG1, ""), infoShown());
    }

    @Test
    public void longPressShowsTheSongsTagsAndASecondSongsInfoReplacesThem() {
        ShadowMediaMetadataRetriever.addMetadata(SONG1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(SONG1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(SONG1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        start();
        song(0).performLongClick();
        // A progress dialog shows first, while the tags are read; idling then lets the info dialog
        // replace it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AndroidHost.idle();
        assertEquals(controller.get().getString(R.string.track_info, "Song 1", "Tone", "Artist", "Tones", SONG1, ""),
                infoShown());

        song(1).performLongClick();
        AndroidHost.idle();
        // Song 2 has no registered tags, so empty fields here show song 1's tags are not carried
        // over.
        assertEquals(controller.get().getString(R.string.track_info, "Song 2", "", "", "", SONG2, ""), infoShown());
    }

    @Test
    public void failingReadToastsAndShowsNoInfo() {
        // Reading SONG1's tags throws, which should give the toast below.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG1), new IllegalArgumentException());
        start();
        song(0).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        AndroidHost.idle();
        assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Nor does the fallback show the info later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After a minute of looper time the progress dialog is still the latest, so no info dialog
        // appeared later.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }
}
