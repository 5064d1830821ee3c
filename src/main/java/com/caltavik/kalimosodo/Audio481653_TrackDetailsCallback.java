/*
 * Turns a file metadata result for one item into the owner's info dialog. The call order matters:
 * dialog 3 is removed first, stopTrackInfoTask ends the pending lookup, the fields are filled,
 * prepareTrackInfoDialog runs after the fill, and showingTrackInfo is set before showDialog(2).
 * Title and description always come from the item, never from the details, so a null result still
 * shows them.
 */
package com.caltavik.kalimosodo;

final class Audio481653_TrackDetailsCallback implements InfoCallback {

	Audio481653_TrackDetailsCallback(final Audio481653 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the owner's track info from the details, blanking artist, album and year when details
	 * are null. The shoutcast field is always cleared. Then dialog 3 is removed and dialog 2 is
	 * shown.
	 */
	@Override public final void onTrackDetails(final TrackDetails trackDetails) {
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Audio481653 owner;
	final AudioItem item;
}
