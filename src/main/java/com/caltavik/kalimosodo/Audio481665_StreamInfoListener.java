/*
 * Listener tied to one item: stream info goes with that item to the owner's showTrackInfo, while a
 * failed load may leave its URL in the owner's lastBadHtml.
 */
package com.caltavik.kalimosodo;

final class Audio481665_StreamInfoListener implements AudioLoadListener.Listener
{
	final AudioItem item;
	final Audio481665 owner;

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only codes -3 and -1 keep the URL on the owner; other errors are dropped.
		if (errorCode == AudioLoadListener.ERROR_NOT_STATUS || errorCode == AudioLoadListener.ERROR_NO_PAGE) {
			owner.lastBadHtml = url;
		}
	}

	Audio481665_StreamInfoListener(final Audio481665 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
