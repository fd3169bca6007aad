package com.ixlerel.dev2092.app97370;

/**
 * Passes loaded track info back to the outer activity.
 */
final class ItemAudioLoadListener implements MetadataTask.AudioLoadListener
{

    ItemAudioLoadListener(Audioplayer_1578575263_f1a474a1af_d8c49cd799 s, AudioItem audioitem)
    {
        outer = s;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        Audioplayer_1578575263_f1a474a1af_d8c49cd799.access$3300(outer, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Any other code is ignored.
        if(i == -3 || i == -1)
            outer.errorMessage = s;
    }

    final AudioItem item;
    final Audioplayer_1578575263_f1a474a1af_d8c49cd799 outer;
}
