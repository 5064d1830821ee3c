/*
 * Passes one item's stream metadata lookup back to owner. Metadata goes to owner.showTrackInfo
 * together with the item, and the two error codes tested in onError record the failing URL in
 * owner.lastBadHtml.
 */
package com.caltavik.kalimosodo;

final class Audio481664_StreamInfoListener
  implements AudioLoadListener.Listener
{
  final Audio481664 owner;
  final AudioItem item;

  Audio481664_StreamInfoListener(Audio481664 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 store the URL in lastBadHtml. Every other code is ignored.
    if ((errorCode == AudioLoadListener.ERROR_NOT_STATUS) || (errorCode == AudioLoadListener.ERROR_NO_PAGE))
    {
      owner.lastBadHtml = url;
      return;
    }
  }
}
