/*
 * Immutable set of three tags pulled from a MediaMetadataRetriever whose data source the caller
 * has already set.
 */
package com.caltavik.kalimosodo;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file shown in the track info dialog. A tag the file lacks is null.
 */
final class TrackDetails {

	final String artist;
	final String album;
	final String year;

	TrackDetails(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags of the retriever's data source; the year falls back to the date tag. */
	static TrackDetails read(MediaMetadataRetriever retriever) {
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Some files carry only a date tag; if both tags are absent, the year stays null.
		if (year == null) {
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		// Artist and album have no fallback, so either may be null.
		return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
	}
}
