package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578575652_91181d9aa0_64d5cacf00_ItemTrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 owner;
    final AudioItem item;

    Audioplayer_1578575652_91181d9aa0_64d5cacf00_ItemTrackInfoCallback(Audioplayer_1578575652_91181d9aa0_64d5cacf00 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before the fields are filled. A null details object leaves artist,
        // album and year empty, and the stream section is always cleared.
        owner.removeDialog(3);
        owner.hideProgressIndicator();
        owner.trackInfoTitle = item.title;
        if (trackdetails != null)
        {
            owner.trackInfoArtist = trackdetails.artist;
            owner.trackInfoAlbum = trackdetails.album;
            owner.trackInfoYear = trackdetails.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoUi();
        // showingTrackInfo is set before resetTrackInfo and before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.resetTrackInfo();
        owner.showDialog(2);
    }
}
