/*
 * Performs queued download requests on IntentService's single worker thread, while CANCEL intents
 * are marked on the main thread through the shared cancelledUrls set. onHandleIntent checks the
 * request, sends DOWNLOADING, opens the connection, rejects bad status codes and unwanted content
 * types, then calls copy, which polls cancelledUrls and sends PROGRESS. Finally, exactly one
 * ERROR, CANCELLED or DOWNLOADED broadcast is built through newBroadcast, so every broadcast names
 * its request.
 */
package com.JalneMex.newsound;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the URL of each request to the path AudioCacheService chose for it, one request at a
 * time. The bytes go to a temporary file next to that path, which is renamed to it only when the
 * download is complete, so no partial file is left behind. Every request ends with one DOWNLOADED,
 * CANCELLED or ERROR broadcast, which AudioCacheService counts to leave the foreground.
 * OVERWRITE and TIMESTAMP are not read: the service sends OVERWRITE false only after it has
 * decided to download, to a free path it just made.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.sampledev.newsound.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.sampledev.newsound.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.sampledev.newsound.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.sampledev.newsound.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.sampledev.newsound.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.sampledev.newsound.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.sampledev.newsound.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.sampledev.newsound.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.sampledev.newsound.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.sampledev.newsound.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.sampledev.newsound.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sampledev.newsound.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sampledev.newsound.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.sampledev.newsound.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.sampledev.newsound.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.sampledev.newsound.extra.ERROR_MESSAGE";

    // Least time between two PROGRESS broadcasts of one download
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /**
     * Used for both connecting and each read, so a server that stops sending ends the request in
     * ERROR instead of blocking the queue.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * URLs a CANCEL was received for. onStartCommand adds them on the main thread and the worker
     * loop reads them. A URL is forgotten when its CANCEL intent comes up in the queue, which is
     * after every request for it that was queued before the CANCEL.
     */
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A CANCEL is marked here, on the main thread, because the worker thread is busy with the
     * download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUrl != null) cancelledUrls.add(fromUrl);
        }
        // The CANCEL intent is also queued by the superclass, which is how it later reaches
        // onHandleIntent and is forgotten.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no URL to report on, so no broadcast is sent.
        if (intent == null) return;
        String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The CANCEL itself sends nothing; the request it stopped reports CANCELLED instead.
            if (fromUrl != null) cancelledUrls.remove(fromUrl);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing URL or path still ends in an ERROR broadcast, keeping one final broadcast per
        // request.
        if (fromUrl == null || fromUrl.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_ERROR, intent)
                    .putExtra(EXTRA_ERROR_MESSAGE, "No URL or path to download: " + fromUrl));
            return;
        }
        // Cancelled while still queued
        if (cancelledUrls.contains(fromUrl)) {
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_CANCELLED, intent));
            return;
        }
        // Sent only after the checks above, so a request rejected there never reports DOWNLOADING.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_DOWNLOADING, intent));
        File file = new File(toPath);
        File tempFile = null;
        HttpURLConnection connection = null;
        String errorMessage = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUrl).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int responseCode = connection.getResponseCode();
            // The content type is compared without parameters such as ";charset=utf-8".
            String mimeType = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "Audio/MPEG", which then matches
            // "audio/mpeg" in the list because the comparison ignores case.
            if (mimeType != null) mimeType = mimeType.split(";")[0].trim();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // A status such as 404 yields "HTTP 404 Not Found: " plus the URL, and the response
            // body is never read.
            if (responseCode < 200 || responseCode >= 300) {
                errorMessage = "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUrl;
            } else if (mimeType != null && unacceptableMimeTypes != null && containsIgnoreCase(unacceptableMimeTypes, mimeType)) {
                errorMessage = "Unacceptable content type " + mimeType + ": " + fromUrl;
            } else {
                // The temporary file is placed in the target's own directory, so the final
                // renameTo is a move within that directory.
                tempFile = File.createTempFile("download", ".part", file.getParentFile());
                // getContentLength is -1 when the length is unknown; clamping it to 0 means the
                // total-reached PROGRESS never fires for such a response, since bytesRead is above
                // 0 after any read.
                cancelled = !copy(connection.getInputStream(), tempFile, intent, Math.max(connection.getContentLength(), 0));
                // After a cancel the rename is skipped, and the partial file is removed in the
                // finally block.
                if (!cancelled && !tempFile.renameTo(file)) {
                    errorMessage = "Unable to rename " + tempFile.getPath() + " to " + toPath;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any failure must still end the request with a broadcast, or the service would wait
            // for it forever. A URL that is not http(s) gives a ClassCastException.
            errorMessage = e.toString();
        } finally {
            if (connection != null) connection.disconnect();
            // Gone after a successful rename; otherwise it is the partial download.
            if (tempFile != null) tempFile.delete();
        }
        // An error takes precedence: cancelled is only true when copy returned normally, so the
        // two cannot both be set by the copy itself.
        if (errorMessage != null) {
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_ERROR, intent)
                    .putExtra(EXTRA_ERROR_MESSAGE, errorMessage));
        } else if (cancelled) {
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_CANCELLED, intent));
        } else {
            Intent downloadedIntent = newBroadcast(BROADCAST_DOWNLOADED, intent);
            // The autoplay extras are passed on only in DOWNLOADED; an absent flag becomes false.
            downloadedIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) downloadedIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Copies the response to the temporary file and broadcasts PROGRESS at most every
     * PROGRESS_INTERVAL_MILLIS, and once more when the total is reached. Returns false when the
     * URL was cancelled meanwhile.
     */
    private boolean copy(InputStream input, File tempFile, Intent request, long totalBytes) throws IOException {
        String fromUrl = request.getStringExtra(EXTRA_FROM_URI);
        OutputStream output = new FileOutputStream(tempFile);
        try {
            byte[] buffer = new byte[8192];
            long bytesRead = 0;
            long nextProgressTime = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The cancel check comes after each read and before the write, so at most one more
                // buffer is fetched after a cancel.
                if (cancelledUrls.contains(fromUrl)) return false;
                output.write(buffer, 0, count);
                bytesRead += count;
                long now = SystemClock.elapsedRealtime();
                // nextProgressTime starts at 0, so the first chunk always reports. For a
                // 100000-byte body, later chunks report at most every 500 ms, and the chunk that
                // reaches 100000 reports regardless of the time.
                if (now >= nextProgressTime || bytesRead == totalBytes) {
                    nextProgressTime = now + PROGRESS_INTERVAL_MILLIS;
                    broadcastManager.sendBroadcast(newBroadcast(BROADCAST_PROGRESS, request)
                            .putExtra(EXTRA_PROGRESS_BYTES, bytesRead)
                            .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
                }
            }
            // A cancel that arrives during the last read is still honoured, so the file is not
            // renamed into place.
            return !cancelledUrls.contains(fromUrl);
        } finally {
            output.close();
            input.close();
        }
    }

    private static boolean containsIgnoreCase(ArrayList<String> list, String value) {
        for (String item : list) {
            // value is never null here because the caller checks mimeType; a null list entry just
            // does not match.
            if (value.equalsIgnoreCase(item)) return true;
        }
        return false;
    }

    /**
     * Every broadcast carries the URL, the path and the cache filename of its request.
     */
    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, since an intent matches a filter only
        // when the filter holds every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }
}
