/*
 * Checks a cold start end to end: binds the cache service, launches the activity, runs what it
 * started, prints the title, column count and visible rows, and expects one row per song title.
 */
package com.garnerix.lil_tecca_song_offline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches the player screen as Android would, with AndroidHost doing
 * the host's part for the services it starts and binds, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void startShowsTheSongs() {
        AndroidHost host = new AndroidHost();
        // Bound before setup, so any bind the activity makes during setup finds the service.
        host.bind(AudioCacheService.class);
        Audioplayer_1604199980_67e8c40571 activity
                = Robolectric.buildActivity(Audioplayer_1604199980_67e8c40571.class).setup().get();
        // Runs the services the activity started during setup, and their broadcasts.
        host.runStartedServices();

        RecyclerView songs = activity.findViewById(R.id.songs);
        StringBuilder screen = new StringBuilder(activity.getTitle() + " ("
                + ((GridLayoutManager) songs.getLayoutManager()).getSpanCount() + " columns)\n");
        for (int i = 0; i < songs.getChildCount(); i++) {
            screen.append("  ").append(((TextView) songs.getChildAt(i)).getText()).append('\n');
        }
        System.out.print(screen);
        // Passes only when a row is laid out as a child for every title.
        assertEquals(activity.getResources().getStringArray(R.array.song_titles).length, songs.getChildCount());
    }
}
