/*
 * Checks that a PLAY start of AudioService makes a media player play, puts up a foreground
 * notification naming the song and the loaded playlist, and that a second PLAY ends the first
 * player before playing the next. Players are gathered in creation order through a Robolectric
 * create listener, so index 0 is the first song's player and index 1 the second's.
 */
package com.garnerix.lil_tecca_song_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final AndroidHost host = new AndroidHost();

    @Test
    public void playsTheStartedSongUnderThePlaylistsNotification() {
        List<MediaPlayer> players = new ArrayList<>();
        // Runs once per MediaPlayer the service creates, in creation order, which is what lets the
        // test reach players it never sees.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The playlist's title is what the notification's text line is expected to show.
        AudioService.onPlaylistLoaded(new Playlist("songs", "Road trip"));

        play("http://localhost:8765/song1.wav", "Song 1");
        assertTrue(players.get(0).isPlaying());
        Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals("Playing Song 1", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Road trip", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // A new PLAY replaces the song playing.
        play("http://localhost:8765/song2.wav", "Song 2");
        // END is the shadow state after release, so the first player is freed rather than just
        // paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
    }

    private void play(String source, String title) {
        // ShadowMediaPlayer can only prepare a data source that has media info registered; 1000 ms
        // long with a 0 ms prepare delay, so it prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent("com.garnerix.lil_tecca_song_offline.AudioService.action.PLAY", null, app, AudioService.class)
                .putExtra("com.garnerix.lil_tecca_song_offline.extra.SOURCE", source)
                .putExtra("com.garnerix.lil_tecca_song_offline.extra.TITLE", title));
        // Under Robolectric startService only records the intent; running the started services is
        // what hands it to AudioService.
        host.runStartedServices();
    }
}
