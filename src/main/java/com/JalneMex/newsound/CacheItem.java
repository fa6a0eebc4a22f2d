/*
 * Holds the mutable state of one cached download, as public fields read and written directly by
 * its users; empty() gives the starting state.
 */
package com.JalneMex.newsound;

/**
 * One entry of an AudioCacheMap: where a URL is downloaded to, whether it is, its status and a
 * value the screens may keep with it.
 */
public class CacheItem {
    /**
     * READY is the starting status, before the URL is queued.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Starts as an empty string rather than null, so callers can read it without a null check.
     */
    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int value;

    /** A new item with no path, not downloaded and READY. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
