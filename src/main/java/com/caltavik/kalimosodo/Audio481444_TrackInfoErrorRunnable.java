/*
 * Runnable that ends a failed track info request on an Audio481444 screen: the user sees a long
 * toast and no info dialog.
 */
package com.caltavik.kalimosodo;

import android.widget.Toast;

final class Audio481444_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio481444	owner;

	Audio481444_TrackInfoErrorRunnable( final Audio481444 owner )
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( Audio481444.DIALOG_GETTING_TRACK_INFO );
		// Dialog 3 is removed before the toast appears.
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
