/*
 * Failure path for a track info request. The owner both supplies dialog 3 to remove and serves as
 * the Context for the toast.
 */
package com.caltavik.kalimosodo;

import android.widget.Toast;

final class Audio481653_TrackInfoErrorRunnable implements Runnable {

	Audio481653_TrackInfoErrorRunnable(final Audio481653 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast saying track info is unavailable.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio481653 owner;
}
