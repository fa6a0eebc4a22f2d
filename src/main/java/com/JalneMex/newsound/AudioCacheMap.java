package com.JalneMex.newsound;

// STUB: to be written (issue 3)
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String fromUrl, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public void merge(AudioCacheMap other) { }
    public boolean hasEntry(String url) { return false; }
    public CacheItem.Status getStatus(String url) { return CacheItem.Status.READY; }
    public void setStatus(String url, CacheItem.Status status) { }
    public void setDownloaded(String url, boolean downloaded) { }
    public boolean isDownloaded(String url) { return false; }
    public String getPath(String url) { return ""; }
    public void setPath(String url, String path) { }
    public String makePath(String url) { return ""; }
    public String getDirectory() { return ""; }
    public String getFileName(String url) { return ""; }
    public void setValue(String url, int value) { }
    public void setValueAndStatus(String url, int value, CacheItem.Status status) { }
    public CacheItem getItem(String url) { return CacheItem.empty(); }
}
