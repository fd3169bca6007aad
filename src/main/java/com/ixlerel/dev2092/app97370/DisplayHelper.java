/*
 * Reads screen facts from a Context's resources. Both methods are static, keep no state and take
 * effect from the Context's current configuration.
 */
package com.ixlerel.dev2092.app97370;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayHelper {

    private DisplayHelper() {
    }

    /**
     * Only landscape gives true; portrait and undefined orientations give false.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen's width in pixels when held upright: its shorter side. */
    public static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080x1920 screen gives 1080 whether it is held upright or sideways.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
