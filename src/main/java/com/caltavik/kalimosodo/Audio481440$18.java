package com.caltavik.kalimosodo;

final class Audio481440$18 implements Runnable {

  Audio481440$18(Audio481440 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public void run() {
    // Builds the same popup as the details callback, but with every track field and the note
    // empty.
    outer.removeDialog(3);
    Audio481440.access$4500(outer);
    Audio481440.access$4700(outer);
    outer.popupItemTitle = item.title;
    outer.popupTrackTitle = "";
    outer.popupTrackArtist = "";
    outer.popupTrackAlbum = "";
    outer.popupTrackNote = "";
    outer.popupItemDescription = item.description;
    Audio481440.access$4300(outer);
    outer.popupShown = true;
    outer.showDialog(2);
  }

  final Audio481440 outer;
  final AudioItem item;
}
