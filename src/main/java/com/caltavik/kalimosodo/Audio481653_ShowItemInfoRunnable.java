/*
 * Opens the owner's info dialog for one item straight from the item's own data, with no lookup
 * involved. run keeps a fixed order: dialog 3 is dropped and stopTrackInfoTask is called before
 * any field is written, and showingTrackInfo is set just before showDialog(2), after
 * prepareTrackInfoDialog.
 */
package com.caltavik.kalimosodo;

final class Audio481653_ShowItemInfoRunnable implements Runnable {

	Audio481653_ShowItemInfoRunnable(final Audio481653 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Every other track info field is
	 * blanked before the dialog opens.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Audio481653 owner;
	final AudioItem item;
}
