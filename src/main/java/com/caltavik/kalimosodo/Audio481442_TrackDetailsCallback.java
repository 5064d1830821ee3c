package com.caltavik.kalimosodo;

final class Audio481442_TrackDetailsCallback implements InfoCallback {

  Audio481442_TrackDetailsCallback(Audio481442 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public void onTrackDetails(TrackDetails trackdetails) {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    outer.stopTrackInfoTask();
    outer.trackInfoTitle = item.title;
    // Null details still open the popup, with empty track fields; the shoutcast field is always
    // cleared.
    if (trackdetails != null) {
      outer.trackInfoArtist = trackdetails.artist;
      outer.trackInfoAlbum = trackdetails.album;
      outer.trackInfoYear = trackdetails.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.prepareTrackInfoDialog();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Audio481442 outer;
  final AudioItem item;
}
