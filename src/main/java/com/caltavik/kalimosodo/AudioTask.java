/*
 * Declares only the listener type through which cache entry state changes are reported, by file.
 */
package com.caltavik.kalimosodo;

/**
 * The role of AudioCacheService as the screens hold it; its listener hears each cache entry's
 * state change.
 */
public interface AudioTask {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }
}
