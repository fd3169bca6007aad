/*
 * Removes dialog 3 from the player and shows a long toast saying that track info could not be
 * fetched.
 */
package com.ixlerel.dev2092.app97370;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(Audioplayer_1578575652_91181d9aa0_64d5cacf00 player)
    {
        outer = player;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 outer;
}
