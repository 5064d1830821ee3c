/*
 * Runnable that swaps the loading dialog for the track info dialog, filling the owner's fields
 * with only the item's title and description and clearing artist, album, year and Shoutcast text.
 */
package com.caltavik.kalimosodo;

final class ShowTrackRunnable implements Runnable {

	final Audio481655 owner;
	final AudioItem item;

	ShowTrackRunnable(Audio481655 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is the loading dialog, dialog 2 shows the track info
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoTask();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// All fields are set before the dialog is prepared and shown.
		this.owner.prepareTrackInfoDialog();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
