package com.caltavik.kalimosodo;

final class Audio481665_TrackDetailsCallback implements InfoCallback
{
	final AudioItem item;
	final Audio481665 activity;

	@Override
	public final void onTrackDetails(final TrackDetails trackInfo) {
		// Dialog 3 is removed before dialog 2 opens. Title and description always come from the
		// item; a null trackInfo blanks artist, album and year.
		activity.removeDialog(3);
		activity.stopTrackInfoTask();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio481665_TrackDetailsCallback(final Audio481665 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
