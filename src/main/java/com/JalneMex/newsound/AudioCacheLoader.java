/*
 * Runs on the IntentService worker thread. It reads a saved cache map from an app file and hands
 * it to AudioCacheService under the same filename. It then reports the outcome by a local
 * broadcast whose action ends in the result. A missing file is told apart from any other read
 * failure, so listeners can start fresh instead of treating it as an error.
 */
package com.JalneMex.newsound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, registers its map with AudioCacheService and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.sampledev.newsound.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.sampledev.newsound.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.sampledev.newsound.extra.FILENAME", filename);
        resultIntent.putExtra("com.sampledev.newsound.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.sampledev.newsound.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
