/*
 * When track details arrive, closes the owning player's loading dialog and progress indicator and
 * fills its track-info fields from the item and the details. It then refreshes the info display
 * and opens the track-info dialog.
 */
package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578574172_2b7edf3f25_f1ce63552e_ItemTrackInfoCallback implements TrackInfoCallback {

    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner;
    final AudioItem item;

    Audioplayer_1578574172_2b7edf3f25_f1ce63552e_ItemTrackInfoCallback(Audioplayer_1578574172_2b7edf3f25_f1ce63552e player,
                                                    AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        owner.removeDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_GETTING_TRACK_INFO);
        owner.hideProgressIndicator();
        owner.trackInfoTitle = item.title;
        // Null details still open the dialog, with artist, album and year empty and only the
        // item's title and description filled.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoUi();
        owner.showingTrackInfo = true;
        owner.resetTrackInfo();
        owner.showDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_TRACK_INFO);
    }
}
