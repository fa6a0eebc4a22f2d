/*
 * Runs real downloads from a local TrackServer through AudioCacheService and FileDownloader, with
 * AppRunner delivering the started services. As broadcasts pass, a receiver records three things:
 * the progress notification at each PROGRESS, whether an AudioCacheSaver start for this test's
 * cache file already exists when DOWNLOADED arrives, and the FILE extra of every ERROR. Each test
 * starts downloads through the service's public methods and waits with runUntil on the cache
 * items' state. It then checks the files, those recorded values, and that the service left the
 * foreground.
 */
package com.JalneMex.newsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Downloads to the cache as the app asks for them: through AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * This is the file the first test selects, and the receiver matches AudioCacheSaver starts
     * against it.
     */
    private static final String CACHE_FILE = "downloader-test.cache";

    private TrackServer server;
    private AppRunner runner;
    private AudioCacheService service;
    private Notification progressNotification;
    private boolean savingOnDownloaded;
    private final List<String> errorMessages = new ArrayList<>();

    /** Registered after the service's receivers, so it sees what each broadcast made of it. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith("FileDownloader.broadcast.PROGRESS")) {
                NotificationManager manager = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification is read as each broadcast arrives, so the value kept at the end
                // is the last progress shown.
                progressNotification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            } else if (action.endsWith("AudioCache.broadcast.DOWNLOADED")) {
                // Every recorded start is scanned and |= keeps the flag once set, so a saver start
                // made at any earlier point counts.
                for (Intent started : shadowOf(runner.app).getAllStartedServices()) {
                    savingOnDownloaded |= started.getComponent().getClassName().equals(AudioCacheSaver.class.getName())
                            && CACHE_FILE.equals(started.getStringExtra("com.sampledev.newsound.extra.FILENAME"));
                }
            } else {
                // Given the filter, any other action is ERROR, and its FILE extra holds the text
                // the tests search.
                errorMessages.add(intent.getStringExtra("com.sampledev.newsound.extra.FILE"));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new TrackServer(0);
        runner = new AppRunner();
        service = runner.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("com.sampledev.newsound.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.sampledev.newsound.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.sampledev.newsound.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(runner.app).unregisterReceiver(receiver);
        runner.destroy(AudioCacheService.class);
        // FileDownloader is destroyed as well, since the tests create it through the runner or
        // deliverToDownloader.
        runner.destroy(FileDownloader.class);
        server.close();
    }

    @Test
    public void downloadFileCachesTheFileShowingProgressThenSavesTheCache() throws Exception {
        service.selectFile(CACHE_FILE);
        String url = server.url("/track1.wav");

        assertTrue(service.downloadFile(url));
        assertTrue(runner.runUntil(() -> service.isCached(url), 10000));

        // The cached file must equal TrackServer.wav(500) byte for byte, and the last progress
        // notification must show that length as both its maximum and its progress.
        byte[] track = TrackServer.wav(500);
        assertArrayEquals(track, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals(track.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(track.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        // The service has left the foreground, and a saver start for CACHE_FILE had already been
        // recorded when DOWNLOADED arrived.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(savingOnDownloaded);
    }

    @Test
    public void enqueueDownloadFollowsARedirectAndSendsTheAutoplayIntent() throws Exception {
        String url = server.url("/moved.wav");
        Intent play = new Intent("com.JalneMex.newsound.test.PLAY");
        PendingIntent autoplay = PendingIntent.getBroadcast(runner.app, 0, play, PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.enqueueDownload(url, false, true, autoplay));
        assertTrue(runner.runUntil(() -> service.isCached(url), 10000));

        // The cached bytes are the same 500 track bytes, so the redirect from /moved.wav was
        // followed through to audio.
        assertArrayEquals(TrackServer.wav(500), Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertTrue(shadowOf(runner.app).getBroadcastIntents().stream().anyMatch(sent -> play.getAction().equals(sent.getAction())));
    }

    @Test
    public void htmlOrAnHttpErrorEndsInErrorWithAMessage() {
        String page = server.url("/page.html");
        String missing = server.url("/missing.mp3");

        assertTrue(service.downloadFile(page));
        assertTrue(service.downloadFile(missing));
        assertTrue(runner.runUntil(() -> service.getCacheItem(page).status == CacheItem.Status.ERROR
                && service.getCacheItem(missing).status == CacheItem.Status.ERROR, 10000));

        // The checks rely on the errors arriving in request order: the page first, then the
        // missing file.
        assertEquals(2, errorMessages.size());
        assertTrue(errorMessages.get(0), errorMessages.get(0).contains("text/html"));
        assertTrue(errorMessages.get(1), errorMessages.get(1).contains("404"));
        // Neither failed download leaves a file at its reserved path.
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(new File(service.getFilePath(missing)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadEndsARunningAndAQueuedDownloadLeavingNoFile() throws Exception {
        String running = server.url("/slow.wav");
        String queued = server.url("/queued.wav");
        assertTrue(service.downloadFile(running));
        assertTrue(service.downloadFile(queued));
        // The cache directory is listed once both requests exist, so the comparison below shows
        // that the cancels leave no extra or partial file.
        String[] files = new File(service.getCacheDirectory()).list();
        // Android hands each intent over at once, not after the download before it has ended as
        // the runner would; the main looper alone then brings the progress of the running one.
        deliverToDownloader();
        long end = System.currentTimeMillis() + 10000;
        // Only the main looper is idled here, which delivers the running download's PROGRESS
        // broadcast; the loop ends on the first notification or after ten seconds.
        while (progressNotification == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(running).status);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(queued).status);

        // The cancels are recorded as service starts, and deliverToDownloader hands them over
        // while the first download is still running.
        service.cancelDownload(running);
        service.cancelDownload(queued);
        deliverToDownloader();
        assertTrue(runner.runUntil(() -> service.getCacheItem(running).status == CacheItem.Status.CANCELLED
                && service.getCacheItem(queued).status == CacheItem.Status.CANCELLED, 10000));

        Arrays.sort(files);
        String[] filesAfter = new File(service.getCacheDirectory()).list();
        Arrays.sort(filesAfter);
        // Both listings are sorted so that order is ignored; equal names before and after mean
        // that no file was left behind.
        assertArrayEquals(files, filesAfter);
        assertTrue(shadowOf(service).isForegroundStopped());
        // A cancel holds only for the requests made before it.
        assertTrue(service.downloadFile(queued));
        assertTrue(runner.runUntil(() -> service.isCached(queued), 10000));
    }

    /**
     * Passes every recorded start straight to one FileDownloader instance with start id 0, without
     * AppRunner's one-at-a-time delivery and idling.
     */
    private void deliverToDownloader() {
        FileDownloader downloader = runner.service(FileDownloader.class);
        Intent intent;
        while ((intent = shadowOf(runner.app).getNextStartedService()) != null) {
            downloader.onStartCommand(intent, 0, 0);
        }
    }
}
