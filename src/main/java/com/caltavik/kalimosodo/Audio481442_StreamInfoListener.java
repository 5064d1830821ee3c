package com.caltavik.kalimosodo;

/**
 * Only failure codes -3 and -1 keep the failure text in lastBadHtml; every other code is ignored.
 */
final class Audio481442_StreamInfoListener implements AudioLoadListener.Listener {
  private final AudioItem item;

  Audio481442_StreamInfoListener(Audio481442 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public void onStreamInfo(StreamInfo streaminfo) {
    outer.onTrackInfoLoaded(item, streaminfo);
  }

  @Override
  public void onError(String s, int i) {
    if (i == -3 || i == -1) {
      outer.lastBadHtml = s;
      return;
    }
  }

  final Audio481442 outer;
}
