/*
 * Holds one cache entry's mutable fields: where the copy lives, whether it is complete, its state
 * and its progress.
 */
package com.caltavik.kalimosodo;

/**
 * One entry of an {@link AudioCacheMap}: the cached copy of the audio at one URI.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Whether the file at {@link #path} holds the whole download (AudioCacheService.setItemFlag). */
    public boolean downloaded;
    /** The full path of the cached file, empty while none was chosen. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Returns a new entry on each call, with state NONE, an empty path and downloaded false.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
