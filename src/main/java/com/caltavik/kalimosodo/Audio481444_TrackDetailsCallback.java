package com.caltavik.kalimosodo;

final class Audio481444_TrackDetailsCallback
	implements InfoCallback
{
	final Audio481444	this$0;
	final AudioItem		val$item;

	Audio481444_TrackDetailsCallback( final Audio481444 audio481444, final AudioItem audioItem )
	{
		this$0 = audio481444;
		val$item = audioItem;
	}

	@Override
	public final void onTrackDetails( final TrackDetails trackDetails )
	{
		// Dialog 3 is removed and the lookup stopped before the track fields are filled and dialog 2
		// is shown.
		this$0.removeDialog( 3 );
		this$0.stopTrackInfoTask();
		this$0.trackTitle = val$item.title;
		// Null details still show dialog 2, with empty artist, album and year.
		if ( trackDetails != null )
		{
			this$0.trackArtist = trackDetails.artist;
			this$0.trackAlbum = trackDetails.album;
			this$0.trackYear = trackDetails.year;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.prepareTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}
}
