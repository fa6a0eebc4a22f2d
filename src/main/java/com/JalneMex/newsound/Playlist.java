package com.JalneMex.newsound;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// STUB: to be written (issue 5)
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String creator;
    public String category;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static class PlaylistFile {
        public enum PlaylistFileState { READY, LOADING, SAVING, DONE, CANCELLED, ERROR }

        public volatile PlaylistFileState state = PlaylistFileState.READY;
        public long lastModified;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
        }

        public void load(Context context, String fileName) throws IOException {
        }

        public void save(Context context, String fileName) throws IOException {
        }

        public Playlist toPlaylist(Context context) throws IOException {
            return null;
        }

        public boolean isCancelled() { return state == PlaylistFileState.CANCELLED; }
        public boolean hasError() { return state == PlaylistFileState.ERROR; }
        public boolean isLoading() { return state == PlaylistFileState.LOADING; }
        public boolean isSaving() { return state == PlaylistFileState.SAVING; }
    }

    public static class PlaylistBuilder {
        public String description;
        public String creator;
        public String category;
        public String artwork;

        public PlaylistBuilder(String id, String name) {
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        public Playlist build() { return null; }
        public void cancel() { }
        public boolean isCancelled() { return false; }
        public boolean isExpanding() { return false; }
        public boolean isBuilding() { return false; }
    }
}
