/*
 * Immutable holder for one reading of a stream's status; the package-visible fields are set once
 * in the constructor, and a single shared empty instance stands for having no data.
 */
package com.caltavik.kalimosodo;

/**
 * A live stream's status as its server's Shoutcast-style /7.html page gives it: listener counts,
 * whether the stream is up (streamStatus 0 means offline, any other value online), the bitrate in
 * kbit/s and the song playing now.
 */
final class StreamInfo {

	/** The one "no stream info" instance; callers compare with it by reference. */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	/**
	 * Stores each value as given with no range checks, so the caller decides what a missing number
	 * becomes.
	 */
	StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * Returns the same object on every call, which is what makes the reference comparison work.
	 */
	static StreamInfo empty() {
		return EMPTY;
	}

	/** The song playing now; "" when the server names none, never null. */
	String getSongTitle() {
		return songTitle;
	}
}
