/*
 * Receives the tag details read for one item and shows them in owner's track info dialog. It
 * removes progress dialog 3, ends the lookup, takes title and description from the item and
 * artist, album and year from details, then opens dialog 2.
 */
package com.caltavik.kalimosodo;

final class Audio481664_TrackDetailsCallback
  implements InfoCallback
{
  final Audio481664 owner;
  final AudioItem item;

  Audio481664_TrackDetailsCallback(Audio481664 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.stopTrackInfoTask();
    owner.trackInfoTitle = item.title;
    if (details != null)
    {
      owner.trackInfoArtist = details.artist;
      owner.trackInfoAlbum = details.album;
      owner.trackInfoYear = details.year;
    }
    else
    {
      // Blanked so that details from an earlier track are not shown. Title and description always
      // come from the item.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // No stream statistics exist on this path, so that section always stays empty.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.prepareTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
