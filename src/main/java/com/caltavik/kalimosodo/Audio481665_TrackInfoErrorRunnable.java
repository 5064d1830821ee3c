/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast,
 * with the owner as context.
 */
package com.caltavik.kalimosodo;

import android.widget.Toast;

final class Audio481665_TrackInfoErrorRunnable implements Runnable
{
	final Audio481665 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio481665_TrackInfoErrorRunnable(final Audio481665 owner) {
		this.owner = owner;
	}
}
