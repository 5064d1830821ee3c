package com.caltavik.kalimosodo;

/**
 * Shows val$item's track info once its stream info arrives. Only error codes -3 and -1 keep the
 * error text.
 */
final class Audio481444_StreamInfoListener
	implements AudioLoadListener.Listener
{
	final Audio481444	this$0;
	final AudioItem		val$item;

	Audio481444_StreamInfoListener( final Audio481444 audio481444, final AudioItem audioItem )
	{
		this$0 = audio481444;
		val$item = audioItem;
	}

	@Override
	public final void onStreamInfo( final StreamInfo streamInfo )
	{
		this$0.onMetadataFetched( val$item, streamInfo );
	}

	@Override
	public final void onError( final String s, final int i )
	{
		if ( i == -3 || i == -1 )
		{
			this$0.lastBadHtml = s;
		}
	}
}
