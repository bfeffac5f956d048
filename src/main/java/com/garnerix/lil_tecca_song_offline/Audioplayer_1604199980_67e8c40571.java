/*
 * The player screen binds AudioCacheService to reach the song cache, asks the playlist manager
 * service to load the saved playlist, and fills a grid of AudioItems from the tracks that service
 * reports by local broadcast. A tap runs TrackLookup and hands its result to AudioService. A long
 * press reads the song's tags on a background thread while progress dialog 3 shows, then shows
 * them in dialog 2. The callback objects and static helpers share the activity's fields, and an
 * identity check on infoRequest makes sure only the newest pending tag request can fill dialog 2.
 */
package com.garnerix.lil_tecca_song_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen, the app's start: lists the playlist's songs, plays a tapped song (from its
 * offline file when the cache has one) and shows a long-pressed song's track info.
 */
public class Audioplayer_1604199980_67e8c40571 extends Activity {

    // Set by the callbacks: the lookup's error, and the fields dialog 2 shows.
    String errorMessage;
    String itemName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String extra;
    String itemUrl;
    /**
     * Stays false until info fields are first filled, so dialog 2 is never built from unset
     * fields.
     */
    boolean infoReady;

    /**
     * Null until the service connects and again after a disconnect; showTrackInfo checks for that,
     * while play passes it on as it is.
     */
    AudioCacheApi cache;
    final List<AudioItem> items = new ArrayList<>();
    /**
     * A main-thread handler: the fallback timer and the background read's answer both run here.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    // The pending track info request and the fallback (TrackInfoFallback) posted for it.
    TrackInfoCallback infoRequest;
    Runnable infoFallback;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is a ServiceBinder of AudioCacheService; the annotation
            // covers the unchecked generic cast.
            cache = ((ServiceBinder<AudioCacheService>) service).getService();
            // Each new connection switches the service back to the audio_cache file.
            cache.setCurrentFile("audio_cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.name);
            // Listeners are set on every bind, so a recycled view plays the item it now shows.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1604199980_67e8c40571_PlaylistManager.getActionPrefix();
            // Only the not-loaded answer needs extra work; LOADED and EXPANDED both mean the
            // current playlist is ready to show.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First run: the songs in res become the playlist, saved for the next start.
                Audioplayer_1604199980_67e8c40571_PlaylistManager.setCurrentPlaylist(new Playlist("songs", getString(R.string.app_name)));
                // FILENAME matches the name onCreate loads, so once the playlist is saved, the
                // next start gets LOADED instead.
                startService(new Intent(prefix + "action.EXPAND", null, context, Audioplayer_1604199980_67e8c40571_PlaylistManager.class)
                        .putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILES_RES_ID", R.array.song_files)
                        .putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.TITLES_RES_ID", R.array.song_titles)
                        .putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.song_descriptions)
                        .putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.song_track_types)
                        .putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.FILENAME", "playlist")
                        .putExtra("com.garnerix.lil_tecca_song_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
            } else {
                // Rebuilds the whole list each time, mapping each track's title and location to a
                // grid item.
                items.clear();
                for (Playlist.Track track : Audioplayer_1604199980_67e8c40571_PlaylistManager.getCurrentPlaylist().tracks) {
                    items.add(new AudioItem(track.title, track.location));
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView songs = findViewById(R.id.songs);
        // Four columns on large screens, two otherwise.
        songs.setLayoutManager(new ColumnGridLayoutManager(this, DisplayUtils.isLargeScreen(this) ? 4 : 2));
        songs.setAdapter(adapter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        String prefix = Audioplayer_1604199980_67e8c40571_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts, so the answer cannot arrive
        // with no one listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1604199980_67e8c40571_PlaylistManager.createLoadIntent(this, "playlist"));
    }

    @Override
    protected void onDestroy() {
        // Stops a pending fallback and turns any later tag answer into a no-op, so neither touches
        // the finished activity.
        cancelInfoFallback(this);
        forgetInfoRequest(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    void play(AudioItem item) {
        // Cleared first so the toast shows only an error reported during this lookup call.
        errorMessage = null;
        TrackLookup.lookup(this, cache, item, new PlayLookupCallback(this, item));
        // Only an error delivered before lookup returns is seen here; a later one just sets the
        // field.
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Reads the song's tags off the main thread from its offline file or url, with dialog 3 up meanwhile. */
    boolean showTrackInfo(AudioItem item) {
        // Keeps only one fallback pending at a time.
        cancelInfoFallback(this);
        infoFallback = new TrackInfoFallback(this, item);
        // The cached file comes first, then the url when online; null means neither is usable.
        String source = cache != null && cache.hasItem(item.url) ? cache.getLocalPath(item.url)
                : NetworkUtils.isOnline() ? item.url : null;
        if (source == null) {
            // Shows dialog 2 with blank tags at once and, by forgetting the request, drops any
            // older read still running.
            infoFallback.run();
            return true;
        }
        TrackInfoCallback request = new ShowTrackInfoCallback(this, item);
        infoRequest = request;
        showDialog(3);
        // After 15000 ms with no answer, the fallback shows dialog 2 with blank tags and forgets
        // the request.
        handler.postDelayed(infoFallback, 15000);
        // The serial executor runs these reads one after another, in request order.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            TrackInfo info = readTrackInfo(source);
            // The answer is dropped when a newer request or the fallback came first.
            handler.post(() -> {
                // The identity check fails once a newer request has replaced infoRequest or the
                // fallback has cleared it.
                if (infoRequest != request) {
                    return;
                }
                if (info != null) {
                    request.onTrackInfo(info);
                } else {
                    // A read failure clears the timer and the request, then only hides the
                    // progress dialog and shows a toast.
                    cancelInfoFallback(this);
                    forgetInfoRequest(this);
                    new TrackInfoFailure(this).run();
                }
            });
        });
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /** The song's tags (blank when missing), or null when the source cannot be read. */
    static TrackInfo readTrackInfo(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(source)) {
                // A network url goes through the overload that takes headers, here an empty map.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM));
        } catch (RuntimeException e) {
            // setDataSource throws an IllegalArgumentException or another RuntimeException for a
            // source it cannot open, which becomes null here.
            return null;
        } finally {
            try {
                // Runs on both paths, so the retriever's native resources are always freed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become blank, so the info text shows nothing instead of null.
        return value == null ? "" : value;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        // After a restart the fields are gone, so dialog 2 is not rebuilt.
        if (id == 2 && infoReady) {
            // The format arguments are name, title, artist, album, url and extra, in that order.
            return new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.track_info, itemName, infoTitle, infoArtist, infoAlbum, itemUrl, extra))
                    .create();
        }
        // Any other id, or 2 before info is ready, gets the default, which is null.
        return super.onCreateDialog(id);
    }

    /** Plays the looked-up song: AudioService is started on its offline file or url. */
    static void playResult(Audioplayer_1604199980_67e8c40571 activity, AudioItem item, TrackLookupResult result) {
        // AudioService releases any song already playing and starts this one from result.source.
        activity.startService(new Intent("com.garnerix.lil_tecca_song_offline.AudioService.action.PLAY", null, activity, AudioService.class)
                .putExtra("com.garnerix.lil_tecca_song_offline.extra.SOURCE", result.source)
                .putExtra("com.garnerix.lil_tecca_song_offline.extra.TITLE", item.name));
    }

    /** Drops dialog 2, so that showDialog(2) builds it again from the fields. */
    static void removeInfoDialog(Audioplayer_1604199980_67e8c40571 activity) {
        // A managed dialog is cached after its first showDialog, so without this removal dialog 2
        // would keep its old text.
        activity.removeDialog(2);
    }

    /** Cancels the pending track info fallback. */
    static void cancelInfoFallback(Audioplayer_1604199980_67e8c40571 activity) {
        activity.handler.removeCallbacks(activity.infoFallback);
    }

    /** Forgets the pending track info request, so that an answer coming late is dropped. */
    static void forgetInfoRequest(Audioplayer_1604199980_67e8c40571 activity) {
        activity.infoRequest = null;
    }

    /**
     * Passes the lookup result for item to the outer activity.
     */
    static final class PlayLookupCallback implements TrackLookup.ResultCallback
    {
        final AudioItem item;
        final Audioplayer_1604199980_67e8c40571 activity;

        PlayLookupCallback(final Audioplayer_1604199980_67e8c40571 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackLookupResult trackLookupResult) {
            // Called by TrackLookup with its result; starts playback for the item captured at the
            // tap.
            playResult(this.activity, this.item, trackLookupResult);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Only codes -3 and -1 carry a message worth keeping.
            if (code == -3 || code == -1) {
                // Any other code leaves errorMessage unchanged and triggers nothing else.
                this.activity.errorMessage = message;
            }
        }
    }

    /**
     * Fills the info fields from the tags that were read and shows dialog 2.
     */
    static final class ShowTrackInfoCallback implements TrackInfoCallback
    {
        final AudioItem item;
        final Audioplayer_1604199980_67e8c40571 activity;

        ShowTrackInfoCallback(final Audioplayer_1604199980_67e8c40571 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            // Cancelling the timer keeps the fallback from replacing this answer with blank tags.
            cancelInfoFallback(this.activity);
            this.activity.itemName = this.item.name;
            if (trackInfo != null) {
                this.activity.infoTitle = trackInfo.title;
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
            }
            else {
                this.activity.infoTitle = "";
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
            }
            // Both info paths leave extra blank.
            this.activity.extra = "";
            this.activity.itemUrl = this.item.url;
            removeInfoDialog(this.activity);
            this.activity.infoReady = true;
            // Forgotten before showing, so a second answer for the same request would be dropped.
            forgetInfoRequest(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * The timeout and no-source path: shows dialog 2 with the song's name and url but blank tags.
     */
    static final class TrackInfoFallback implements Runnable
    {
        final AudioItem item;
        final Audioplayer_1604199980_67e8c40571 activity;

        TrackInfoFallback(final Audioplayer_1604199980_67e8c40571 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            cancelInfoFallback(this.activity);
            // Forgets the request first, so a read that finishes later does nothing.
            forgetInfoRequest(this.activity);
            this.activity.itemName = this.item.name;
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.extra = "";
            this.activity.itemUrl = this.item.url;
            removeInfoDialog(this.activity);
            this.activity.infoReady = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * The failure path for a background read that returned null.
     */
    static final class TrackInfoFailure implements Runnable
    {
        final Audioplayer_1604199980_67e8c40571 activity;

        TrackInfoFailure(final Audioplayer_1604199980_67e8c40571 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog goes; dialog 2 and its fields stay as they were.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
