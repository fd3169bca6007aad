package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578575652_91181d9aa0_64d5cacf00$16 implements MetadataTask.AudioLoadListener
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
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // The loaded track info is handed back together with the item captured when this callback
        // was created.
        this$0.showTrackInfo(val$item, trackinfo);
    }
}
