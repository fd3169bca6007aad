/*
 * A Runnable holding one player and one item that opens dialog 2 for that item when there are no
 * details to add. It fills the player's trackInfo fields from the item's title and description
 * alone.
 */
package com.ixlerel.dev2092.app97370;

/**
 * Shows track info built only from the item, with every detail field blank, and dismisses dialog 3
 * first.
 */
final class Audioplayer_1578574172_2b7edf3f25_f1ce63552e_ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1578574172_2b7edf3f25_f1ce63552e owner;
    final AudioItem item;

    Audioplayer_1578574172_2b7edf3f25_f1ce63552e_ShowTrackInfoRunnable(Audioplayer_1578574172_2b7edf3f25_f1ce63552e player,
                                                    AudioItem audioItem) {
        owner = player;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_GETTING_TRACK_INFO);
        owner.hideProgressIndicator();
        // Here resetTrackInfo runs before the fields are assigned, the reverse of the details
        // callback, so the assignments below come after anything it changes.
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoUi();
        // The flag is set before showDialog, so it is already true when dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.DIALOG_TRACK_INFO);
    }
}
