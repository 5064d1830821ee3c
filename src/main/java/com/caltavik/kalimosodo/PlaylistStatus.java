/*
 * Stages and outcomes a playlist manager reports: loading ends fresh, stale, not found, failed or
 * cancelled, and expanding and saving have their own values.
 */
package com.caltavik.kalimosodo;

/**
 * The state of a playlist manager's last load, expansion or save. The managers store its
 * {@code name()} in their preferences and in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
