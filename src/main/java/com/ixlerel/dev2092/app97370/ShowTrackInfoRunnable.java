package com.ixlerel.dev2092.app97370;

/**
 * Shows the info dialog with only the title and URL. Fields left over from an earlier track are
 * cleared first.
 */
final class ShowTrackInfoRunnable
    implements Runnable
{

    ShowTrackInfoRunnable(Audioplayer_1578575263_f1a474a1af_d8c49cd799 s, AudioItem audioitem)
    {
        outer = s;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1578575263_f1a474a1af_d8c49cd799.access$5300(outer);
        Audioplayer_1578575263_f1a474a1af_d8c49cd799.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audioplayer_1578575263_f1a474a1af_d8c49cd799.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1578575263_f1a474a1af_d8c49cd799 outer;
}
