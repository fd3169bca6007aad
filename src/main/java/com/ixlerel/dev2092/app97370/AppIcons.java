package com.ixlerel.dev2092.app97370;

import android.content.Context;

/** The app's launcher icon and the name shown with it. */
public final class AppIcons {

    private AppIcons() {
    }

    /** Resource id of the app's icon, 0 when it has none. */
    public static int getIconId(Context context) {
        return context.getApplicationInfo().icon;
    }

    /** The name shown with the icon from {@link #getIconId}: the app's label. */
    public static String getLabel(Context context, int iconId) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
