/*
 * Runnable for Audio481440 that opens the track info popup from the item's title and description
 * alone. It closes progress dialog 3 and calls stopTrackInfoTask first, and it sets
 * showingTrackInfo before showDialog(2).
 */
package com.caltavik.kalimosodo;

final class Audio481440_ShowItemInfoRunnable implements Runnable {

  Audio481440_ShowItemInfoRunnable(Audio481440 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void run() {
    // Builds the same popup as the details callback, but with every track field and the shoutcast
    // field empty.
    owner.removeDialog(3);
    owner.stopTrackInfoTask();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.prepareTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final Audio481440 owner;
  final AudioItem item;
}
