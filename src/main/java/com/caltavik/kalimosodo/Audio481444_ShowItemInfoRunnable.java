/*
 * Runnable for Audio481444 that shows the track info dialog from the item alone; this owner keeps
 * its dialog text in trackTitle, trackArtist and the other track fields. It closes the progress
 * dialog and calls stopTrackInfoTask before filling them.
 */
package com.caltavik.kalimosodo;

final class Audio481444_ShowItemInfoRunnable
	implements Runnable
{
	final Audio481444	owner;
	final AudioItem		item;

	Audio481444_ShowItemInfoRunnable( final Audio481444 owner, final AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same display as Audio481444_TrackDetailsCallback with no details: every detail field blank.
		owner.removeDialog( Audio481444.DIALOG_GETTING_TRACK_INFO );
		owner.stopTrackInfoTask();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog( Audio481444.DIALOG_TRACK_INFO );
	}
}
