/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL jobs against two playlist managers named by the test
 * parameter. Each name gives the action and broadcast prefix and, by reflection, the manager
 * class, whose static members (current playlist, load intent factory, stored status) are also
 * reached by reflection since the two classes share no type here. A job is run by startService
 * followed by the host running started services; a local receiver collects the five broadcasts,
 * and run() clears them first, so received() only sees the current job's replies. Files go to the
 * app's private file directory.
 */
package com.garnerix.lil_tecca_song_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs each job of both playlist managers as Android runs a started IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share one prefix for both managers, while actions and broadcasts carry the
     * manager's name through prefix.
     */
    private static final String EXTRA = "com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The name pattern puts the manager's name in each test's display name.
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1604199980_67e8c40571"}, {"Audioplayer_1578810266_366891d622_9541801be3"}});
    }

    private final String name;
    private final String prefix;
    private Class<?> manager;
    private Application app;
    private final AndroidHost host = new AndroidHost();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String name) {
        this.name = name;
        // For the first name the LOAD action becomes
        // "com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.action.LOAD".
        prefix = "com.garnerix.lil_tecca_song_offline." + name + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        // The name plus "_PlaylistManager" in this test's package gives the class, so a renamed
        // manager fails here in setup.
        manager = Class.forName(getClass().getPackage().getName() + "." + name + "_PlaylistManager");
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // An intent matches a filter only if all its categories are in it, so broadcasts carrying
        // the default category are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandSavesThePlaylistAndLoadRestoresIt() throws Exception {
        Playlist playlist = new Playlist("songs", "Songs");
        playlist.location = "http://localhost:8765/";
        playlist.creator = "Artist";
        playlist.annotation = "All songs";
        // Every header field is set so that the load below can show each one survives the save.
        playlist.info = "songs";
        setCurrentPlaylist(playlist);
        // SAVE_AFTER_EXPANDING makes one EXPAND job both expand and write playlist.json, so both
        // broadcasts are expected from this single run.
        run(expand("playlist.json"));
        assertEquals("songs", received("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        received("PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath("playlist.json").exists());

        // Clearing the current playlist means the loaded one can only come from the file.
        setCurrentPlaylist(null);
        // createLoadIntent is a static factory, hence the null target; the test checks the intent
        // it builds works like load().
        run((Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                .invoke(null, app, "playlist.json"));
        assertEquals("songs", received("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertEquals(Arrays.asList("Songs", "http://localhost:8765/", "Artist", "All songs", "songs"),
                Arrays.asList(loaded.title, loaded.location, loaded.creator, loaded.annotation, loaded.info));
        // Tracks are expected to come from four parallel resource arrays, track i taking element i
        // of each for its location, title, annotation and info.
        String[] files = app.getResources().getStringArray(R.array.song_files);
        String[] titles = app.getResources().getStringArray(R.array.song_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.song_descriptions);
        String[] types = app.getResources().getStringArray(R.array.song_track_types);
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            Playlist.Track track = loaded.tracks.get(i);
            assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], types[i]),
                    Arrays.asList(track.location, track.title, track.annotation, track.info));
        }
    }

    @Test
    public void loadTellsWhyNoPlaylistWasLoaded() throws Exception {
        // With no such file the load ends with status NOT_FOUND.
        run(load("missing.json"));
        assertEquals("NOT_FOUND", received("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A file that is not a playlist ends with ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        run(load("bad.json"));
        assertEquals("ERROR_LOADING", received("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        setCurrentPlaylist(new Playlist("old", "Old"));
        // A freshly saved file must load, so the STALE result below is down to age alone.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        received("PLAYLIST_SAVED");
        run(load("old.json"));
        received("PLAYLIST_LOADED");
        // Without a max age extra a load takes files up to a day old.
        File old = app.getFileStreamPath("old.json");
        // 25 × 60 × 60 × 1000 ms is 25 hours, one hour past the default day, which gives STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        run(load("old.json"));
        assertEquals("STALE", received("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutPlaylistFails() throws Exception {
        setCurrentPlaylist(null);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        // With no current playlist SAVE broadcasts ERROR with ERROR_SAVING and must not leave an
        // empty file.
        assertEquals("ERROR_SAVING", received("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void expandAfterCancelEndsCancelled() throws Exception {
        setCurrentPlaylist(new Playlist("songs", "Songs"));
        // A CANCEL before the EXPAND makes the next expand end cancelled.
        run(intent("CANCEL"));
        run(expand("cancelled.json"));
        // Exactly one broadcast means neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED was sent.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", received("ERROR").getStringExtra(EXTRA + "STATUS"));
        // readStatus is expected to keep the cancelled state after the job ends.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
                manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app));
        assertFalse(app.getFileStreamPath("cancelled.json").exists());
    }

    private Intent intent(String action) {
        // An explicit intent to the manager class, so the action only picks the job.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.song_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent) {
        // Clearing first keeps an earlier job's broadcast from satisfying received().
        broadcasts.clear();
        app.startService(intent);
        host.runStartedServices();
    }

    /**
     * Returns the first broadcast with the given action; the error lists everything received so a
     * wrong status or action is visible.
     */
    private Intent received(String broadcast) {
        for (Intent intent : broadcasts) {
            if ((prefix + "broadcast." + broadcast).equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no " + broadcast + " in " + broadcasts);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // The setter is static, so the target is null; passing null clears the current playlist.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }
}
