/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast blank. Dialog 3 is removed and the progress indicator hidden first. Then
 * resetTrackInfo runs, the fields are set, the UI is updated, and showDialog comes last so the
 * dialog opens with these values.
 */
package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner;
    final AudioItem item;
    
    Audioplayer_1578574557_7cd5ca6164_4ae0718fc1_ShowTrackInfoRunnable(final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_GETTING_TRACK_INFO);
        this.owner.hideProgressIndicator();
        // Called before the assignments, unlike the details callback, so the values set below are
        // the ones in place when the dialog opens.
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoUi();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_TRACK_INFO);
    }
}
