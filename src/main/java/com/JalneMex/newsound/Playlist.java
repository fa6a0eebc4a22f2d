/*
 * Holds a playlist's details and its ordered tracks. PlaylistFile moves through its states with
 * compare-and-set, so a CANCELLED set by another thread always sticks. load builds a new Playlist
 * and adopts it only when every track is read, and save writes a temporary file that is renamed
 * over the real one. PlaylistBuilder collects tracks and copies them into a fresh Playlist,
 * checking a volatile cancel flag along the way.
 */
package com.JalneMex.newsound;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its id, name and details, and its tracks in order. PlaylistFile loads and saves it
 * as an app file; PlaylistBuilder makes one from the string arrays of the resources.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String creator;
    public String category;
    public String artwork;
    /**
     * The list order is the play order, and it is the order load and save keep.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file. The file holds, written with DataOutputStream: the
     * format tag, the id, name, description, creator, category and artwork of the playlist, the
     * number of tracks, then title, description, path and type of each track. Each string is a
     * boolean (false for null) followed, when true, by the string in writeUTF form.
     * <p>
     * Another thread may set state to CANCELLED at any time; load and save look at it between
     * tracks, and a cancelled state is never overwritten.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { READY, LOADING, SAVING, DONE, CANCELLED, ERROR }

        private static final String FORMAT = "newsound playlist 1";

        /**
         * Lets moveTo compare-and-set the volatile state field directly; the updater requires that
         * field to be volatile.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, PlaylistFileState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, PlaylistFileState.class, "state");

        public volatile PlaylistFileState state = PlaylistFileState.READY;
        /**
         * Stays 0 until a load has opened the file or a save has finished.
         */
        public long lastModified;

        /**
         * Replaced only by a load that read every track, so a failed or cancelled load keeps the
         * previous playlist.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app file fileName. Returns normally when done or cancelled (see isCancelled);
         * throws FileNotFoundException when there is no such file and IOException when it cannot
         * be read as a playlist (hasError() is then true).
         */
        public void load(Context context, String fileName) throws IOException {
            // When already cancelled, returns at once without opening the file.
            if (!moveTo(PlaylistFileState.LOADING)) return;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(fileName)))) {
                // Read before the content is checked, so it is set even if the file then proves
                // not to be a playlist.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                // A truncated file makes a read throw EOFException, which is an IOException, so it
                // also ends in ERROR.
                if (!FORMAT.equals(readString(in))) throw new IOException("Not a playlist file: " + fileName);
                Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.description = readString(in);
                loaded.creator = readString(in);
                loaded.category = readString(in);
                loaded.artwork = readString(in);
                int count = in.readInt();
                // Rejects a negative count, such as -1 from a damaged file, before any track is
                // read.
                if (count < 0) throw new IOException("Bad track count in " + fileName);
                for (int i = 0; i < count; i++) {
                    // Returning here leaves playlist unchanged and the state CANCELLED.
                    if (isCancelled()) return;
                    // Java evaluates arguments left to right, so the reads match the write order
                    // of title, description, path, type.
                    loaded.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = loaded;
                moveTo(PlaylistFileState.DONE);
            } catch (IOException e) {
                // moveTo does nothing when the state is CANCELLED, so a cancel is not turned into
                // ERROR.
                moveTo(PlaylistFileState.ERROR);
                throw e;
            }
        }

        /**
         * Writes the playlist to the app file fileName, through a temporary file that replaces it
         * only when complete, so a failed or cancelled save leaves the old file as it was. A
         * cancelled save throws InterruptedIOException.
         */
        public void save(Context context, String fileName) throws IOException {
            // Throws before any state change or file access, so the state stays as it was.
            if (playlist == null) throw new IOException("No playlist to save");
            File file = context.getFileStreamPath(fileName);
            File temp = context.getFileStreamPath(fileName + ".tmp");
            try {
                if (!moveTo(PlaylistFileState.SAVING)) throw new InterruptedIOException("Saving cancelled");
                // openFileOutput takes a bare name, which is why temp.getName() is passed rather
                // than its path.
                FileOutputStream stream = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE);
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream))) {
                    writeString(out, FORMAT);
                    writeString(out, playlist.id);
                    writeString(out, playlist.name);
                    writeString(out, playlist.description);
                    writeString(out, playlist.creator);
                    writeString(out, playlist.category);
                    writeString(out, playlist.artwork);
                    // The count is written before the tracks, so load knows how many AudioItems to
                    // read.
                    out.writeInt(playlist.tracks.size());
                    for (AudioItem track : playlist.tracks) {
                        if (isCancelled()) throw new InterruptedIOException("Saving cancelled");
                        writeString(out, track.title);
                        writeString(out, track.description);
                        writeString(out, track.path);
                        writeString(out, track.type);
                    }
                    out.flush();
                    // The bytes are synced to disk before the rename makes the new file visible
                    // under fileName.
                    stream.getFD().sync();
                }
                // A cancel after all the writes still stops before the old file is replaced.
                if (isCancelled()) throw new InterruptedIOException("Saving cancelled");
                if (!temp.renameTo(file)) throw new IOException("Cannot replace " + file);
            } catch (IOException e) {
                // Also runs when the temporary file was never created; delete then just returns
                // false.
                temp.delete();
                moveTo(PlaylistFileState.ERROR);
                throw e;
            }
            // Taken from the renamed file, so it matches what a later load will read.
            lastModified = file.lastModified();
            moveTo(PlaylistFileState.DONE);
        }

        /** The playlist loaded, or the one given to save. */
        public Playlist toPlaylist(Context context) throws IOException {
            if (playlist == null) throw new IOException("No playlist loaded");
            return playlist;
        }

        public boolean isCancelled() { return state == PlaylistFileState.CANCELLED; }
        public boolean hasError() { return state == PlaylistFileState.ERROR; }
        public boolean isLoading() { return state == PlaylistFileState.LOADING; }
        public boolean isSaving() { return state == PlaylistFileState.SAVING; }

        /** Sets the state unless it is CANCELLED; returns whether it was set. */
        private boolean moveTo(PlaylistFileState next) {
            // If another thread sets CANCELLED between the read and the compareAndSet, the
            // compareAndSet fails, the loop reads CANCELLED and returns false.
            while (true) {
                PlaylistFileState current = state;
                if (current == PlaylistFileState.CANCELLED) return false;
                if (STATE.compareAndSet(this, current, next)) return true;
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // A false marker stands for null, so a null field written by writeString reads back as
            // null.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes;
            // being an IOException, it makes save end in ERROR.
            if (value != null) out.writeUTF(value);
        }
    }

    /**
     * Makes a new playlist with the id, name and details given and the tracks added. Another
     * thread may cancel it; build() then returns null.
     */
    public static class PlaylistBuilder {
        public String description;
        public String creator;
        public String category;
        public String artwork;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the addTracks loop and by build.
         */
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean building;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track for each file, with the title, description and type at its index. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            expanding = true;
            try {
                // The three other arrays must be at least as long as files. A cancel stops further
                // adding, but tracks already added remain.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
                }
            } finally {
                expanding = false;
            }
            return this;
        }

        /** Returns the new playlist, or null when cancelled. */
        public Playlist build() {
            building = true;
            try {
                if (cancelled) return null;
                Playlist playlist = new Playlist(id, name);
                playlist.description = description;
                playlist.creator = creator;
                playlist.category = category;
                playlist.artwork = artwork;
                // The tracks are copied into the playlist's own list, so later addTracks calls do
                // not change a playlist already built.
                playlist.tracks.addAll(tracks);
                // A second check catches a cancel that arrived while the playlist was being
                // filled.
                return cancelled ? null : playlist;
            } finally {
                building = false;
            }
        }

        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
        public boolean isExpanding() { return expanding; }
        public boolean isBuilding() { return building; }
    }
}
