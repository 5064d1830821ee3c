/*
 * Answers two questions about caching; both methods return constant true.
 */
package com.caltavik.kalimosodo;

/**
 * The switches AudioCacheService and the screens' cache sync read. The app has no setting that
 * turns them off, so both are on.
 */
public final class CacheSettings {

    /** Whether files are downloaded into the cache and cached files are trusted. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether the cache sync requests queued downloads again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
