package com.caltavik.kalimosodo;

final class Audio481440$17 implements InfoCallback {

  Audio481440$17(Audio481440 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public void onTrackDetails(TrackDetails trackdetails) {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    Audio481440.access$4500(outer);
    outer.popupItemTitle = item.title;
    // Null details still open the popup, with empty track fields; the note is always cleared.
    if (trackdetails != null) {
      outer.popupTrackTitle = trackdetails.title;
      outer.popupTrackArtist = trackdetails.artist;
      outer.popupTrackAlbum = trackdetails.album;
    } else {
      outer.popupTrackTitle = "";
      outer.popupTrackArtist = "";
      outer.popupTrackAlbum = "";
    }
    outer.popupTrackNote = "";
    outer.popupItemDescription = item.description;
    Audio481440.access$4300(outer);
    outer.popupShown = true;
    Audio481440.access$4700(outer);
    outer.showDialog(2);
  }

  final Audio481440 outer;
  final AudioItem item;
}
