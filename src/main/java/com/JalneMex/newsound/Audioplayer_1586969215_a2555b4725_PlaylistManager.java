/*
 * Runs playlist work on a background worker, one queued intent at a time: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each step records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so other components can query it through the static readers. The finished
 * playlist is held statically as the current playlist, and each outcome is announced through a
 * local broadcast that carries the filename, playlist id or status. A cancel request is acted on
 * in onStartCommand on the main thread, so it can reach work already running on the worker.
 */
package com.JalneMex.newsound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves {@link Playlist} objects and broadcasts the results.
 */
public class Audioplayer_1586969215_a2555b4725_PlaylistManager extends IntentService {

    /**
     * Builds every service action and broadcast action, and names the SharedPreferences file that
     * holds the status.
     */
    private static final String PACKAGE_PREFIX =
            "com.JalneMex.newsound.Audioplayer_1586969215_a2555b4725.PlaylistManager";

    /**
     * Extra keys use this shorter prefix, not PACKAGE_PREFIX, so they differ from the action
     * strings.
     */
    private static final String EXTRA_PREFIX =
            "com.JalneMex.newsound.PlaylistManager";

    /**
     * Key for the status inside the SharedPreferences file named by PACKAGE_PREFIX.
     */
    private static final String STATUS = "STATUS";

    //------------------------------------------------------------------------------------------------------------------------
    // service actions
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";

    //------------------------------------------------------------------------------------------------------------------------
    // broadcast actions
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";

    //------------------------------------------------------------------------------------------------------------------------
    // intent input parameters
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    //------------------------------------------------------------------------------------------------------------------------
    // intent output parameters
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".extra.STATUS";

    //------------------------------------------------------------------------------------------------------------------------
    private static Playlist loadedPlaylist;

    //------------------------------------------------------------------------------------------------------------------------
    private volatile Playlist.PlaylistBuilder expandBuilder;
    /**
     * These fields are volatile because onStartCommand and onDestroy change them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    //------------------------------------------------------------------------------------------------------------------------
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1586969215_a2555b4725_PlaylistManager() {
        super("Audioplayer_1586969215_a2555b4725_PlaylistManager");
    }

    /**
     * The trailing dot lets callers rebuild action strings, for example prefix +
     * "broadcast.PLAYLIST_LOADED" equals BROADCAST_PLAYLIST_LOADED.
     */
    public static String getPackagePrefix() { return PACKAGE_PREFIX + "."; }

