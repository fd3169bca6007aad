/*
 * Routes a metadata load's outcome for one stored item to its
 * Audioplayer_1578575652_91181d9aa0_64d5cacf00 owner. Loaded info is handed to showTrackInfo along
 * with that item, and the two error codes checked in onError store the failing url in the owner's
 * lastBadHtml.
 */
package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578575652_91181d9aa0_64d5cacf00_ItemAudioLoadListener implements MetadataTask.AudioLoadListener
{
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 owner;
    final AudioItem item;

    Audioplayer_1578575652_91181d9aa0_64d5cacf00_ItemAudioLoadListener(Audioplayer_1578575652_91181d9aa0_64d5cacf00 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the url; every other error code is ignored.
        if (code == MetadataTask.ERROR_NOT_STATUS_LINE || code == MetadataTask.ERROR_NOT_REACHABLE)
            owner.lastBadHtml = url;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.showTrackInfo(item, trackinfo);
    }
}
