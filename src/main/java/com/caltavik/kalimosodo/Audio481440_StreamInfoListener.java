/*
 * Listener for one stream metadata lookup on an Audio481440 screen. A result goes to the owner's
 * showTrackInfo together with the item given at construction, while an error never shows anything.
 */
package com.caltavik.kalimosodo;

/**
 * Only failure codes -3 and -1 keep the stream's URL in lastBadHtml; every other code is ignored.
 */
final class Audio481440_StreamInfoListener implements AudioLoadListener.Listener {
  private final AudioItem item;

  Audio481440_StreamInfoListener(Audio481440 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void onStreamInfo(StreamInfo streaminfo) {
    owner.showTrackInfo(item, streaminfo);
  }

  @Override
  public void onError(String url, int errorCode) {
    if (errorCode == AudioLoadListener.ERROR_NOT_STATUS || errorCode == AudioLoadListener.ERROR_NO_PAGE) {
      owner.lastBadHtml = url;
      return;
    }
  }

  final Audio481440 owner;
}
