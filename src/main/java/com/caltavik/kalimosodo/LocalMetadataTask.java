/*
 * Reads a track's metadata on AsyncTask's worker thread with a MediaMetadataRetriever, then hands
 * the TrackDetails, or null on failure, to the callback once the task finishes. The retriever is
 * released whatever the outcome.
 */
package com.caltavik.kalimosodo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the details of a track that is not a packaged asset, started with execute(uri): an http(s)
 * URL or a file path. They reach its InfoCallback on the main thread: null when the track cannot be
 * read.
 */
final class LocalMetadataTask extends LoadTask<String, TrackDetails> {

	private final InfoCallback callback;

	LocalMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Remote URLs use the overload that takes a header map, here an empty one. Anything
			// else is passed as a path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			// Not audio the retriever can read, or not reachable.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing left to do with it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onTrackDetails(details);
	}
}
