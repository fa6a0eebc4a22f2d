/*
 * Runs each save request on the IntentService worker thread as a foreground service. It writes the
 * map AudioCacheService holds for the filename through AudioCacheMap.write, then broadcasts the
 * result action. The notification built here is shared with AudioCacheUpdater.
 */
package com.JalneMex.newsound;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file, in the foreground, and broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What the saver and the updater show while in the foreground. */
    static Notification notification(Context context) {
        // Posts to the channel "audio_cache", which must exist for the notification to show on
        // Android versions that use channels.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service goes to the foreground before the write, so the process is less likely to be
        // stopped midway.
        startForeground(NOTIFICATION_ID, notification(this));
        String filename = intent.getStringExtra("com.sampledev.newsound.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the filename or when the write throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
            }
        }
        Intent resultIntent = new Intent("com.sampledev.newsound.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.sampledev.newsound.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
