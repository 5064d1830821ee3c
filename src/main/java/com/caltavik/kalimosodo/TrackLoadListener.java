package com.caltavik.kalimosodo;

final class TrackLoadListener implements AudioLoadListener.Listener {
	final Audio481662 owner;
	final AudioItem item;
	TrackLoadListener(final Audio481662 item_receiver_owner, final AudioItem item_ref) {
		this.owner = item_receiver_owner;
		item = item_ref;
	}

	@Override
	public final void onStreamInfo(final StreamInfo track_data) {
		owner.showTrackInfo(this.item, track_data);
	}

	@Override
	public final void onError(final String source, final int status_code) {
		// Only codes -3 and -1 record the source. Every other error code is ignored.
		if (status_code == -3 || status_code == -1) {
			owner.lastHtmlKey = source;
		}
	}
}
