package com.caltavik.kalimosodo;

final class Audio481665_StreamInfoListener implements AudioLoadListener.Listener
{
	final AudioItem item;
	final Audio481665 activity;

	@Override
	public final void onStreamInfo(final StreamInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only codes -3 and -1 keep the html on the activity; other errors are dropped.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = html;
		}
	}

	Audio481665_StreamInfoListener(final Audio481665 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
