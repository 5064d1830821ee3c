package com.caltavik.kalimosodo;

import android.widget.Toast;

final class Audio481665_TrackInfoErrorRunnable implements Runnable
{
	final Audio481665 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dismisses dialog 3; the value 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio481665_TrackInfoErrorRunnable(final Audio481665 owner) {
		this.owner = owner;
	}
}
