/*
 * Callback that receives looked-up track details, copies them with the item's title and
 * description into the owner's fields, then shows dialog 2 after removing dialog 3 and stopping
 * the info task.
 */
package com.caltavik.kalimosodo;

final class TrackInfoReceiver implements InfoCallback {
	final Audio481662 owner;
	final AudioItem item;
	TrackInfoReceiver(final Audio481662 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails info) {
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.trackTitle = this.item.title;
		// With null details, artist, album and year are set to empty strings, not left from an
		// earlier track.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = this.item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
