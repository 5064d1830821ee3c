/*
 * Runnable that replaces dialog 3 with dialog 2 for one item: it stops the owner's track-info
 * task, fills the owner's trackInfo fields from the item's title and description alone, then
 * prepares and shows the dialog.
 */
package com.caltavik.kalimosodo;

final class Audio481665_ShowItemInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio481665 owner;

	@Override
	public final void run() {
		// Same fields as the track-info callback, but with no lookup result, so every looked-up
		// field is blank.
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

	Audio481665_ShowItemInfoRunnable(final Audio481665 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
