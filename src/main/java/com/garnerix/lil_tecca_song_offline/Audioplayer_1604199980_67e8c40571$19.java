package com.garnerix.lil_tecca_song_offline;

import android.widget.Toast;

final class Audioplayer_1604199980_67e8c40571$19 implements Runnable
{
    final Audioplayer_1604199980_67e8c40571 this$0;
    
    Audioplayer_1604199980_67e8c40571$19(final Audioplayer_1604199980_67e8c40571 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
