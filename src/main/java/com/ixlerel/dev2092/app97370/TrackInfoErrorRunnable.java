package com.ixlerel.dev2092.app97370;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(Audioplayer_1578575652_91181d9aa0_64d5cacf00 s)
    {
        outer = s;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 outer;
}
