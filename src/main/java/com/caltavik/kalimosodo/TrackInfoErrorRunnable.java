package com.caltavik.kalimosodo;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user the track info could not be fetched. Audio481655 and
 * Audio481658 post it.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Activity owner;

	TrackInfoErrorRunnable(Activity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is the loading dialog
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
