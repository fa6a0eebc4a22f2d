/*
 * Marks one URL as downloaded in a saved cache map, working on the IntentService worker thread in
 * the foreground. It prefers the map AudioCacheService has registered and falls back to the file.
 * When neither exists it starts an empty map, then writes the result back to the same file.
 */
package com.JalneMex.newsound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded at PATH,
 * in the foreground, and broadcasts SAVED or ERROR with every extra of the request.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String result = "ERROR";
        String filename = intent.getStringExtra("com.sampledev.newsound.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sampledev.newsound.extra.KEY");
        try {
            // The registered map, when there is one, so that it stays in step with the file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // With no saved file yet, an empty map lets the first download still be
                    // recorded.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setPath(key, intent.getStringExtra("com.sampledev.newsound.extra.PATH"));
            cache.setDownloaded(key, true);
            // Path and flag are set before the status, so a status listener on a registered map
            // sees a complete entry.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
        }
        Intent resultIntent = new Intent("com.sampledev.newsound.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match the reply to its KEY and PATH.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
