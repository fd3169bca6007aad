package com.ixlerel.dev2092.app97370;

import android.widget.Toast;

final class Audioplayer_1578575652_91181d9aa0_64d5cacf00$19 implements Runnable
{
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 this$0;

    Audioplayer_1578575652_91181d9aa0_64d5cacf00$19(Audioplayer_1578575652_91181d9aa0_64d5cacf00 playactivity1)
    {
        this$0 = playactivity1;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Removes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
