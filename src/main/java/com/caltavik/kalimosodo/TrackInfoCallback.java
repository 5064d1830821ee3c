/*
 * Receives track details for one item and shows them: closes the loading dialog, stops the owner's
 * track info task, copies title and description from the item and artist, album and year from the
 * details, then opens the track info dialog.
 */
package com.caltavik.kalimosodo;

final class TrackInfoCallback implements InfoCallback {

	final Audio481655 owner;
	final AudioItem item;

	TrackInfoCallback(Audio481655 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		// Dialog 3 is the loading dialog, dialog 2 shows the track info
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoTask();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (details != null) {
			this.owner.trackInfoArtist = details.artist;
			this.owner.trackInfoAlbum = details.album;
			this.owner.trackInfoYear = details.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.prepareTrackInfoDialog();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
