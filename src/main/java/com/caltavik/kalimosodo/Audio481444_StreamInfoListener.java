/*
 * Listener for one stream metadata lookup on an Audio481444 screen. A result goes to the owner's
 * onMetadataFetched together with the item given at construction. On the two listed error codes,
 * the value stored in lastBadHtml is the url argument.
 */
package com.caltavik.kalimosodo;

/**
 * Shows the item's track info once its stream info arrives. Only error codes -3 and -1 keep the
 * error text.
 */
final class Audio481444_StreamInfoListener
	implements AudioLoadListener.Listener
{
	final Audio481444	owner;
	final AudioItem		item;

	Audio481444_StreamInfoListener( final Audio481444 owner, final AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo( final StreamInfo streamInfo )
	{
		owner.onMetadataFetched( item, streamInfo );
	}

	@Override
	public final void onError( final String url, final int errorCode )
	{
		if ( errorCode == AudioLoadListener.ERROR_NOT_STATUS || errorCode == AudioLoadListener.ERROR_NO_PAGE )
		{
			owner.lastBadHtml = url;
		}
	}
}
