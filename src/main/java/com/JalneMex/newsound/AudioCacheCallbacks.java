/*
 * Declares the calls the player screen makes on the bound cache service, each keyed by a track's
 * URL.
 */
package com.JalneMex.newsound;

/**
 * What the player screen calls on the bound AudioCacheService.
 */
public interface AudioCacheCallbacks {
    void selectFile(String newFilename);

    boolean downloadFile(String fromUrl);

    void cancelDownload(String fromUrl);

    boolean deleteCache(String fromUrl);

    CacheItem getCacheItem(String fromUrl);

    boolean isCached(String fromUrl);

    String getFilePath(String fromUrl);
}
