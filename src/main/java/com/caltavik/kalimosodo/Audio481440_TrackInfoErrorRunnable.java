/*
 * Runnable an Audio481440 screen posts when its track info request fails; it holds only the owner.
 */
package com.caltavik.kalimosodo;

import android.widget.Toast;

final class Audio481440_TrackInfoErrorRunnable implements Runnable {

  Audio481440_TrackInfoErrorRunnable(Audio481440 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Removes dialog 3 and shows a long toast instead of the popup.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio481440 owner;
}
