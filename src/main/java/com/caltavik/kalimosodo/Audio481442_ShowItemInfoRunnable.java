package com.caltavik.kalimosodo;

final class Audio481442_ShowItemInfoRunnable implements Runnable {

  Audio481442_ShowItemInfoRunnable(Audio481442 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public void run() {
    // Builds the same popup as the details callback, but with every track field and the shoutcast
    // field empty.
    outer.removeDialog(3);
    outer.stopTrackInfoTask();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.prepareTrackInfoDialog();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Audio481442 outer;
  final AudioItem item;
}
