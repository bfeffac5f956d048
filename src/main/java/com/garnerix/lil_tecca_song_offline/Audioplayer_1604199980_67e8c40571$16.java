package com.garnerix.lil_tecca_song_offline;

/**
 * Passes the lookup result for item to the outer activity.
 */
final class Audioplayer_1604199980_67e8c40571$16 implements TrackLookup.ResultCallback
{
    final AudioItem item;
    final Audioplayer_1604199980_67e8c40571 this$0;
    
    Audioplayer_1604199980_67e8c40571$16(final Audioplayer_1604199980_67e8c40571 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackLookupResult trackLookupResult) {
        Audioplayer_1604199980_67e8c40571.access$3300(this.this$0, this.item, trackLookupResult);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 carry a message worth keeping.
        if (code == -3 || code == -1) {
            // Any other code leaves errorMessage unchanged and triggers nothing else.
            this.this$0.errorMessage = message;
        }
    }
}
