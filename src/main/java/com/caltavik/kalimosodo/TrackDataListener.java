package com.caltavik.kalimosodo;

/** Receives the results of a track data request for an item. */
final class TrackDataListener implements AudioLoadListener.Listener {
    final Audio481658 owner;
    final AudioItem item;
    
    TrackDataListener(Audio481658 owner, AudioItem item) {
        this.owner = owner;
       this.item = item;
   }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.fetchTrackInfo(item, streamInfo);
    }

    // Only the responses with codes -3 and -1 are kept.
    @Override
    public final void onError(String url, int errorCode) { 
        // Any other code leaves owner.lastBadHtml unchanged, so it keeps the result of an earlier
        // -3 or -1 response.
        if (AudioLoadListener.ERROR_NOT_STATUS == errorCode || AudioLoadListener.ERROR_NO_PAGE == errorCode) {
            owner.lastBadHtml = url;
        }
    }    
}
