package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578575652_91181d9aa0_64d5cacf00_ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 owner;
    final AudioItem item;

    Audioplayer_1578575652_91181d9aa0_64d5cacf00_ShowTrackInfoRunnable(Audioplayer_1578575652_91181d9aa0_64d5cacf00 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same fields as the details callback but always empty, except that here resetTrackInfo runs
        // before the fields are set and before showingTrackInfo.
        owner.removeDialog(3);
        owner.hideProgressIndicator();
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoUi();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