    /**
     * Reads the status last written by setStatus, and returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistPreferences = contextWrapper.getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
        if (playlistPreferences != null && playlistPreferences.contains(STATUS)) {
            // writeStatus stores the enum name, so valueOf maps it back to the constant.
            playlistStatus =
                    PlaylistStatus.valueOf(playlistPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // Expanding counts as loading here, and isSaving also counts it, so during an expand both
        // report true.
        return playlistStatus == PlaylistStatus.LOADING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so it outlives any one service instance; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded replace it.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist; }
    //-------------------------------------------
    static void setCurrentPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist; }

    static Intent createLoadIntent(final Context context,
                                   final String playlistFilename) {

        // a maximum age of 0 loads the playlist unconditionally
        final Intent loadIntent = new Intent(Audioplayer_1586969215_a2555b4725_PlaylistManager.ACTION_LOAD,
                                             null,
                                             context,
                                             Audioplayer_1586969215_a2555b4725_PlaylistManager.class);

        // Makes an explicit intent for this service, so the load runs on its worker thread.
        loadIntent.putExtra(Audioplayer_1586969215_a2555b4725_PlaylistManager.EXTRA_FILENAME, playlistFilename);

        loadIntent.putExtra(Audioplayer_1586969215_a2555b4725_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                            0L);

        return loadIntent;
    }

    /**
     * Returns null when the load is cancelled or fails, when the file is stale, or on an
     * I/O error. A cancelled or failed load leaves the status as LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {

        PlaylistStatus errorStatus;

        Playlist loaded = null;
        // Kept in the field so that a cancel from onStartCommand or onDestroy can mark this file
        // CANCELLED while load() runs.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {

                // check the timestamp on the file if a maximum age has been passed
                final long time = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // A cancelled or failed load skips the conversion, returns null and leaves the
                // status untouched.
                if (!playlistFile.isCancelled() &&
                    !playlistFile.hasError()) {

                    // Example: with the default maximum of 86400000 and a file modified two days
                    // ago, age is 172800000, so the status becomes STALE and null is returned. A
                    // lastModified in the future gives a negative age, which is also treated as
                    // stale.
                    final long age = time - playlistFile.lastModified;
                    if (maxAgeMillisecs > 0L) {
                        if (age < 0L ||
                            age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return loaded;
                        }
                    }

                    loaded = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before loadedPlaylist changes, because the static field
                    // is only replaced later in broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(loaded);

                }

                return loaded;
            }
            catch (FileNotFoundException fileNotFoundException) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is its subclass and Java rejects the reverse order.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException exception) {
                exception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the two exception paths reach this line, so the status ends as NOT_FOUND or
            // ERROR_LOADING.
            setStatus(errorStatus);
        }
        return loaded;
    }

    private void savePlaylist(final Playlist savePlaylist,
                              final String filename) {

        // A null playlist or a null or empty filename ends at ERROR_SAVING with an error
        // broadcast. The filename, when not null, goes into the broadcast.
        if (savePlaylist == null ||
            filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loading file in the field. onDestroy leaves it alone while the status is
        // SAVING.
        playlistFile = new Playlist.PlaylistFile(savePlaylist);
        if (playlistFile == null) {
            return;
        }

        try {
            // save playlist file
            playlistFile.save(this, filename);
            // SAVED is set before the broadcast, so receivers that call readStatus see the final
            // status.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A file is not cancelled while a save is in progress, but a load or save is marked
        // CANCELLED in any other status. An expand builder that is still working is cancelled in
        // all cases.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isLoading() ||
                    playlistFile.isSaving()) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }

        if (expandBuilder != null) {
            if (expandBuilder.isExpanding() || expandBuilder.isBuilding()) {
                expandBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            String filename;

            //------------------------------------------------------------------------------------
            if (ACTION_LOAD.equals(action)) {

                // LOADING is written before the filename is checked, so even a bad request leaves
                // a status behind.
                setStatus(PlaylistStatus.LOADING);
                Playlist loaded = null;

                // the default maximum age of a playlist is 86400000 milliseconds (1 day)
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                    return;
                }

                // Cancellation is checked only after loadPlaylist returns. Any of the three flags
                // turns the result into CANCELLED_LOADING with an error broadcast, even if a
                // playlist was built.
                loaded = loadPlaylist(filename, maxAgeMillisecs);
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                                 (expandBuilder != null && expandBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename);
                    return;
                }
                // A null result is reported through PLAYLIST_NOT_LOADED, whose status extra tells
                // STALE, NOT_FOUND, ERROR_LOADING or a still-LOADING failure apart.
                if (loaded != null) {
                    broadcastPlaylistLoaded(loaded, filename);
                }
                else { broadcastPlaylistNotLoaded(filename); }
            }

            //------------------------------------------------------------------------------------
            else if (ACTION_EXPAND.equals(action)) {
                // While this status is stored, both isLoading and isSaving report true.
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the static current playlist, so an earlier load or expand
                // must have set it.
                Playlist orig = loadedPlaylist;
                if (orig == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null);
                    return;
                }

                final String playlistId = orig.id;

                Playlist expanded = null;

                // Each resource id defaults to 0 when absent. Each one must name a string-array
                // resource for the getStringArray calls below.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the extra asks for it and the filename isn't empty. A
                // null filename still reads the extra, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)
                                                ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                                                : false);

                // This is a cancel that arrived before building starts, so no builder is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (orig != null) {
                    final Resources res = getResources();
                    if (res != null) {

                        // The builder goes into the field before it is used, so onStartCommand or
                        // onDestroy can cancel it mid-build.
                        expandBuilder = new Playlist.PlaylistBuilder(orig.id, orig.name);
                        if (expandBuilder != null) {

                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] trackTypes = res.getStringArray(trackTypesId);

                            // The expanded playlist keeps the original's id, name, creator,
                            // artwork, description and category. Only the tracks come from the
                            // four parallel arrays.
                            expandBuilder.creator = orig.creator;
                            expandBuilder.artwork = orig.artwork;
                            expandBuilder.description = orig.description;
                            expandBuilder.category = orig.category;

                            expanded = expandBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that lands while the build runs is caught here, after build() returns.
                if (expandBuilder != null && expandBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the original playlist; loadedPlaylist becomes the
                    // expanded one only inside broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(orig);

                    broadcastPlaylistExpanded(expanded);

                    // The save runs after the EXPANDED broadcast, so listeners hear of the
                    // expansion first. The status then moves through SAVING to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // save to a playlist file
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            //------------------------------------------------------------------------------------
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently static, whether it came from a load or an expand.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            //------------------------------------------------------------------------------------
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread for every start request, before the intent is queued. That lets
        // a cancel flag work that is already running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expandBuilder != null) {
                    expandBuilder.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation on any file or
                // builder still active.
                stopSelf();
            }
        }
        // The super call still queues the intent, and the cancel action then reaches
        // onHandleIntent, where nothing more is done.
        return super.onStartCommand(intent, flags, startId);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences playlistPreferences = getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
        if (playlistPreferences != null) {
            final SharedPreferences.Editor editor = playlistPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The field feeds the broadcast extras and onDestroy. The stored copy serves the static
     * readers in other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void broadcastError(final String filename) {
        broadcastError(filename, null);
    }

    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status at the moment of the broadcast, so receivers can tell which step
        // failed.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        // Expand failures pass a null filename and load or save failures pass no id, so each extra
        // is added only when given.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final Playlist loaded,
                                         final String filename) {
        if (loaded != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced before sending, so receivers that call
            // getCurrentPlaylist get the new one.
            loadedPlaylist = loaded;

            // set the intent's filename so receivers know which file was loaded
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, this.status.name());
        // The filename is always put here, since the load path rejects null or empty names before
        // loading.
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist expanded) {
        if (expanded != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with a load, the expanded playlist becomes current before receivers are told.
            // Only its id travels in the broadcast.
            loadedPlaylist = expanded;

            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sent only after a successful save, with the same filename that was written.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
