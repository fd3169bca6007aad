package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578575652_91181d9aa0_64d5cacf00$17 implements TrackDetailsCallback
{
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 this$0;
    final AudioItem val$item;

    Audioplayer_1578575652_91181d9aa0_64d5cacf00$17(Audioplayer_1578575652_91181d9aa0_64d5cacf00 playactivity1, AudioItem audioitem)
    {
        this$0 = playactivity1;
        val$item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before the fields are filled. A null details object leaves artist,
        // album and composer empty, and lyrics are always cleared.
        this$0.removeDialog(3);
        Audioplayer_1578575652_91181d9aa0_64d5cacf00.access$5300(this$0);
        this$0.filePath = val$item.filePath;
        if (trackdetails != null)
        {
            this$0.artist = trackdetails.artist;
            this$0.album = trackdetails.album;
            this$0.composer = trackdetails.composer;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.composer = "";
        }
        this$0.lyrics = "";
        this$0.duration = val$item.duration;
        Audioplayer_1578575652_91181d9aa0_64d5cacf00.access$5100(this$0);
        // trackInfoReady is set before access$5500 and before dialog 2 is shown.
        this$0.trackInfoReady = true;
        Audioplayer_1578575652_91181d9aa0_64d5cacf00.access$5500(this$0);
        this$0.showDialog(2);
    }
}
