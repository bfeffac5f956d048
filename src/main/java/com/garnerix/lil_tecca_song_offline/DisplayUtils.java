/*
 * Static screen queries for layout choices, read from the given Context's resources.
 */
package com.garnerix.lil_tecca_song_offline;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {

    /** True on a large or extra large screen. */
    static boolean isLargeScreen(Context context) {
        // screenLayout packs several fields; the mask keeps only the size bits, and the size
        // constants rise with size, so XLARGE passes too.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
