/*
 * Passes metadata loading results for one audio item to the player: loaded track info is shown for
 * that item, and certain error codes store the failing url on the player.
 */
package com.ixlerel.dev2092.app97370;

final class ItemAudioLoadListener implements MetadataTask.AudioLoadListener
{

    ItemAudioLoadListener(Audioplayer_1578575652_91181d9aa0_64d5cacf00 player, AudioItem audioitem)
    {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the url. Any other code is ignored.
        if(code == MetadataTask.ERROR_NOT_STATUS_LINE || code == MetadataTask.ERROR_NOT_REACHABLE)
            outer.lastBadHtml = url;
    }

    final AudioItem item;
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 outer;
}
