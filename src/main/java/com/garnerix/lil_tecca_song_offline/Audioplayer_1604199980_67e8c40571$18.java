package com.garnerix.lil_tecca_song_offline;

final class Audioplayer_1604199980_67e8c40571$18 implements Runnable
{
    final AudioItem item;
    final Audioplayer_1604199980_67e8c40571 this$0;
    
    Audioplayer_1604199980_67e8c40571$18(final Audioplayer_1604199980_67e8c40571 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1604199980_67e8c40571.access$5300(this.this$0);
        Audioplayer_1604199980_67e8c40571.access$5500(this.this$0);
        this.this$0.itemName = this.item.name;
        this.this$0.infoTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.extra = "";
        this.this$0.itemUrl = this.item.url;
        Audioplayer_1604199980_67e8c40571.access$5100(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
