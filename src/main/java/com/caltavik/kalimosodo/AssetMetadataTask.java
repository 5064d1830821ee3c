/*
 * The worker-thread half points a MediaMetadataRetriever at the descriptor and builds TrackDetails
 * from it, and any RuntimeException there counts as unreadable. The retriever is released in
 * finally, whatever the outcome.
 */
package com.caltavik.kalimosodo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the details of a packaged asset, started with execute(getAssets().openFd(path)), and
 * hands them to its InfoCallback on the main thread: null when the asset cannot be read. The
 * descriptor is closed when done.
 */
final class AssetMetadataTask extends LoadTask<AssetFileDescriptor, TrackDetails> {

	private final InfoCallback callback;

	AssetMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length pick the asset's bytes out of the larger file behind the
			// descriptor, which is the application package itself.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			// Not audio the retriever can read.
			return null;
		} finally {
			try {
				retriever.release();
				fd.close();
			} catch (IOException e) {
				// Nothing left to do with either.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onTrackDetails(details);
	}
}
