// Stand-in for the ad service, which is not part of this build: it leaves the ad slot empty.
package com.ixlerel.dev2092.app97370;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Shows no ad; the slot stays empty. */
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** There is no ad to refresh. */
    public static void refresh() {
    }
}
