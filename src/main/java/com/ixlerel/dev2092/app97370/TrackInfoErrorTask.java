/*
 * Runs on the player when track info cannot be fetched: it removes the waiting dialog and shows a
 * long toast with the unable-to-get-track-info message.
 */
package com.ixlerel.dev2092.app97370;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e player;

    TrackInfoErrorTask(Audioplayer_1578574172_2b7edf3f25_f1ce63552e player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(
                player,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
