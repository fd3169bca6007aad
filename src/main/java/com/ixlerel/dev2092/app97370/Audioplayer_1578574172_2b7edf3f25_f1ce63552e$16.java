package com.ixlerel.dev2092.app97370;

/**
 * Listener bound to one player and one item, so a result is always applied to the item it was
 * requested for.
 */
final class Audioplayer_1578574172_2b7edf3f25_f1ce63552e$16 implements MetadataTask.AudioLoadListener {

    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner;
    final AudioItem item;

    Audioplayer_1578574172_2b7edf3f25_f1ce63552e$16(Audioplayer_1578574172_2b7edf3f25_f1ce63552e player,
                                                    AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        Audioplayer_1578574172_2b7edf3f25_f1ce63552e localPlayer = owner;
        AudioItem localItem = item;
        localPlayer.loadTrackInfo(localItem, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the HTML. Any other code leaves lastBadHtml as it was.
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
