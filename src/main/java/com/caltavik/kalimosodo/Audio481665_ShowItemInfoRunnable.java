package com.caltavik.kalimosodo;

final class Audio481665_ShowItemInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio481665 activity;

	@Override
	public final void run() {
		// Same fields as the track-info callback, but with no lookup result, so every looked-up
		// field is blank.
		activity.removeDialog(3);
		activity.stopTrackInfoTask();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio481665_ShowItemInfoRunnable(final Audio481665 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
