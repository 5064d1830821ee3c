package com.caltavik.kalimosodo;

import android.widget.Toast;

/** A Runnable for informing the user that the track info could not be obtained. */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio481658 owner;
    
    TrackInfoErrorRunnable(Audio481658 owner) {
        this.owner = owner;
    }

   @Override
   public final void run() {
       // Remove the progress dialog (id 3) and alert the user.
       owner.removeDialog(3);
       // owner serves as the Toast context, so it must be a Context.
       Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
