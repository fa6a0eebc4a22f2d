/*
 * Exercises AudioCacheService's cache files and broadcasts, with AppRunner as the host. Every
 * AudioCache broadcast with one of the listed actions is collected in received, and find looks one
 * up by action and extra value. The tests drive the service both through its methods and through
 * onStartCommand intents. They then call run or runUntil so that the helper services and
 * background work it starts finish before the assertions. setUp gives each test the current
 * service instance, and tearDown destroys it so the next test meets a new one.
 */
package com.JalneMex.newsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache jobs through AudioCacheService as the app uses it. FileDownloader's part is played by
 * the tests: its start is taken off the queue and its DOWNLOADED broadcast is sent from here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are built from this prefix, as in P + "AudioCache.broadcast.SAVED"
     * and E + "TO_PATH".
     */
    private static final String P = "com.sampledev.newsound.";
    private static final String E = P + "extra.";
    private final AppRunner runner = new AppRunner();
    /**
     * Initialised after runner, whose constructor has cleared the LocalBroadcastManager singleton,
     * so this is the instance the service under test will also get.
     */
    private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(runner.app);
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AudioCacheService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"SAVED", "DELETED", "ERROR", "DOWNLOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent that carries categories matches only a filter that has all of them, so the
        // default category is added to accept broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(receiver, filter);
        service = runner.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        runner.destroy(AudioCacheService.class);
        broadcasts.unregisterReceiver(receiver);
    }

    @Test
    public void saveCacheWritesTheFileThatLoadCacheBringsBackInANewInstance() {
        // SAVE_CACHE below carries no file name; the SAVED broadcast naming saveload.dat shows
        // that it writes to the file selected here.
        service.selectFile("saveload.dat");
        runner.run();
        String url = "http://127.0.0.1/saveload.wav";
        String path = download(url).getStringExtra(E + "TO_PATH");
        // This entry has both a value and a status set directly, so the read-back can check that
        // both survive the write.
        service.setItemValueWithStatus("http://127.0.0.1/other.wav", 5, CacheItem.Status.ERROR);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runner.run();
        assertNotNull(find("SAVED", "FILENAME", "saveload.dat"));

        // The instance is destroyed and the file's registration is set to null before a new
        // instance loads it, so what follows checks the copy read back from the file.
        runner.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("saveload.dat", null);
        service = runner.service(AudioCacheService.class);
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(E + "FILENAME", "saveload.dat"), 0, 1);
        runner.run();
        // The loaded map is registered; selecting its file now adopts it without another load.
        service.selectFile("saveload.dat");
        assertEquals(path, service.getFilePath(url));
        // The downloaded entry reads back as QUEUED, because only the FileDownloader request was
        // made and no DOWNLOADED broadcast was sent for it.
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(url).status);
        CacheItem other = service.getCacheItem("http://127.0.0.1/other.wav");
        assertEquals(CacheItem.Status.ERROR, other.status);
        assertEquals(5, other.value);
    }

    @Test
    public void selectFileSavesTheOldFileAndLoadsTheNewOne() throws IOException {
        // Two cache files are prepared directly through AudioCacheMap, each with one entry of a
        // different status, so the assertions can tell which file's contents are in memory.
        AudioCacheMap a = new AudioCacheMap(8, null);
        a.setStatus("http://127.0.0.1/a.wav", CacheItem.Status.DOWNLOADED);
        a.write(runner.app, "select-a.dat");
        AudioCacheMap b = new AudioCacheMap(8, null);
        b.setStatus("http://127.0.0.1/b.wav", CacheItem.Status.ERROR);
        b.write(runner.app, "select-b.dat");

        // Before any file is chosen: the first file chosen takes this entry in.
        service.setItemStatus("http://127.0.0.1/early.wav", CacheItem.Status.CANCELLED);
        service.selectFile("select-a.dat");
        runner.run();
        service.selectFile("select-b.dat");
        runner.run();

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem("http://127.0.0.1/b.wav").status);
        // a.wav is absent, so selecting select-b.dat replaced the in-memory map instead of merging
        // into it.
        assertFalse(service.hasEntry("http://127.0.0.1/a.wav"));
        // Reading select-a.dat back shows that the switch wrote the old map out, including the
        // entry set before any file was chosen.
        AudioCacheMap saved = AudioCacheMap.read(runner.app, "select-a.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus("http://127.0.0.1/a.wav"));
        assertEquals(CacheItem.Status.CANCELLED, saved.getStatus("http://127.0.0.1/early.wav"));
    }

    @Test
    public void prefetchAndMergeTakesInAnotherFileAndDeletesIt() throws IOException {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus("http://127.0.0.1/both.wav", CacheItem.Status.DOWNLOADED);
        old.setStatus("http://127.0.0.1/old.wav", CacheItem.Status.DOWNLOADED);
        old.write(runner.app, "merge-old.dat");
        service.selectFile("merge-current.dat");
        runner.run();
        // This is set after selection, so the in-memory entry for both.wav differs from the one in
        // the file about to be merged.
        service.setItemStatus("http://127.0.0.1/both.wav", CacheItem.Status.ERROR);

        service.prefetchAndMerge("merge-old.dat");
        File file = runner.app.getFileStreamPath("merge-old.dat");
        // The merge finishes asynchronously, and the deletion of its source file is the condition
        // waited for.
        assertTrue(runner.runUntil(() -> !file.exists(), 5000));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("http://127.0.0.1/old.wav").status);
        // The in-memory entry wins over the file's.
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem("http://127.0.0.1/both.wav").status);
        // A second request for the file that is now gone records no service start at all.
        service.prefetchAndMerge("merge-old.dat");
        assertNull(shadowOf(runner.app).getNextStartedService());
    }

    @Test
    public void deleteRemovesADownloadedFileOrReportsWhyNot() throws IOException {
        String okUrl = "http://127.0.0.1/delete-ok.wav";
        String stuckUrl = "http://127.0.0.1/delete-stuck.wav";
        Intent ok = download(okUrl);
        Intent stuck = download(stuckUrl);
        // The two reserved paths are prepared differently: a plain file for one, and for the other
        // a non-empty directory, which a single File.delete cannot remove.
        File file = new File(ok.getStringExtra(E + "TO_PATH"));
        File directory = new File(stuck.getStringExtra(E + "TO_PATH"));
        assertTrue(file.createNewFile());
        assertTrue(new File(directory, "inside").mkdirs());
        // Both entries are marked downloaded through the broadcast FileDownloader would send, so
        // isCached holds for each before deletion.
        downloaded(ok);
        downloaded(stuck);

        // One deletion goes through a DELETE intent and the other through deleteCache, so both
        // routes are covered.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE")
                .putExtra(E + "FROM_URI", okUrl), 0, 1);
        // deleteCache returns true although this directory is never removed; the failure arrives
        // later as an ERROR broadcast.
        assertTrue(service.deleteCache(stuckUrl));
        assertTrue(runner.runUntil(() -> find("DELETED", "FROM_URI", okUrl) != null
                && find("ERROR", "FILE", stuckUrl) != null, 5000));
        assertFalse(file.exists());
        assertFalse(service.isCached(okUrl));
        assertTrue(service.isCached(stuckUrl));
        assertEquals(runner.app.getString(R.string.unable_to_delete_file, directory.getPath()),
                find("ERROR", "FILE", stuckUrl).getStringExtra(E + "ERROR_MESSAGE"));
        // The directory is removed here, inner entry first, since the service could not remove it.
        new File(directory, "inside").delete();
        directory.delete();
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThereByTheUpdater() throws IOException {
        service.selectFile("update-current.dat");
        runner.run();
        String url = "http://127.0.0.1/update.wav";
        // The autoplay request is a broadcast PendingIntent whose action is looked for among the
        // application's sent broadcasts below.
        PendingIntent autoplay = PendingIntent.getBroadcast(runner.app, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // AUDIO_CACHE_FILENAME names a file other than the selected one, so the entry must be
        // recorded there and not in memory.
        broadcasts.sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(E + "FROM_URI", url)
                .putExtra(E + "TO_PATH", "/music/update.wav")
                .putExtra(E + "AUDIO_CACHE_FILENAME", "update-other.dat")
                .putExtra(E + "AUTOPLAY", true)
                .putExtra(E + "AUTOPLAY_INTENT", autoplay));

        assertTrue(runner.runUntil(() -> find("DOWNLOADED", "FROM_URI", url) != null, 5000));
        assertEquals("/music/update.wav", find("DOWNLOADED", "FROM_URI", url).getStringExtra(E + "TO_PATH"));
        assertEquals("test.AUTOPLAY", shadowOf(runner.app).getBroadcastIntents().get(0).getAction());
        assertFalse(service.hasEntry(url));
        AudioCacheMap other = AudioCacheMap.read(runner.app, "update-other.dat");
        assertTrue(other.isDownloaded(url));
        assertEquals("/music/update.wav", other.getPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(url));
    }

    @Test
    public void theMapGivesFreePathsAndEvictsTheLeastRecentlyUsedWithItsFile() throws IOException {
        // A name unique to this run keeps the paths from meeting files left in the cache directory
        // by earlier runs.
        String name = "lru" + System.nanoTime();
        String first = "http://127.0.0.1/one/" + name + ".wav";
        Intent request = download(first);
        String path = request.getStringExtra(E + "TO_PATH");
        // The reserved path is the cache directory plus the URL's last path segment, here name +
        // ".wav".
        assertEquals(new File(service.getCacheDirectory(), name + ".wav").getPath(), path);
        // Same file name, and the path is taken by the first entry.
        assertEquals(new File(service.getCacheDirectory(), name + "-1.wav").getPath(),
                download("http://127.0.0.1/two/" + name + ".wav").getStringExtra(E + "TO_PATH"));
        // A real file is created at the first path so that eviction has something to delete.
        assertTrue(new File(path).createNewFile());
        downloaded(request);

        // With the two download entries already present, the default-size number of fillers
        // overfills the map; the assertions show the first download evicted while filler0 stays.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("http://127.0.0.1/filler" + i, CacheItem.Status.READY);
        }
        runner.run();
        assertFalse(service.hasEntry(first));
        assertTrue(service.hasEntry("http://127.0.0.1/filler0"));
        assertFalse(new File(path).exists());
        // The DELETED broadcast carries the path of the evicted entry's file.
        assertEquals(path, find("DELETED", "FROM_URI", first).getStringExtra(E + "TO_PATH"));
    }

    /** Starts a download as the screen does and takes FileDownloader's request off the queue. */
    private Intent download(String url) {
        // The test fails at once if downloadFile refuses the URL, and the next recorded start must
        // be FileDownloader's.
        assertTrue(service.downloadFile(url));
        Intent request = shadowOf(runner.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        return request;
    }

    /** What FileDownloader broadcasts when the request is done. */
    private void downloaded(Intent request) {
        // The request's own extras are copied over, so the broadcast carries the same FROM_URI and
        // TO_PATH that the service chose.
        broadcasts.sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
        runner.run();
    }

    /**
     * Returns the first received broadcast that matches, or null. action is the part after
     * "AudioCache.broadcast." and extra is the part after the extra prefix.
     */
    private Intent find(String action, String extra, String value) {
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                    && value.equals(intent.getStringExtra(E + extra))) {
                return intent;
            }
        }
        return null;
    }
}
