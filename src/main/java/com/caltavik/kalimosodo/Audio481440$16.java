package com.caltavik.kalimosodo;

/**
 * Only failure codes -3 and -1 keep the failure text in lastBadHtml; every other code is ignored.
 */
final class Audio481440$16 implements AudioLoadListener.Listener {
  private final AudioItem item;

  Audio481440$16(Audio481440 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public void onStreamInfoLoaded(StreamInfo streaminfo) {
    Audio481440.access$2900(outer, item, streaminfo);
  }

  @Override
  public void onLoadFailed(String s, int i) {
    if (i == -3 || i == -1) {
      outer.lastBadHtml = s;
      return;
    }
  }

  final Audio481440 outer;
}
