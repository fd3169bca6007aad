/*
 * Opens dialog 2 for one audio item showing only its title and url, with artist, album, year and
 * shoutcast blank. Dialog 3 and the progress indicator are cleared first.
 */
package com.ixlerel.dev2092.app97370;

final class ShowTrackInfoRunnable
    implements Runnable
{

    ShowTrackInfoRunnable(Audioplayer_1578575652_91181d9aa0_64d5cacf00 player, AudioItem audioitem)
    {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideProgressIndicator();
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.url;
        outer.updateTrackInfoUi();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 outer;
}
