/*
 * Shows owner's track info dialog for one item using only the item's title and description. It
 * removes progress dialog 3, ends the pending lookup through stopTrackInfoTask, sets every info
 * field, resets the dialog through prepareTrackInfoDialog and then opens dialog 2.
 */
package com.caltavik.kalimosodo;

final class Audio481664_ShowItemInfoRunnable
  implements Runnable
{
  final Audio481664 owner;
  final AudioItem item;

  Audio481664_ShowItemInfoRunnable(Audio481664 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same as the success path in Audio481664_TrackDetailsCallback, but with no details: every detail field is
    // cleared.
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
}
