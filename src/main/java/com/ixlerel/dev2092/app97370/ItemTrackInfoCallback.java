/*
 * Fills the player's track info fields for one audio item and opens dialog 2, after removing
 * dialog 3 and hiding the progress indicator. The title and description come from the item;
 * artist, album and year come from the looked-up details.
 */
package com.ixlerel.dev2092.app97370;

final class ItemTrackInfoCallback
    implements TrackInfoCallback
{

    ItemTrackInfoCallback(Audioplayer_1578575652_91181d9aa0_64d5cacf00 player, AudioItem audioitem)
    {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        outer.removeDialog(3);
        outer.hideProgressIndicator();
        outer.trackInfoTitle = item.title;
        // Null details blank artist, album and year, so values from an earlier track do not
        // remain.
        if(trackdetails != null)
        {
            outer.trackInfoArtist = trackdetails.artist;
            outer.trackInfoAlbum = trackdetails.album;
            outer.trackInfoYear = trackdetails.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.url;
        outer.updateTrackInfoUi();
        outer.showingTrackInfo = true;
        outer.resetTrackInfo();
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 outer;
}
