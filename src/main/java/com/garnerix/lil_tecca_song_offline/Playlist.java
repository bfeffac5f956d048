/*
 * Holds a playlist and its tracks as plain mutable objects, with two builders that share the
 * LoaderState enum. PlaylistLoader round-trips one playlist through a JSON file in app-private
 * storage, writing every field and reading missing ones back as null. PlaylistExpander makes a
 * playlist from parallel arrays, one track per index. Both keep a volatile state that another
 * thread may set to CANCELLED; the work checks it and then gives no playlist.
 */
package com.garnerix.lil_tecca_song_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of songs with XSPF-like metadata. PlaylistLoader keeps it in an app-private JSON file;
 * PlaylistExpander builds a copy of a playlist with tracks taken from resource arrays.
 */
public class Playlist {

    /**
     * id and title are fixed at construction; the other metadata and the track list are filled in
     * afterwards.
     */
    public final String id;
    public final String title;
    public String location;
    public String creator;
    public String annotation;
    public String info;
    public final List<Track> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class Track {
        /** The song file's url or path. */
        public final String location;
        public final String title;
        /** The song's description. */
        public final String annotation;
        /** The track type, such as a MIME type. */
        public final String info;

        public Track(String location, String title, String annotation, String info) {
            this.location = location;
            this.title = title;
            this.annotation = annotation;
            this.info = info;
        }
    }

    /**
     * Reads (new PlaylistLoader()) or writes (new PlaylistLoader(playlist)) one playlist file.
     * The state may be set to CANCELLED from another thread; a cancelled read keeps no playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * volatile, so a CANCELLED set on another thread is seen by the thread doing the read.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was last written, in System.currentTimeMillis() terms. */
        public long timestamp;
        /**
         * The playlist to write, or, after a finished read, the one read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * @throws java.io.FileNotFoundException when the file does not exist
         * @throws IOException when it cannot be read or holds no playlist
         */
        public void readFile(Context context, String filename) throws IOException {
            // A loader cancelled before it starts never opens the file and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            // openFileInput reads from the app's private files directory; a missing file throws
            // FileNotFoundException, caught below as an IOException, which leaves the state
            // FAILED.
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // optString with a null fallback turns any missing key into null; writeFile's put
                // leaves null fields out of the JSON, so they read back as null.
                Playlist read = new Playlist(json.optString("id", null), json.optString("title", null));
                read.location = json.optString("location", null);
                read.creator = json.optString("creator", null);
                read.annotation = json.optString("annotation", null);
                read.info = json.optString("info", null);
                // tracks is the one required key: without it getJSONArray throws and the read ends
                // FAILED with Not a playlist file.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new Track(track.optString("location", null), track.optString("title", null),
                            track.optString("annotation", null), track.optString("info", null)));
                }
                // Set even when a cancel came in during the read.
                timestamp = context.getFileStreamPath(filename).lastModified();
                // Only a read still RUNNING keeps its result: if another thread set CANCELLED
                // meanwhile, the parsed playlist is dropped and the state stays CANCELLED.
                if (isRunning()) {
                    playlist = read;
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                // Parse errors and read errors both leave FAILED and reach the caller as
                // IOException.
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        public void writeFile(Context context, String filename) throws IOException {
            // A write does not check for CANCELLED and overwrites any state with RUNNING.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing content; the whole JSON is built before the
            // single write.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("location", track.location).put("title", track.title)
                            .put("annotation", track.annotation).put("info", track.info));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("location", playlist.location).put("creator", playlist.creator)
                        .put("annotation", playlist.annotation).put("info", playlist.info)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // FINISHED is set only once the write has returned.
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist the last successful readFile read, or null. */
        public Playlist createPlaylist(Context context) {
            // writeFile also ends FINISHED, so on a writer this returns the playlist it was given;
            // FAILED, CANCELLED or a read not yet done give null.
            return state == LoaderState.FINISHED ? playlist : null;
        }
    }

    /**
     * Builds a new playlist with the id, title and metadata given and one track for each entry of
     * the arrays passed to addTracks.
     */
    public static class PlaylistExpander {

        private final String id;
        private final String title;
        public String location;
        public String creator;
        public String annotation;
        public String info;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Shares PlaylistLoader's states; volatile so that cancel() from another thread is seen
         * inside build's loop.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** The arrays are read by index, one track per file. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** @return the new playlist, or null when cancelled before it was done */
        public Playlist build() {
            // A cancel before build starts returns null at once and keeps CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.location = location;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            // isRunning is checked before each track, so a cancel stops the loop after the current
            // one; three files cancelled during the first give one track, then null.
            for (int i = 0; i < files.length && isRunning(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel at any point in the loop, even after the last track, drops the partial
            // playlist.
            if (!isRunning()) {
                return null;
            }
            // A finished expander is not locked: a later build runs again from RUNNING and makes a
            // new playlist.
            state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
