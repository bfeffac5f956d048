/*
 * Answers whether a network is connected now, taking ConnectivityManager from the process's
 * current Application instead of a caller's Context.
 */
package com.garnerix.lil_tecca_song_offline;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context: the application's own is used.
 */
public class NetworkUtils
{
    /**
     * @return whether there is a connected network
     */
    public static boolean isOnline()
    {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return null != info && info.isConnected();
    }
}
