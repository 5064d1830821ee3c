package com.caltavik.kalimosodo;

final class Audio481444_ShowItemInfoRunnable
	implements Runnable
{
	final Audio481444	this$0;
	final AudioItem		val$item;

	Audio481444_ShowItemInfoRunnable( final Audio481444 audio481444, final AudioItem audioItem )
	{
		this$0 = audio481444;
		val$item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same display as Audio481444_TrackDetailsCallback with no details: every detail field blank.
		this$0.removeDialog( 3 );
		this$0.stopTrackInfoTask();
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.prepareTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}
}
