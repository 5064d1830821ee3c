/*
 * Bridges a stream metadata lookup back to the owner for one item. Results go to showTrackInfo
 * with the item fixed at construction. On failure the owner learns nothing beyond a possible new
 * lastBadHtml value, and no dialog or message is triggered from here.
 */
package com.caltavik.kalimosodo;

/**
 * Load listener bound to one item that forwards its stream info to the owner.
 */
final class Audio481653_StreamInfoListener implements AudioLoadListener.Listener {

	Audio481653_StreamInfoListener(final Audio481653 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only error codes -3 and -1 store the URL in owner.lastBadHtml. Other codes are ignored.
		if ((errorCode == AudioLoadListener.ERROR_NOT_STATUS) || (errorCode == AudioLoadListener.ERROR_NO_PAGE))
			owner.lastBadHtml = url;
	}
	final Audio481653 owner;
	final AudioItem item;
}
