/*
 * Started, never bound. Each PLAY request tears down the current MediaPlayer and builds a new one
 * that starts itself when prepared and stops the service when the song ends. The service goes to
 * the foreground as soon as preparation is under way and stays there until completion, a data
 * source error or destruction. The playlist field is static and written from other components, so
 * the notification just reads whatever was handed over last.
 */
package com.garnerix.lil_tecca_song_offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one song at a time from its offline file or url. Action PLAY with the SOURCE and TITLE
 * extras replaces the song playing; the ongoing notification names the song and the playlist the
 * playlist managers last handed over.
 */
public class AudioService extends Service {

    private static final int NOTIFICATION_ID = 1;

    /** The playlist the player shows, kept for the notification. */
    private static volatile Playlist playlist;

    /**
     * Null until the first PLAY and again after onDestroy.
     */
    private MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /** Called with the expanded playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android 8 on; creating one again with the same id just updates
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.garnerix.lil_tecca_song_offline.AudioService.action.PLAY".equals(intent.getAction())) {
            play(intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.SOURCE"),
                    intent.getStringExtra("com.garnerix.lil_tecca_song_offline.extra.TITLE"));
        }
        // If the process is killed, the service is not recreated to resume playback.
        return START_NOT_STICKY;
    }

    private void play(String source, String title) {
        if (mediaPlayer != null) {
            // Released first so that only one player holds the audio at a time.
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        // prepareAsync returns at once; start runs on the prepared callback.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnCompletionListener(player -> stopSelf());
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // On a bad source the service stops before it ever goes to the foreground.
            stopSelf();
            return;
        }
        // Read once into a local, so the null check and the title use the same playlist even if
        // another thread replaces it.
        Playlist current = playlist;
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(getString(R.string.status_playing, title))
                .setContentText(current == null ? null : current.title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
