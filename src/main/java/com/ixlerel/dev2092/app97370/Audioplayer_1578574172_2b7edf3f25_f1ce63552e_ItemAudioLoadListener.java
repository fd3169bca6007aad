/*
 * Passes a metadata load's outcome back to its owning player: loaded track info goes to
 * loadTrackInfo together with the item stored here, so the owner knows which track the info
 * describes, and two error kinds leave the failing url in the owner's lastBadHtml.
 */
package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578574172_2b7edf3f25_f1ce63552e_ItemAudioLoadListener implements MetadataTask.AudioLoadListener {

    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner;
    final AudioItem item;

    Audioplayer_1578574172_2b7edf3f25_f1ce63552e_ItemAudioLoadListener(Audioplayer_1578574172_2b7edf3f25_f1ce63552e player,
                                                    AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.loadTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url. Any other code leaves lastBadHtml as it was.
        if ((code == MetadataTask.ERROR_NOT_STATUS_LINE) || (code == MetadataTask.ERROR_NOT_REACHABLE)) {
            // The field is written directly and replaces any url stored there before.
            owner.lastBadHtml = url;
        }
    }
}
