package com.caltavik.kalimosodo;

import android.widget.Toast;

final class Audio481438_TrackInfoErrorRunnable implements Runnable {

    Audio481438_TrackInfoErrorRunnable(Audio481438 thisIn) {
        this.thisIn = thisIn;
    }

    final Audio481438 thisIn;

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure to the user with a long toast.
        thisIn.removeDialog(3);
        Toast.makeText(thisIn, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
