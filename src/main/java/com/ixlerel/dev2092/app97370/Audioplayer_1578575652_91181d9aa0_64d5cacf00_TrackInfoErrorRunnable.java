/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got. The progress
 * indicator and the trackInfo fields stay untouched.
 */
package com.ixlerel.dev2092.app97370;

import android.widget.Toast;

final class Audioplayer_1578575652_91181d9aa0_64d5cacf00_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 owner;

    Audioplayer_1578575652_91181d9aa0_64d5cacf00_TrackInfoErrorRunnable(Audioplayer_1578575652_91181d9aa0_64d5cacf00 player)
    {
        owner = player;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
