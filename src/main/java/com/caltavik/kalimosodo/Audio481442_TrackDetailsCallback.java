/*
 * InfoCallback for Audio481442 that fills the owner's track info fields from a details lookup and
 * opens popup 2. Title and description always come from the item given at construction; artist,
 * album and year come from the details. The owner's fields are written directly, and
 * prepareTrackInfoDialog runs before the popup is shown.
 */
package com.caltavik.kalimosodo;

final class Audio481442_TrackDetailsCallback implements InfoCallback {

  Audio481442_TrackDetailsCallback(Audio481442 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void onTrackDetails(TrackDetails trackdetails) {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.stopTrackInfoTask();
    owner.trackInfoTitle = item.title;
    // Null details still open the popup, with empty track fields; the shoutcast field is always
    // cleared.
    if (trackdetails != null) {
      owner.trackInfoArtist = trackdetails.artist;
      owner.trackInfoAlbum = trackdetails.album;
      owner.trackInfoYear = trackdetails.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.prepareTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final Audio481442 owner;
  final AudioItem item;
}
