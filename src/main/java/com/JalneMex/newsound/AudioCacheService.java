/*
 * Keeps an in-memory map of audio download entries, keyed by source URL, for the currently
 * selected cache file. It keeps that map in step with separate downloader, saver, loader and
 * updater services through in-process local broadcasts. Callers request downloads, cancellations,
 * deletions, saves and loads through public methods or start commands, and each request goes out
 * as an intent. The matching inner receiver applies the result to the current map and
 * re-broadcasts it as an AudioCache event. Maps are shared through a static registry keyed by
 * filename. A foreground notification stays up while the active-download counter is above zero,
 * and reaching zero triggers a save of any pending change.
 */
package com.JalneMex.newsound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Static registry from cache filename to its map, shared by every instance in the process. It
     * stays null until the first registerCache call, so every reader checks for null first.
     * ConcurrentHashMap allows reads and writes from several threads without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Current cache filename
    private String currentFilename = "";
    // Filename to load once any pending save is complete
    private String pendingFilename = "";
    // Filename currently being loaded, if any
    private String loadingFilename;
    // Filename currently being saved, if any
    private String savingFilename;
    /**
     * Current AudioCacheMap.
     */
    private AudioCacheMap currentCache;
    /**
     * Millisecond stamps compared by isChangePending. lastChangeTime moves on every status change
     * and after a load or merge. lastSaveTime moves only when a SAVED result arrives, to the time
     * that save started (saveStartTime), so a change made while it ran stays pending, and a
     * cancelled or failed save leaves the change pending and the next saveIfChanged tries again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Obtained in onCreate. Progress updates for the download notification are posted through it.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so each progress update edits the
     * same builder instead of starting from scratch.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started through showForegroundNotification whose final result has not yet
     * been handled. When a result brings it to zero, the service saves pending changes and leaves
     * the foreground. Each decrement site clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Each receiver field is null while unregistered. onCreate registers only the ones that are
     * null, and onDestroy unregisters them and nulls them again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs of downloads this instance started or saw begin. The set is reset to null as soon as it
     * empties rather than kept empty, and isPending treats null as "no entries".
     */
    private Set<String> pendingDownloads;
    /**
     * External listener that cacheStatusListener forwards each status change to, when it is
     * non-null.
     */
    private StatusListener statusListener;

    /**
     * Handles downloader broadcasts. A result counts for this service when it was tagged with the
     * current cache filename, or when the current map already has an entry for the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean forCurrentCache;
            boolean decrementDownloads;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.sampledev.newsound.extra.AUDIO_CACHE_FILENAME");
            // A null filename extra gives false. A download started under an earlier cache file
            // can then still update the current map, but only through the hasEntry check below.
            forCurrentCache = filename != null && filename.equals(currentFilename);
            if ("com.sampledev.newsound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.sampledev.newsound.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // A URL that is neither in the current map nor tagged with the current
                    // filename is ignored for DOWNLOADING.
                    if (forCurrentCache || currentCache.hasEntry(fromUrl)) {
                        String toPath = intent.getStringExtra("com.sampledev.newsound.extra.TO_PATH");
                        currentCache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                        // Adding again is harmless because the set holds each URL once. This
                        // ensures a later DOWNLOADED, CANCELLED or ERROR for the URL decrements
                        // activeDownloads, even if the current file changes meanwhile.
                        addPendingDownload(fromUrl);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.sampledev.newsound.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.sampledev.newsound.extra.FROM_URI", fromUrl);
                        downloadingIntent.putExtra("com.sampledev.newsound.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Uses a plain if rather than else-if. This is harmless because an intent carries one
            // action, so at most one branch matches.
            if ("com.sampledev.newsound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.sampledev.newsound.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentCache || currentCache.hasEntry(fromUrl)) {
                        String toPath = intent.getStringExtra("com.sampledev.newsound.extra.TO_PATH");
                        // The downloaded flag is set before the status. A listener reacting to the
                        // DOWNLOADED status then already sees the item as downloaded.
                        currentCache.setDownloaded(fromUrl, true);
                        currentCache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.sampledev.newsound.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent travels with the download request from
                            // enqueueDownload. If it has been cancelled, send throws, and the
                            // exception is swallowed so the rest of the result still applies.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.newsound.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be computed before the URL is removed from pendingDownloads,
                        // because isPending checks that same set and would return false
                        // afterwards.
                        decrementDownloads = forCurrentCache || isPending(fromUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        // Example: two downloads started puts the counter at 2. The first
                        // DOWNLOADED drops it to 1 and nothing else happens. The second drops it
                        // to 0, which saves if changed and calls stopForeground(true), removing
                        // the notification.
                        if (decrementDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a file other than the current one, the downloaded flag must be written
                    // into that file. An update request is handed to the updater service, and its
                    // result comes back to AudioCacheUpdaterReceiver.
                    if (!forCurrentCache) {
                        String toPath = intent.getStringExtra("com.sampledev.newsound.extra.TO_PATH");
                        // Every piece is required because the updater needs the target file, the
                        // key and the stored path. Without all of them the other file is left
                        // unchanged.
                        if (filename != null && filename.length() > 0 && fromUrl != null && fromUrl.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.sampledev.newsound.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying all downloader extras carries AUTOPLAY and AUTOPLAY_INTENT
                            // along. The updater-result handler below reads those same extra
                            // names.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.sampledev.newsound.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.sampledev.newsound.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.sampledev.newsound.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later,
                            // and plain startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.sampledev.newsound.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.sampledev.newsound.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentCache || currentCache.hasEntry(fromUrl)) {
                        // Both progress extras default to 0 when absent.
                        long bytesRead = intent.getLongExtra("com.sampledev.newsound.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.sampledev.newsound.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.sampledev.newsound.extra.TO_PATH");
                        String displayName = "";
                        if (toPath != null) {
                            // Takes the file name after the last separator. Example:
                            // "/files/audio/song.mp3" gives "song.mp3". A path with no '/' but one
                            // '\' such as "a\b.mp3" gives "b.mp3", and a path with neither is used
                            // whole.
                            int slashIndex = toPath.lastIndexOf('/');
                            if (slashIndex < 0) slashIndex = toPath.lastIndexOf('\\');
                            if (slashIndex >= 0) displayName = toPath.substring(slashIndex + 1);
                            else displayName = toPath;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) bytesTotal, (int) bytesRead, false)
                                .build();
                        // Uses the same id that startForeground used, so the foreground
                        // notification is replaced in place rather than a second one being added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.sampledev.newsound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.sampledev.newsound.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentCache || currentCache.hasEntry(fromUrl)) {
                        currentCache.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                        // Only results that were counted in activeDownloads decrement it: those
                        // tagged with the current file, or URLs still in pendingDownloads.
                        if (forCurrentCache || isPending(fromUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.sampledev.newsound.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.sampledev.newsound.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentCache || currentCache.hasEntry(fromUrl)) {
                        currentCache.setStatus(fromUrl, CacheItem.Status.ERROR);
                        // A downloader-supplied message is forwarded in the FILE extra. With no
                        // message, broadcastError sends an empty FILE instead.
                        String errorMessage = intent.getStringExtra("com.sampledev.newsound.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.sampledev.newsound.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.sampledev.newsound.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Counted the same way as CANCELLED, and the item keeps its ERROR status.
                        if (forCurrentCache || isPending(fromUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. A result whose filename differs from savingFilename belongs to a
     * superseded save and is ignored completely.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.newsound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.newsound.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.sampledev.newsound.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.sampledev.newsound.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing savingFilename lets a later startSave for the same name proceed,
                    // since startSave skips a filename that equals savingFilename.
                    savingFilename = "";
                    // A load waiting for this save starts only now, after the saved result has
                    // been handled.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.sampledev.newsound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.newsound.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is not moved, so the change stays pending and the next
                    // saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.sampledev.newsound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.newsound.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Handled like CANCELLED, but broadcast as an error with an empty FILE.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. MERGE_AND_DELETE results come from prefetchAndMerge and
     * fold another file's map into the current one. Plain results complete a load of the current
     * file started by startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.newsound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.newsound.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.newsound.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergeNeeded = false;
                        // A merge of the current file into itself is skipped.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Reads the map registered under the loaded filename. If none is
                            // registered, nothing is merged, the file is kept and no LOADED is
                            // sent.
                            AudioCacheMap mergeCache = getCache(filename);
                            if (mergeCache != null) {
                                mergeNeeded = true;
                                if (mergeCache != null) {
                                    mergeCache.deleteCallback = fileDeleteCallback;
                                    mergeCache.statusListener = cacheStatusListener;
                                    if (mergeCache != currentCache && currentCache != null) {
                                        // Entries of the current map are merged into the loaded
                                        // map, which then becomes current. It is registered under
                                        // the current filename, replacing the registry entry for
                                        // that name.
                                        mergeCache.merge(currentCache);
                                    }
                                    currentCache = mergeCache;
                                    registerCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Marking the file as not found makes prefetchAndMerge skip it
                                // from now on, so a merged-away file is not loaded again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    // Drops the registry entry so getCache no longer returns the
                                    // merged map under its old name.
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (mergeNeeded) {
                            // Counts the merge as a change, so the next saveIfChanged writes the
                            // merged map under the current filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With load true, a different map now registered under this name absorbs
                        // the entries gathered while loading and becomes current. If the registry
                        // still holds the current map, the map is kept and only its listeners are
                        // set.
                        switchCurrentCache(filename, true);
                        // If filename was set as pending, clear it
                        if (filename.equals(pendingFilename)) pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so a startLoad for this name made during the switch is
                        // still treated as a duplicate.
                        loadingFilename = "";
                    }
                }
            } else if ("com.sampledev.newsound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.newsound.extra.FILENAME");
                // Only the load that is still in flight is reported. Older or unrelated
                // cancellations are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.sampledev.newsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.newsound.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.newsound.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is remembered as not found and produces no
                // error broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.sampledev.newsound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.newsound.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.newsound.extra.MERGE_AND_DELETE", false);
                // Merge-mode load errors are silent. Only the in-flight plain load is reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results of writing a downloaded flag into a non-current cache file, the hand-off
     * made when DOWNLOADED arrives for another file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.newsound.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.sampledev.newsound.extra.KEY");
                // Without a key there is nothing to report or count.
                if (fromUrl == null || fromUrl.length() == 0) return;
                String toPath = intent.getStringExtra("com.sampledev.newsound.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.sampledev.newsound.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.newsound.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A URL still pending was counted in activeDownloads, so it is removed from the
                // set and the counter is decremented. Either way a DOWNLOADED event is broadcast.
                if (isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUrl, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUrl, toPath);
                }
            } else if ("com.sampledev.newsound.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.sampledev.newsound.extra.KEY");
                // Only counted downloads are uncounted. Nothing is broadcast for these outcomes.
                if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.sampledev.newsound.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.sampledev.newsound.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handed to every map this service creates or makes current, so deletions a map reports become
     * DELETED or ERROR broadcasts. onDestroy detaches it.
     */
    private AudioCacheMap.DeleteCallback fileDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String fromURI, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fromURI, filePath);
            } else {
                // The message is formatted with the file path, and the URL is sent in the FILE
                // extra.
                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Attached to the current map. Every status change moves lastChangeTime, which makes
     * isChangePending true for the next saveIfChanged, and is then broadcast and forwarded.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUrl, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUrl, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUrl, status);
            }
        }
    };
    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so these
     * events stay within the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each call adds one to activeDownloads; it is called only when a download is started.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        // Called again for each new download with the same id, which replaces the notification
        // rather than stacking new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Runs before onCreate, so the map built here has no status listener yet; onCreate attaches
     * it.
     */
    public AudioCacheService() {
        currentFilename = "";
        pendingFilename = "";
        currentCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
    }

    static int getDefaultCacheSize() {
        // Used as the size argument for each new AudioCacheMap made here.
        return 1024;
    }

    /**
     * Null or empty names are ignored. A null cache removes the entry instead of storing it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) cacheMaps.put(filename, cache);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unregistered name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Stores a per-file flag in private preferences. Example: "songs" is stored under the key
     * "notfound_songs". apply writes asynchronously, and prefetchAndMerge reads this flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A request for the name already being saved is dropped. A different name replaces
     * savingFilename, after which the earlier save's result no longer matches and is ignored.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
                // Registers the map under the filename before the saver starts, since the intent
                // carries only the filename.
                registerCache(filename, cache);
                saveCacheIntent.putExtra("com.sampledev.newsound.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken before the saver starts. A status change made during the save then gets a
                // later stamp and stays pending after SAVED.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveCacheIntent);
            }
        }
    }

    /**
     * Switch the current cache to the given filename
     * @param filename the cache file name
     * @param load whether to merge the current cache into an already registered one
     */
    private void switchCurrentCache(String filename, boolean load) {
        // With no registered map, an empty map (the current one when merging) becomes current and
        // is registered at once while its file loads in the background.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // Without merging, a fresh empty map replaces the current one. The old map stays in
            // the registry only if the caller registered it, as selectFile does.
            if (!load) currentCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            // The load result returns through AudioCacheLoaderReceiver, which finishes the switch
            // because currentFilename will equal filename.
            startLoad(filename);
        } else {
            cache.deleteCallback = fileDeleteCallback;
            cache.statusListener = cacheStatusListener;
            // Merging copies entries of the current map into the registered one, so nothing
            // recorded before the switch is lost.
            if (load && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, after the map is chosen.
        currentFilename = filename;
    }

    /**
     * Saves under currentFilename. While that name is empty, startSave does nothing and the change
     * stays pending.
     */
    private void saveIfChanged() {
        if (isChangePending()) {
            startSave(currentFilename, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.newsound.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.newsound.extra.FROM_URI", fromUrl);
        intent.putExtra("com.sampledev.newsound.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean isChangePending() {
        // Example: a change at 1000 and a save started at 1200 that reports SAVED gives
        // lastSaveTime 1200, so nothing is pending. A change at 1300 during that save gives 1300 >
        // 1200, so it stays pending.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate on Android O and later. The
            // notification is ongoing, alerts once and shows no time, so progress updates stay
            // quiet.
            NotificationCompat.Builder newBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            newBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = newBuilder;
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, even when SAVE_CACHE names a file other than currentFilename.
     */
    private void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    private void addPendingDownload(String fromUrl) {
        // Created lazily; addPendingDownload and the removal code keep the set null whenever it
        // holds nothing.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUrl);
    }

    /**
     * A repeat request for the file already loading is ignored. Starting a load also clears a
     * matching pendingFilename so it is not loaded twice.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra("com.sampledev.newsound.extra.FILENAME", filename);
            loadingFilename = filename;
            // Unlike the saver and updater, the loader is started with plain startService.
            startService(loadCacheIntent);
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Each setter is a no-op while currentCache is null, which is the state after onDestroy.
     */
    public final void setItemValue(String fromUrl, int value) {
        if (currentCache != null) {
            currentCache.setValue(fromUrl, value);
        }
    }

    public final void setItemValueWithStatus(String fromUrl, int value, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setValueAndStatus(fromUrl, value, status);
        }
    }

    public final void setItemStatus(String fromUrl, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUrl, status);
        }
    }

    /**
     * Shared by downloader and updater results, so listeners see one DOWNLOADED event whichever
     * path finished the download.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.newsound.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.newsound.extra.FROM_URI", fromUrl);
        intent.putExtra("com.sampledev.newsound.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String fromUrl, boolean value) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUrl, value);
        }
    }

    /**
     * Returns true if the URL is already pending, already on disk, or a download was just started.
     * Returns false for a null or empty URL, no current map, or no network. Example: a second
     * request for a queued URL returns true without a second download or another counter
     * increment.
     */
    public final boolean enqueueDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean downloading = false;
        if (isPending(fromUrl)) return true;
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
            // The entry is treated as cached only if its file still exists. A missing file falls
            // through to a fresh download.
            if (!overwrite && currentCache.isDownloaded(fromUrl)) {
                String toPath = currentCache.getPath(fromUrl);
                File file = new File(toPath);
                if (file.exists()) {
                    currentCache.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUrl, toPath);
                    return true;
                }
            }
            // Without a network nothing is queued and the status is left unchanged.
            if (NetworkUtils.isAvailable()) {
                currentCache.setStatus(fromUrl, CacheItem.Status.QUEUED);
                // mkdirs creates the cache directory if needed, and its result is ignored.
                File file = new File(currentCache.getDirectory());
                file.mkdirs();
                // The path is stored in the map first, and the intent reads it back from there.
                String toPath = currentCache.makePath(fromUrl);
                currentCache.setPath(fromUrl, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.sampledev.newsound.extra.FROM_URI", fromUrl);
                downloadIntent.putExtra("com.sampledev.newsound.extra.TO_PATH", currentCache.getPath(fromUrl));
                // Only download audio files
                downloadIntent.putExtra("com.sampledev.newsound.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.sampledev.newsound.extra.AUTOPLAY", autoplay);
                // Tags the request with the current file, which lets the receivers tell whether a
                // result belongs to the current cache.
                downloadIntent.putExtra("com.sampledev.newsound.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.sampledev.newsound.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.sampledev.newsound.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.sampledev.newsound.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.sampledev.newsound.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Raises the counter and enters the foreground before the download service starts.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // Local broadcasts are delivered through the main looper, so the URL is in the set
                // before any result for it is handled.
                addPendingDownload(fromUrl);
                downloading = true;
            }
        }
        return downloading;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) return currentCache.getDirectory();
        else return "";
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.sampledev.newsound.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.sampledev.newsound.extra.FROM_URI", fromUrl);
        deletedIntent.putExtra("com.sampledev.newsound.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Sends an empty FILE extra, the form used when no specific message exists.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.sampledev.newsound.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.sampledev.newsound.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Starts a merge-mode load of another cache file, skipped for files marked not found or for
     * the current one. It does not touch loadingFilename, so it never blocks startLoad. The result
     * is handled by the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
     */
    public final void prefetchAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean fileNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (settings != null) fileNotFound = settings.getBoolean("notfound_" + filename, false);
            }
            if (!fileNotFound && !filename.equals(currentFilename)) {
                Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
                loadCacheIntent.putExtra("com.sampledev.newsound.extra.FILENAME", filename);
                loadCacheIntent.putExtra("com.sampledev.newsound.extra.MERGE_AND_DELETE", true);
                startService(loadCacheIntent);
            }
        }
    }

    /**
     * Puts the message in ERROR_MESSAGE and the filename or URL in FILE.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.sampledev.newsound.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.sampledev.newsound.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.sampledev.newsound.extra.FILE", filename);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Reselecting the current file does nothing. With no file selected yet, the new file is
     * adopted with merging, so entries made before selection survive. Otherwise the old map is
     * registered and saved, and a fresh map is switched in.
     */
    public final void selectFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (currentCache != null) {
                if (newFilename.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCurrentCache(newFilename, true);
                    return;
                }
                // Registering keeps the old map findable by getCache, so switching back to it
                // later reuses the map without waiting for a load.
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            // Also reached when currentCache is null; switchCurrentCache then registers a fresh or
            // existing map for the new name.
            switchCurrentCache(newFilename, false);
        }
    }

    /**
     * False for a null URL or while no downloads are pending.
     */
    final boolean isPending(String fromUrl) {
        return (pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl));
    }

    public final boolean downloadFile(String fromUrl) {
        return enqueueDownload(fromUrl, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and nothing is returned. The outcome arrives
     * as a CANCELLED broadcast handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromUrl) {
        boolean cancellable = false;
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.Status downloadStatus = currentCache.getStatus(fromUrl);
            cancellable = (downloadStatus == CacheItem.Status.QUEUED
                    || downloadStatus == CacheItem.Status.DOWNLOADING);
            if (cancellable) {
                Intent cancelIntent = new Intent("com.sampledev.newsound.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.sampledev.newsound.extra.FROM_URI", fromUrl);
                cancelIntent.putExtra("com.sampledev.newsound.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.sampledev.newsound.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true as soon as the item is flagged downloaded, before the asynchronous delete
     * finishes. Returns false when there is no current map, the URL is null or empty, or
     * NetworkUtils.isAvailable() is false. A flagged item with an empty path returns true with no
     * change.
     */
    public final boolean deleteCache(final String fromUrl) {
        final boolean didDelete;
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0 && NetworkUtils.isAvailable()) {
            didDelete = currentCache.isDownloaded(fromUrl);
            if (didDelete) {
                // Get the path name from the cache item
                final String toPath = currentCache.getPath(fromUrl);
                if (toPath != null && toPath.length() > 0) {
                    // Does the file actually exist?
                    final File file = new File(toPath);
                    if (file.exists()) {
                        // On success the flag is cleared and the status reset to READY before
                        // DELETED is sent. On failure the item is left as it was.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(fromUrl, false);
                                    currentCache.setStatus(fromUrl, CacheItem.Status.READY);
                                    broadcastDeleted(fromUrl, toPath);
                                } else {
                                    broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        deleteTask.execute(toPath);
                    } else {
                        // No file to delete, just update the status in the cache map
                        currentCache.setDownloaded(fromUrl, false);
                        currentCache.setStatus(fromUrl, CacheItem.Status.READY);
                    }
                }
            }
        } else {
            didDelete = false;
        }
        return didDelete;
    }

    public final CacheItem getCacheItem(String fromUrl) {
        CacheItem foundItem;
        // Falls back to CacheItem.empty() when there is no map, so callers need not handle null.
        if (currentCache != null) foundItem = currentCache.getItem(fromUrl);
        else foundItem = CacheItem.empty();
        return foundItem;
    }

    public final boolean hasEntry(String fromUrl) {
        return currentCache != null && currentCache.hasEntry(fromUrl);
    }

    public final boolean isCached(String fromUrl) {
        return currentCache != null && currentCache.isDownloaded(fromUrl);
    }

    public final String getFilePath(String fromUrl) {
        // These lookups return false or an empty string while currentCache is null.
        return currentCache != null? currentCache.getPath(fromUrl) : "";
    }

    public final String getFileName(String fromUrl) {
        return currentCache != null? currentCache.getFileName(fromUrl) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.newsound.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.newsound.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by save and load cancellations; only the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.newsound.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.newsound.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String fromUrl, CacheItem.Status downloadStatus) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.sampledev.newsound.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name and the URL under the FILE extra.
        statusIntent.putExtra("com.sampledev.newsound.extra.STATUS", downloadStatus.name());
        statusIntent.putExtra("com.sampledev.newsound.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(statusIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Creates a new ServiceBinder wrapping this service on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receiver registrations below and every broadcast helper use
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later the notification channel must exist before the builder's
        // "audio_cache" channel id can post anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY_CACHE with a map this instance owns before
        // the listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteCallback);
        }
        // Set the cache status listener
        currentCache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.newsound.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sampledev.newsound.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sampledev.newsound.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sampledev.newsound.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sampledev.newsound.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.newsound.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sampledev.newsound.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sampledev.newsound.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight names discards any earlier save or load, so their late
                // results are ignored.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.newsound.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sampledev.newsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sampledev.newsound.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sampledev.newsound.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.newsound.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sampledev.newsound.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sampledev.newsound.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance never handles that save's
        // result.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is cleared, because startSave reads the current map.
        saveIfChanged();
        if (currentCache != null) {
            // Detaches the callbacks, since the map can outlive the service in the static
            // registry.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only delegates to the superclass; no cache memory is released here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The START action only gets the service running; every other action is dispatched below.
        String action = intent.getAction();
        if (!action.equals("com.sampledev.newsound.AudioCache.action.START")) {
            if (action.equals("com.sampledev.newsound.AudioCache.action.SAVE_CACHE")) {
                String saveFileName = intent.getStringExtra("com.sampledev.newsound.extra.FILENAME");
                // If no filename is given, save under the current cache filename
                if ((saveFileName == null || saveFileName.length() == 0) && currentFilename != null
                        && currentFilename.length() > 0) {
                    saveFileName = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.sampledev.newsound.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, the save runs only when isChangePending is true.
                if (!onlyIfChanged || isChangePending()) {
                    saveCache(saveFileName);
                }
            } else if (action.equals("com.sampledev.newsound.AudioCache.action.LOAD_CACHE")) {
                String loadFileName = intent.getStringExtra("com.sampledev.newsound.extra.FILENAME");
                if ((loadFileName == null || loadFileName.length() == 0) && currentFilename != null
                        && currentFilename.length() > 0) {
                    // Falls back to currentFilename as for save; startLoad drops empty names and
                    // repeats.
                    loadFileName = currentFilename;
                }
                startLoad(loadFileName);
            } else if (action.equals("com.sampledev.newsound.AudioCache.action.SET_ITEM")) {

            } else if (action.equals("com.sampledev.newsound.AudioCache.action.DOWNLOAD")) {
                String fromUrl = intent.getStringExtra("com.sampledev.newsound.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.sampledev.newsound.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.sampledev.newsound.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.newsound.extra.AUTOPLAY_INTENT");
                // The boolean result is discarded; outcomes are reported through broadcasts.
                enqueueDownload(fromUrl, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.sampledev.newsound.AudioCache.action.DELETE")) {
                String fromUrl = intent.getStringExtra("com.sampledev.newsound.extra.FROM_URI");
                // Deletes the downloaded file for the URL from the current map.
                deleteCache(fromUrl);
            }
        }
        // START_NOT_STICKY means a killed service is not recreated until it is started or bound
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
}
