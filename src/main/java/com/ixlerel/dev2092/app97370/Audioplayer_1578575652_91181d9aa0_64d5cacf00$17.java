package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578575652_91181d9aa0_64d5cacf00$17 implements TrackInfoCallback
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
        // album and year empty, and the stream section is always cleared.
        this$0.removeDialog(3);
        this$0.hideProgressIndicator();
        this$0.trackInfoTitle = val$item.title;
        if (trackdetails != null)
        {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoUi();
        // showingTrackInfo is set before resetTrackInfo and before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfo();
        this$0.showDialog(2);
    }
}
