/*
 * Shows a minimal track-info dialog for one item when no details are available. It closes the
 * waiting dialog and indicator, resets the info, fills in the title and description from the item,
 * refreshes the UI and opens the dialog.
 */
package com.ixlerel.dev2092.app97370;

final class TrackInfoFallbackTask implements Runnable {

    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e player;
    final AudioItem item;

    TrackInfoFallbackTask(
    		Audioplayer_1578574172_2b7edf3f25_f1ce63552e player, 
    		AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_GETTING_TRACK_INFO);
        this.player.hideProgressIndicator();
        this.player.resetTrackInfo();
        this.player.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are set to empty strings rather than null, as
        // TrackDetailsCallback does when its details are null.
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = item.description;
        this.player.updateTrackInfoUi();
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_TRACK_INFO);
    }
}
