/*
 * A single callback through which a metadata read hands back its result.
 */
package com.caltavik.kalimosodo;

/**
 * Receives, on the main thread, the details that AssetMetadataTask or LocalMetadataTask read;
 * null when the file could not be read.
 */
interface InfoCallback {
	void onTrackDetails(TrackDetails details);
}
