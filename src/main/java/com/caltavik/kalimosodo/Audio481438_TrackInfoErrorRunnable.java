/*
 * Runnable that ends a failed track info request on an Audio481438 screen. The progress dialog
 * goes away and no info dialog is shown.
 */
package com.caltavik.kalimosodo;

import android.widget.Toast;

final class Audio481438_TrackInfoErrorRunnable implements Runnable {

    Audio481438_TrackInfoErrorRunnable(Audio481438 owner) {
        this.owner = owner;
    }

    final Audio481438 owner;

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure to the user with a long toast.
        owner.removeDialog(Audio481438.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
