/*
 * Ends a failed track info request for the player it holds. Unlike the show path, it leaves the
 * progress indicator and every trackInfo field as they were.
 */
package com.ixlerel.dev2092.app97370;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1578574172_2b7edf3f25_f1ce63552e_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner;

    Audioplayer_1578574172_2b7edf3f25_f1ce63552e_TrackInfoErrorRunnable(Audioplayer_1578574172_2b7edf3f25_f1ce63552e player) {
        owner = player;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_GETTING_TRACK_INFO);
        // The player serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
