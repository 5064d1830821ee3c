package com.caltavik.kalimosodo;

final class Audio481664_StreamInfoListener
  implements AudioLoadListener.Listener
{
  final Audio481664 this$0;
  final AudioItem val$a;

  Audio481664_StreamInfoListener(Audio481664 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    this$0.showTrackInfo(val$a, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message in lastBadHtml. Every other code is ignored.
    if ((code == -3) || (code == -1))
    {
      this$0.lastBadHtml = message;
      return;
    }
  }
}
