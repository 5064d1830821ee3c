/*
 * Runnable that shows the track-info dialog using only the item's title and description, blanking
 * artist, album, year and shoutcast fields, after removing dialog 3 and stopping the owner's info
 * task.
 */
package com.caltavik.kalimosodo;

final class ShowInfoRunnable implements Runnable {
	final Audio481662 owner;
	final AudioItem item;
	ShowInfoRunnable(final Audio481662 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.trackTitle = this.item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = this.item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
