/*
 * InfoCallback tied to one item that turns a track-details lookup into dialog 2: it stops the
 * owner's track-info task, sets the owner's trackInfo fields from the item and the details, then
 * prepares and shows the dialog.
 */
package com.caltavik.kalimosodo;

final class Audio481665_TrackDetailsCallback implements InfoCallback
{
	final AudioItem item;
	final Audio481665 owner;

	@Override
	public final void onTrackDetails(final TrackDetails details) {
		// Dialog 3 is removed before dialog 2 opens. Title and description always come from the
		// item; null details blank artist, album and year.
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blanked whether or not details arrived, so no value from an earlier dialog
		// stays on the owner.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio481665_TrackDetailsCallback(final Audio481665 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
