/*
 * Fills and opens the player's track-info dialog for one item once details arrive. It removes the
 * waiting dialog and progress indicator, takes the title and description from the item, and takes
 * artist, album and year from the details.
 */
package com.ixlerel.dev2092.app97370;

final class TrackDetailsCallback implements TrackInfoCallback {

    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e player;
    final AudioItem item;

    TrackDetailsCallback(
    		Audioplayer_1578574172_2b7edf3f25_f1ce63552e player, 
    		AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        this.player.removeDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_GETTING_TRACK_INFO);
        this.player.hideProgressIndicator();
        this.player.trackInfoTitle = item.title;
        // Null details leave artist, album and year as empty strings rather than null.
        if (details != null) {
            this.player.trackInfoArtist = details.artist;
            this.player.trackInfoAlbum = details.album;
            this.player.trackInfoYear = details.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // This path has no Shoutcast data, so that field is always cleared.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = item.description;
        this.player.updateTrackInfoUi();
        this.player.showingTrackInfo = true;
        this.player.resetTrackInfo();
        this.player.showDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_TRACK_INFO);
    }
}
