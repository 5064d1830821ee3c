package com.caltavik.kalimosodo;

import android.widget.Toast;

final class Audio481444_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio481444	this$0;

	Audio481444_TrackInfoErrorRunnable( final Audio481444 audio481444 )
	{
		this$0 = audio481444;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
		Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
	}
}
