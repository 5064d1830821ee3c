/*
 * Listener for one stream metadata lookup on an Audio481438 screen, built with the item being
 * looked up. A result goes to the owner's showTrackInfo together with that item. An error shows
 * nothing; for ERROR_NOT_STATUS and ERROR_NO_PAGE it only stores the failing url in lastBadHtml.
 */
package com.caltavik.kalimosodo;

/**
 * Receives the stream info of a track and remembers the stream's URL for certain load errors.
 */
final class Audio481438_StreamInfoListener implements AudioLoadListener.Listener {

    Audio481438_StreamInfoListener(Audio481438 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio481438 owner;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Hands the received stream info for this item on to showTrackInfo.
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL in lastBadHtml. Any other error code is dropped.
        if (errorCode == AudioLoadListener.ERROR_NOT_STATUS) {
            owner.lastBadHtml = url;
        } else if (errorCode == AudioLoadListener.ERROR_NO_PAGE) {
            owner.lastBadHtml = url;
        }
    }
}
