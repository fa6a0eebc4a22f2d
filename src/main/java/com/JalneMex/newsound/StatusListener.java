/*
 * A single callback that takes the item's source URL and its new CacheItem status.
 */
package com.JalneMex.newsound;

/**
 * Told of every status change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String fromUrl, CacheItem.Status status);
}
