package com.caltavik.kalimosodo;

/**
 * Receives the stream info of a track and remembers the reason of certain load errors.
 */
final class Audio481438_StreamInfoListener implements AudioLoadListener.Listener {

    Audio481438_StreamInfoListener(Audio481438 thisIn, AudioItem audioItemIn) {
        this.thisIn = thisIn;
        this.audioItemIn = audioItemIn;
    }

    final Audio481438 thisIn;
    final AudioItem audioItemIn;

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Hands the received stream info for this item on to showTrackInfo.
        thisIn.showTrackInfo(audioItemIn, streamInfo);
    }

    @Override
    public final void onError(String errorReason, int errorCode) {
        // Only codes -3 and -1 record the reason in lastBadHtml. Any other error code is dropped.
        if (errorCode == -3) {
            thisIn.lastBadHtml = errorReason;
        } else if (errorCode == -1) {
            thisIn.lastBadHtml = errorReason;
        }
    }
}
