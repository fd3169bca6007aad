package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578575652_91181d9aa0_64d5cacf00$16 implements TrackInfoLoader.Callback
{
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 this$0;
    final AudioItem val$item;

    Audioplayer_1578575652_91181d9aa0_64d5cacf00$16(Audioplayer_1578575652_91181d9aa0_64d5cacf00 playactivity1, AudioItem audioitem)
    {
        this$0 = playactivity1;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message; every other error code is ignored.
        if (i == -3 || i == -1)
            this$0.errorMessage = s;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The loaded track info is handed back together with the item captured when this callback
        // was created.
        Audioplayer_1578575652_91181d9aa0_64d5cacf00.access$3300(this$0, val$item, trackinfo);
    }
}
