package com.ixlerel.dev2092.app97370;

final class Audioplayer_1578574557_7cd5ca6164_4ae0718fc1$18 implements Runnable
{
    final Audioplayer_1578574557_7cd5ca6164_4ae0718fc1 owner;
    final AudioItem item;
    
    Audioplayer_1578574557_7cd5ca6164_4ae0718fc1$18(final Audioplayer_1578574557_7cd5ca6164_4ae0718fc1 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1578574557_7cd5ca6164_4ae0718fc1.access$5300(this.owner);
        Audioplayer_1578574557_7cd5ca6164_4ae0718fc1.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audioplayer_1578574557_7cd5ca6164_4ae0718fc1.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
