package com.caltavik.kalimosodo;

/**
 * Passes stream info for an item to its owner and keeps the stream's URL for certain load errors.
 */
final class AudioLoadCallback implements AudioLoadListener.Listener {
	final Audio481655 owner;
	final AudioItem item;

	AudioLoadCallback(Audio481655 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, final int errorCode) {
		// Only these error codes keep the stream's URL
		if (errorCode == AudioLoadListener.ERROR_NOT_STATUS
				|| errorCode == AudioLoadListener.ERROR_NO_PAGE) {
			// Other error codes leave lastBadHtml as it was.
			this.owner.lastBadHtml = url;
		}
	}
}
