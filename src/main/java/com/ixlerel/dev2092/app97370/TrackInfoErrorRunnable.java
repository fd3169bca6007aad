package com.ixlerel.dev2092.app97370;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(Audioplayer_1578575263_f1a474a1af_d8c49cd799 s)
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

    final Audioplayer_1578575263_f1a474a1af_d8c49cd799 outer;
}
