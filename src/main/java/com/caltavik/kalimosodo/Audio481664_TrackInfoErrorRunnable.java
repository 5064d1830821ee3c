/*
 * Ends a failed track info lookup on owner: it removes progress dialog 3 and shows a long error
 * toast.
 */
package com.caltavik.kalimosodo;

import android.widget.Toast;

final class Audio481664_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio481664 owner;

  Audio481664_TrackInfoErrorRunnable(Audio481664 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
