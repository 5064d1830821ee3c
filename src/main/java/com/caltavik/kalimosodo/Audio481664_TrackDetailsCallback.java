package com.caltavik.kalimosodo;

final class Audio481664_TrackDetailsCallback
  implements InfoCallback
{
  final Audio481664 this$0;
  final AudioItem val$a;

  Audio481664_TrackDetailsCallback(Audio481664 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.stopTrackInfoTask();
    this$0.trackInfoTitle = val$a.title;
    if (details != null)
    {
      this$0.trackInfoArtist = details.artist;
      this$0.trackInfoAlbum = details.album;
      this$0.trackInfoYear = details.year;
    }
    else
    {
      // Blanked so that details from an earlier track are not shown. Title and description always
      // come from the item.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.prepareTrackInfoDialog();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
