/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, chosen by the intent's action. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static helpers can report progress from any component that has a
 * Context. Results go out as local broadcasts. A successful load or expand replaces the static
 * currentPlaylist, which later EXPAND and SAVE intents read. CANCEL is intercepted in
 * onStartCommand on the main thread, so it can stop a loader or expander that is already running
 * on the worker thread.
 */
package com.garnerix.lil_tecca_song_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604199980_67e8c40571_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is replaced only after a successful load
     * or expand, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * These three fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;




    /**
     * MAX_AGE is set to 0, so loadPlaylist skips its staleness test (it needs maxAgeInMillis > 0)
     * and accepts a file of any age; the 24-hour default in onHandleIntent applies only to intents
     * that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.action.LOAD", null, context,
                Audioplayer_1604199980_67e8c40571_PlaylistManager.class);

        intent.putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    public Audioplayer_1604199980_67e8c40571_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1604199980_67e8c40571_PlaylistManager");
    }

    /**
     *
     * @param filename A string containing the name of the file that the
     *                 playlist will be loaded from.
     * @param maxAgeInMillis The maximum age of a playlist built from a file
     *                       before it is considered stale.
     *                       If the age of a playlist built from a file is greater
     *                       than this value, the playlist is not automatically
     *                       opened.
     * @return A playlist built from the contents in a file, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {

        PlaylistStatus errorStatus;
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {

            // The time is taken before the read, so the age is measured from when loading started.
            long currentTimeInMillis = System.currentTimeMillis();
            playlistLoader.readFile(this, filename);
            // If the read was cancelled without throwing, no status is set here and null is
            // returned, so the status stays LOADING; a failure without throwing gives ERROR_LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                // Example: with a timestamp 90,000 ms before now and maxAgeInMillis 60,000, the
                // age 90,000 exceeds the limit and the result is STALE; a negative age, from a
                // timestamp in the future, is also STALE.
                long playlistAge = currentTimeInMillis - playlistLoader.timestamp;

                if (maxAgeInMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a FRESH playlist is passed on here; onHandleIntent later stores it as
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;

        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String status = sharedPreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix, followed by
     * "action." or "broadcast.".
     */
    public static String getActionPrefix() {

        return "com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.";
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1604199980_67e8c40571_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING plus an error broadcast;
     * a null filename is left out of that broadcast. Otherwise the status goes SAVING, then SAVED
     * or ERROR_SAVING. The loader built here replaces the playlistLoader field, and onDestroy
     * leaves its state unchanged while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try {
            playlistLoader.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the static readStatus helpers see the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * LocalBroadcastManager only reaches receivers in this process that registered with it;
     * broadcastManager is set in onCreate.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.broadcast.PLAYLIST_SAVED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

        messageIntent.putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * All callers pass "STATUS", the same key readStatus looks up.
     */
    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPreferences = getSharedPreferences("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {

                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field; the filename and playlist id extras are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistItemId) {

        //Note: status must be set to error before this method is invoked

        Intent messageIntent = new Intent();
        messageIntent.setAction("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

        messageIntent.putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            messageIntent.putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistItemId != null) {
            messageIntent.putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.PLAYLIST_ID", playlistItemId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component and
     * see the most recent commit.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = Audioplayer_1604199980_67e8c40571_PlaylistManager.readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = Audioplayer_1604199980_67e8c40571_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = Audioplayer_1604199980_67e8c40571_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the broadcast helpers have a
        // manager by the time they are called.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //Ensure that when the parent service is destroyed, the parse tasks are also cancelled
    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left untouched; the expander is cancelled
        // regardless of status.
        if (status != PlaylistStatus.SAVING) {

            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {

                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through cancel().
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {

                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The intent can be null when the system restarts the service; this method then does
        // nothing.
        if (intent != null) {

            final String action = intent.getAction();
            if ("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.action.LOAD".equals(action)) {
                // Setting LOADING first makes isLoadingOrExpanding report true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILENAME");
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms is used only when the extra
                // is missing.
                long maxAgeInMillis = intent.getLongExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);

                    // Any cancellation ends as CANCELLED_LOADING. That covers the flag from
                    // CANCEL, a cancelled loader, or an expander left cancelled by an earlier
                    // EXPAND in the same instance. A non-null playlist is then discarded without
                    // being broadcast.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        //broadcast playlist loaded, with playlist id

                        if (loadedPlaylist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only on this success path; on failure
                            // the previous playlist stays current.
                            Audioplayer_1604199980_67e8c40571_PlaylistManager.currentPlaylist = loadedPlaylist;
                            messageIntent.putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILENAME", filename);
                            messageIntent.putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        } else {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            messageIntent.putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.STATUS", status.name());
                            messageIntent.putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(messageIntent);
                        }

                    } else {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if ("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the current playlist and fails with ERROR_EXPANDING when none
                // has been loaded or set.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                Playlist expandedPlaylist = null;
                boolean savePlaylist = false;

                //Get task context info
                int filesResId = intent.getIntExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILENAME");
                // The save flag is read when filename is null too, because "".equals(null) is
                // false; savePlaylist then ends as ERROR_SAVING.
                if (!"".equals(filename)) {
                    savePlaylist = intent.getBooleanExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // cancelled is never cleared, so after a CANCEL every later EXPAND or LOAD handled
                // by the same instance ends as cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {

                        Resources res = this.getResources();
                        if (res != null) {

                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {

                                String[] trackFiles = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The metadata is copied from the source playlist; the expander's
                                // constructor receives only the id and title.
                                playlistExpander.location = playlist.location;
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.info = playlist.info;

                                // The four arrays are passed in as given; they come from separate
                                // resource ids.
                                expandedPlaylist = playlistExpander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                        .build();

                            }
                        }
                    }
                }

                // A CANCEL that arrives during addTracks or build marks the expander cancelled;
                // the built playlist is then dropped and currentPlaylist is left unchanged.
                if (playlistExpander != null) {
                    if (playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }

                if (expandedPlaylist != null) {

                    // The order is: status EXPANDED, notify AudioService, replace currentPlaylist,
                    // broadcast PLAYLIST_EXPANDED, then optionally save, which moves the status on
                    // to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audioplayer_1604199980_67e8c40571_PlaylistManager.currentPlaylist = expandedPlaylist;
                        messageIntent.putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(messageIntent);

                        //check whether the playlist should be saved
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.action.SAVE".equals(action)) {
                // The status is set to SAVING here and again in savePlaylist. A null
                // currentPlaylist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
     * while earlier work is still running instead of waiting its turn. The CANCEL intent is still
     * passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            if ("com.garnerix.lil_tecca_song_offline.Audioplayer_1604199980_67e8c40571.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
