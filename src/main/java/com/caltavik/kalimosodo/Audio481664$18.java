package com.caltavik.kalimosodo;

final class Audio481664$18
  implements Runnable
{
  final Audio481664 this$0;
  final AudioItem val$a;

  Audio481664$18(Audio481664 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // Same as the success path in Audio481664$17, but with no details: every detail field is
    // cleared. Here access$4700 runs before the fields are set.
    this$0.removeDialog(3);
    Audio481664.access$4500(this$0);
    Audio481664.access$4700(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio481664.access$4300(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
