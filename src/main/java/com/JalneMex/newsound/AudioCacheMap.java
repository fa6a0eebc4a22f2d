/*
 * Holds the cache records that the loader reads, the saver and updater write, and the cache
 * service queries and changes. Every accessor works under the map's own lock. Reads go through
 * find, which never adds an entry, and writes go through entry, which creates one on demand.
 * Because the map is access-ordered, both kinds of lookup move a known URL to the most recent end,
 * and any insert may evict the least recently used entry and delete its file. read and write share
 * one binary layout, so a change to either must be made in both.
 */
package com.JalneMex.newsound;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU map of CacheItem by URL. The entry pushed out past the capacity has its downloaded file
 * deleted and reported through deleteCallback. Methods are synchronized because the loader, saver
 * and updater services use maps on their worker threads.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String fromUrl, String filePath, boolean success);
    }

    /**
     * With capacity 0, each put evicts the very entry it just added, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items;
    // Downloads folder; on Android java.io.tmpdir is the app's cache folder.
    private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument true makes iteration run from least to most recently accessed; get
        // and put count as access, containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insert; returning true drops eldest, so the map never holds
                // more than capacity entries.
                if (size() <= capacity) return false;
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.path.length() > 0) {
                    File file = new File(item.path);
                    // A file that is already gone counts as deleted, so the callback reports
                    // failure only when the file still exists.
                    boolean success = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), item.path, success);
                    }
                }
                // The entry is dropped even when its file could not be deleted; the callback's
                // success flag is the only trace.
                return true;
            }
        };
    }

    /** Adds copies of other's entries. On a URL both hold, other's wins: it is the newer, in-memory item. */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock and stored under this one, so the two locks are
        // never held at once, and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            // putAll may evict entries here, which deletes their files and calls deleteCallback.
            items.putAll(copies);
        }
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return find(url).status;
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        entry(url).status = status;
        // The listener runs while this map's lock is held.
        if (statusListener != null) statusListener.onStatusChanged(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        entry(url).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String url) {
        return find(url).downloaded;
    }

    public synchronized String getPath(String url) {
        return find(url).path;
    }

    public synchronized void setPath(String url, String path) {
        entry(url).path = path;
    }

    /**
     * A path in the downloads folder named after the URL's file that no other entry uses and no
     * file holds: "name.ext", else "name-1.ext", "name-2.ext"...
     */
    public synchronized String makePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        // No dot, or only a leading one, puts the counter at the end: "song.mp3" gives
        // "song-1.mp3", "track" gives "track-1" and ".ogg" gives ".ogg-1".
        if (dot <= 0) dot = name.length();
        for (int n = 0; ; n++) {
            String path = new File(directory, n == 0 ? name
                    : name.substring(0, dot) + "-" + n + name.substring(dot)).getPath();
            // The URL's own entry is skipped, so a URL whose file is gone can get its old path
            // back.
            if (!new File(path).exists() && !usedByOther(url, path)) return path;
        }
    }

    public synchronized String getDirectory() {
        return directory;
    }

    public synchronized String getFileName(String url) {
        return new File(find(url).path).getName();
    }

    public synchronized void setValue(String url, int value) {
        entry(url).value = value;
    }

    public synchronized void setValueAndStatus(String url, int value, CacheItem.Status status) {
        entry(url).value = value;
        // setStatus runs inside this same reentrant lock, so the value is already set when the
        // listener hears of the new status.
        setStatus(url, status);
    }

    public synchronized CacheItem getItem(String url) {
        // A copy, so callers cannot change the stored entry outside the lock.
        return copy(find(url));
    }

    /**
     * Reads an app file written by write into a new map with no callbacks. Throws
     * FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Capacity is the default size, not one stored in the file. If the file holds more
        // entries, the eldest are evicted while reading and their downloaded files are deleted,
        // with no callback to report it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)))) {
            map.directory = in.readUTF();
            // Entries come eldest first, and entry puts each at the most recent end, so the saved
            // LRU order is rebuilt. A URL listed twice keeps the later fields.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.value = in.readInt();
            }
        }
        return map;
    }

    /**
     * Writes the directory, the count, then per entry (eldest first) URL, path, downloaded, status
     * name and value, to a temporary app file renamed over filename, so a failed save leaves the
     * old file.
     */
    synchronized void write(Context context, String filename) throws IOException {
        String temp = filename + ".tmp";
        // writeUTF throws UTFDataFormatException for a string whose encoding passes 65535 bytes;
        // the rename is then skipped and the old file stays.
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(temp, Context.MODE_PRIVATE)))) {
            out.writeUTF(directory);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.value);
            }
        }
        // The rename runs only after the try block has closed the stream, so the file put in place
        // is complete.
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to rename " + temp);
        }
    }

    private CacheItem find(String url) {
        CacheItem item = items.get(url);
        // An unknown URL reads as CacheItem.empty() without being stored, so queries neither grow
        // the map nor evict anything.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            // This put can evict the eldest entry.
            items.put(url, item);
        }
        return item;
    }

    private boolean usedByOther(String url, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // path.equals needs every stored entry to have a non-null path.
            if (!entry.getKey().equals(url) && entry.getValue().path.equals(path)) return true;
        }
        return false;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.path = item.path;
        copy.downloaded = item.downloaded;
        copy.status = item.status;
        copy.value = item.value;
        return copy;
    }
}
