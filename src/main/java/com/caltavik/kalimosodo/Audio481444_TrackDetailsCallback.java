/*
 * InfoCallback for Audio481444 that writes a details lookup into the owner's track fields and
 * shows DIALOG_TRACK_INFO. Title and description always come from the item given at construction,
 * and trackShoutcast is always cleared. prepareTrackInfoDialog runs after the fields are set and
 * before showingTrackInfo is set.
 */
package com.caltavik.kalimosodo;

final class Audio481444_TrackDetailsCallback
	implements InfoCallback
{
	final Audio481444	owner;
	final AudioItem		item;

	Audio481444_TrackDetailsCallback( final Audio481444 owner, final AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails( final TrackDetails trackDetails )
	{
		// Dialog 3 is removed and the lookup stopped before the track fields are filled and dialog 2
		// is shown.
		owner.removeDialog( Audio481444.DIALOG_GETTING_TRACK_INFO );
		owner.stopTrackInfoTask();
		owner.trackTitle = item.title;
		// Null details still show dialog 2, with empty artist, album and year.
		if ( trackDetails != null )
		{
			owner.trackArtist = trackDetails.artist;
			owner.trackAlbum = trackDetails.album;
			owner.trackYear = trackDetails.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog( Audio481444.DIALOG_TRACK_INFO );
	}
}
