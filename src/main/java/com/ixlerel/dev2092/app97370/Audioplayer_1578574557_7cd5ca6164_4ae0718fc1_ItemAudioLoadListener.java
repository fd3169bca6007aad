/*
 * Hands metadata results for a stored item to an owner typed as
 * Audioplayer_1578574172_2b7edf3f25_f1ce63552e. Loaded info goes to that owner's loadTrackInfo
 * with the item, and the two error codes checked in onError overwrite its lastBadHtml with the
 * failing url.
 */
package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_ItemAudioLoadListener implements MetadataTask.AudioLoadListener
{
    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner;
    final AudioItem item;
    
    Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_ItemAudioLoadListener(final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // The item kept from construction is passed alongside trackInfo, and that pairing tells
        // the owner which track the info belongs to.
        this.owner.loadTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 keep the url on the owner; other errors are dropped.
        if (errorCode == MetadataTask.ERROR_NOT_STATUS_LINE || errorCode == MetadataTask.ERROR_NOT_REACHABLE) {
            this.owner.lastBadHtml = url;
        }
    }
}
