/*
 * Returns a track-info lookup to the player screen: when details arrive, it closes the waiting
 * dialog, copies the item's title and description plus any artist, album and year into the owner's
 * track-info fields, refreshes the track-info view and opens the track-info dialog.
 */
package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_ItemTrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner;
    final AudioItem item;
    
    Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_ItemTrackInfoCallback(final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        this.owner.removeDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_GETTING_TRACK_INFO);
        this.owner.hideProgressIndicator();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog; artist, album and year are set to empty strings,
        // so values from an earlier lookup are overwritten rather than shown again.
        if (trackDetails != null) {
            this.owner.trackInfoArtist = trackDetails.artist;
            this.owner.trackInfoAlbum = trackDetails.album;
            this.owner.trackInfoYear = trackDetails.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoUi();
        this.owner.showingTrackInfo = true;
        this.owner.resetTrackInfo();
        this.owner.showDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_TRACK_INFO);
    }
}
