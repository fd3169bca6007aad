package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578575652_91181d9aa0_64d5cacf00$18 implements Runnable
{
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 this$0;
    final AudioItem val$item;

    Audioplayer_1578575652_91181d9aa0_64d5cacf00$18(Audioplayer_1578575652_91181d9aa0_64d5cacf00 playactivity1, AudioItem audioitem)
    {
        this$0 = playactivity1;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same fields as the details callback but always empty, except that here access$5500 runs
        // before the fields are set and before trackInfoReady.
        this$0.removeDialog(3);
        Audioplayer_1578575652_91181d9aa0_64d5cacf00.access$5300(this$0);
        Audioplayer_1578575652_91181d9aa0_64d5cacf00.access$5500(this$0);
        this$0.filePath = val$item.filePath;
        this$0.artist = "";
        this$0.album = "";
        this$0.composer = "";
        this$0.lyrics = "";
        this$0.duration = val$item.duration;
        Audioplayer_1578575652_91181d9aa0_64d5cacf00.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
