package com.garnerix.lil_tecca_song_offline;

final class Audioplayer_1604199980_67e8c40571$17 implements TrackInfoCallback
{
    final AudioItem item;
    final Audioplayer_1604199980_67e8c40571 this$0;
    
    Audioplayer_1604199980_67e8c40571$17(final Audioplayer_1604199980_67e8c40571 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1604199980_67e8c40571.access$5300(this.this$0);
        this.this$0.itemName = this.item.name;
        if (trackInfo != null) {
            this.this$0.infoTitle = trackInfo.title;
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
        }
        else {
            this.this$0.infoTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.extra = "";
        this.this$0.itemUrl = this.item.url;
        Audioplayer_1604199980_67e8c40571.access$5100(this.this$0);
        this.this$0.infoReady = true;
        Audioplayer_1604199980_67e8c40571.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
