/*
 * Listener for a track's stream load: stream info is passed with the item to the owner's
 * showTrackInfo, while errors only record the url in the owner's lastHtmlKey for two specific
 * codes.
 */
package com.caltavik.kalimosodo;

final class TrackLoadListener implements AudioLoadListener.Listener {
	final Audio481662 owner;
	final AudioItem item;
	TrackLoadListener(final Audio481662 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only codes -3 and -1 record the url. Every other error code is ignored.
		if (errorCode == AudioLoadListener.ERROR_NOT_STATUS || errorCode == AudioLoadListener.ERROR_NO_PAGE) {
			owner.lastHtmlKey = url;
		}
	}
}
