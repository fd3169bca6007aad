package com.ixlerel.dev2092.app97370;

/**
 * Fills the track-info fields from the lookup result, then swaps dialog 3 for dialog 2.
 */
final class ItemTrackInfoCallback
    implements TrackInfoCallback
{

    ItemTrackInfoCallback(Audioplayer_1578575263_f1a474a1af_d8c49cd799 s, AudioItem audioitem)
    {
        outer = s;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackDetails trackdetails)
    {
        outer.removeDialog(3);
        Audioplayer_1578575263_f1a474a1af_d8c49cd799.access$5300(outer);
        outer.infoTitle = item.title;
        // With no details, the fields are blanked so values from an earlier track are not shown.
        if(trackdetails != null)
        {
            outer.infoArtist = trackdetails.artist;
            outer.infoAlbum = trackdetails.album;
            outer.infoYear = trackdetails.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audioplayer_1578575263_f1a474a1af_d8c49cd799.access$5100(outer);
        outer.trackInfoShown = true;
        Audioplayer_1578575263_f1a474a1af_d8c49cd799.access$5500(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1578575263_f1a474a1af_d8c49cd799 outer;
}
