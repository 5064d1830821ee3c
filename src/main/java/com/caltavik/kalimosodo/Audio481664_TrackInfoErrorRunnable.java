package com.caltavik.kalimosodo;

import android.widget.Toast;

final class Audio481664_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio481664 this$0;

  Audio481664_TrackInfoErrorRunnable(Audio481664 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
