package com.caltavik.kalimosodo;

import android.widget.Toast;

final class Audio481440_TrackInfoErrorRunnable implements Runnable {

  Audio481440_TrackInfoErrorRunnable(Audio481440 audio) {
    outer = audio;
  }

  @Override
  public void run() {
    // Removes dialog 3 and shows a long toast instead of the popup.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio481440 outer;
}
