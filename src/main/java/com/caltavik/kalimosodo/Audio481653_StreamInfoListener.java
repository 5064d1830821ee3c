package com.caltavik.kalimosodo;

/**
 * Load listener bound to one item that forwards its stream info to the owner.
 */
final class Audio481653_StreamInfoListener implements AudioLoadListener.Listener {

	Audio481653_StreamInfoListener(final Audio481653 paramAudio481653, final AudioItem paramAudioItem) {
		owner = paramAudio481653;
		item = paramAudioItem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int errCode) {
		// Only error codes -3 and -1 store the html in owner.lastBadHtml. Other codes are ignored.
		if ((errCode == -3) || (errCode == -1))
			owner.lastBadHtml = html;
	}
	final Audio481653 owner;
	final AudioItem item;
}
