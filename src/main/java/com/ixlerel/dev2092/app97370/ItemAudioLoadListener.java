package com.ixlerel.dev2092.app97370;

/**
 * Passes loaded track info back to the outer activity.
 */
final class ItemAudioLoadListener implements MetadataTask.AudioLoadListener
{

    ItemAudioLoadListener(Audioplayer_1578575652_91181d9aa0_64d5cacf00 s, AudioItem audioitem)
    {
        outer = s;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Any other code is ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    final AudioItem item;
    final Audioplayer_1578575652_91181d9aa0_64d5cacf00 outer;
}
