package com.caltavik.kalimosodo;

final class Audio481664_ShowItemInfoRunnable
  implements Runnable
{
  final Audio481664 this$0;
  final AudioItem val$a;

  Audio481664_ShowItemInfoRunnable(Audio481664 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // Same as the success path in Audio481664_TrackDetailsCallback, but with no details: every detail field is
    // cleared.
    this$0.removeDialog(3);
    this$0.stopTrackInfoTask();
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.prepareTrackInfoDialog();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
