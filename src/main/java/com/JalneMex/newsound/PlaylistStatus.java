/*
 * Covers the in-progress states, outcomes, errors and cancellations for loading, expanding and
 * saving a playlist.
 */
package com.JalneMex.newsound;

/**
 * What a playlist service is doing, or how its last request ended.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, EXPANDED, SAVED,
    ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
