/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Requests arrive as intents whose action picks the
 * branch in onHandleIntent, while onStartCommand handles cancel requests on the main thread before
 * they are queued. The working playlist lives in a static field that the expand and save branches
 * read and that successful loads and expansions replace. Progress is kept both in an instance
 * field and under the preferences key "STATUS", so static queries can check it from any context
 * without a service instance.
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

public class Audioplayer_1578810266_366891d622_9541801be3_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.garnerix.lil_tecca_song_offline.Audioplayer_1578810266_366891d622_9541801be3.PlaylistManager";
    private static final String ACTION_LOAD = "com.garnerix.lil_tecca_song_offline.Audioplayer_1578810266_366891d622_9541801be3.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garnerix.lil_tecca_song_offline.Audioplayer_1578810266_366891d622_9541801be3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garnerix.lil_tecca_song_offline.Audioplayer_1578810266_366891d622_9541801be3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garnerix.lil_tecca_song_offline.Audioplayer_1578810266_366891d622_9541801be3.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.garnerix.lil_tecca_song_offline.Audioplayer_1578810266_366891d622_9541801be3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garnerix.lil_tecca_song_offline.Audioplayer_1578810266_366891d622_9541801be3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garnerix.lil_tecca_song_offline.Audioplayer_1578810266_366891d622_9541801be3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.garnerix.lil_tecca_song_offline.Audioplayer_1578810266_366891d622_9541801be3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.garnerix.lil_tecca_song_offline.Audioplayer_1578810266_366891d622_9541801be3.PlaylistManager.broadcast.ERROR";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives each service instance; inside this class it is replaced only by
     * setCurrentPlaylist, broadcastPlaylistLoaded and broadcastPlaylistExpanded.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy; volatile
     * makes each write visible across the two threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so once true it stays true for the rest of
     * this instance's life and turns later loads and expansions into cancelled results.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, for either reading or writing, so that onDestroy and cancel
     * requests can reach work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Audioplayer_1578810266_366891d622_9541801be3_PlaylistManager() {
        super("Audioplayer_1578810266_366891d622_9541801be3_PlaylistManager");
    }

    // A max age of 0 accepts a saved playlist of any age.
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class makes the intent start this service rather than being
        // resolved by action alone.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578810266_366891d622_9541801be3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context even
     * when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return  (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return  (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return  (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is taken from the field at send time, so callers set the failing status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the value is on disk before setStatus returns and a later
     * readStatus sees it.
     */
    private void putStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (prefs!=null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null){
                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key was never written; the key "STATUS" must match the one
     * setStatus uses, and valueOf throws IllegalArgumentException for any stored text that is not
     * a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (prefs!=null){
            if (prefs.contains("STATUS")){
                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Keeps the in-memory and persisted status in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        putStatus("STATUS",status);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so they can only run after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is the one writing the file and is left alone;
        // otherwise a running or pending loader is stopped by setting its state directly, and a
        // running or pending expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader !=null && (loader.isRunning() || loader.isPending()))){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander !=null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent joins the queue, so a cancel takes
            // effect at once instead of waiting behind the job in progress. The intent still goes
            // to super and reaches onHandleIntent, where no branch matches it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails before any loader is created; the error
                // broadcast then carries ERROR_LOADING and includes the filename only when it is
                // non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading returns and wins over a loaded
                    // playlist, which is then dropped without replacing currentPlaylist; the
                    // expander checked here may be left over from an earlier expansion.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The broadcast carries the status loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell the reasons apart.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so a replacement of the static field during the build cannot
                // change which playlist is being expanded.
                Playlist playlistCopy = currentPlaylist;
                if (playlistCopy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistCopyId = playlistCopy.id;
                // All four resource ids are expected in the intent; an absent one reads as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = true;
                // Saving needs the flag set and a non-empty filename. Example: flag true and
                // filename null leaves saveAfterExpanding true, and savePlaylist then ends in
                // ERROR_SAVING with an error broadcast.
                if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = false;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistCopy.id);
                    return;
                } else {
                    if (playlistCopy != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander starts from the current playlist's id and title,
                            // copies its other metadata, and adds tracks from four parallel string
                            // arrays before build produces the expanded playlist.
                            this.expander = new Playlist.PlaylistExpander(playlistCopy.id, playlistCopy.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.creator = playlistCopy.creator;
                                expander.location = playlistCopy.location;
                                expander.annotation = playlistCopy.annotation;
                                expander.info = playlistCopy.info;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancelled expander reports CANCELLED_EXPANDING even when build returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistCopyId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told with the expanded playlist, before
                        // broadcastPlaylistExpanded replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistCopyId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when the job runs, not when it was queued;
                // a null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static field is replaced before sending, so a receiver calling getCurrentPlaylist
        // sees the expanded playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with expansion, currentPlaylist is replaced before the broadcast goes out, so
        // receivers can read the loaded playlist at once.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Success requires a playlist, a non-empty filename and a writeFile call that completes without
     * an IOException. Every other path ends in ERROR_SAVING plus an error broadcast. The saving
     * loader replaces the loader field, and onDestroy then skips cancelling it because status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename){
        boolean success = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel request arriving now targets the writing
            // loader instead of the earlier one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeFile(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                // The error is only printed; success stays false, so the check below reports
                // ERROR_SAVING.
                e.printStackTrace();
            }
        }
        if (! success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null on a cancelled or failed loader, a stale file, a missing file or an
     * IOException. A failed loader gives ERROR_LOADING; a cancelled one leaves the status at
     * LOADING for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        // Replaces the loader field so that cancel requests and onDestroy reach this read.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before reading, so the time the read itself takes does not
                // count toward the playlist's age.
                long timestamp = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A saved playlist older than maxAgeMillis, or dated in the future, is stale.
                    long age = timestamp - loader.timestamp;
                    // Example with maxAgeMillis 86400000: a file saved 3600000 ms earlier gives
                    // age 3600000 and is FRESH; one saved 90000000 ms earlier is STALE; a negative
                    // age is STALE unless maxAgeMillis is 0 or less, which accepts any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the caller checks for cancellation and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The text matches the start of every action and broadcast name in this class, but not the
     * extra keys, which use a shorter prefix.
     */
    public static String getPrefix(){
        return "com.garnerix.lil_tecca_song_offline.Audioplayer_1578810266_366891d622_9541801be3.PlaylistManager.";
    }
}
