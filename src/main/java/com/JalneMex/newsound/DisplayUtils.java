/*
 * Answers two screen-size questions from a Context's resources for layout choices.
 */
package com.JalneMex.newsound;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /** True on a large or extra large screen. */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants are ordered, so >= LARGE counts xlarge screens as well.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in density-independent pixels. */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density, truncated: 1080 px at density 2.625 gives 411.4, returned as
        // 411.
        return (int) (metrics.widthPixels / metrics.density);
    }
}
