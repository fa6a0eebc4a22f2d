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
 * An {@link IntentService} subclass for handling asynchronous playlist-related tasks requested in
 * a service request (loading a playlist from storage, expanding a playlist or saving a playlist
 * to storage). 
 */
public class Audioplayer_1586968027_b4fc494714_PlaylistManager extends IntentService {

    // Actions you can include in the intent used to start the service 
    // to ask the PlaylistManager to perform a specific task.  The PlaylistManager
    // broadcasts an intent with one of the broadcast actions below when 
    // the task has completed or failed.
    /**
     * An action to cause the PlaylistManager to load a playlist from a file
     */
    private static final String ACTION_LOAD = "com.JalneMex.newsound.Audioplayer_1586968027_b4fc494714.PlaylistManager.action.LOAD";
    
    /**
     * An action to cause the PlaylistManager to expand the current playlist
     * with the string-array resources named in the intent extras and, if
     * requested, save it afterwards.
     */
    private static final String ACTION_EXPAND = "com.JalneMex.newsound.Audioplayer_1586968027_b4fc494714.PlaylistManager.action.EXPAND";
    
    /**
     * An action to cause the PlaylistManager to save the current playlist to a file. 
     */
    private static final String ACTION_SAVE = "com.JalneMex.newsound.Audioplayer_1586968027_b4fc494714.PlaylistManager.action.SAVE";

    /**
     * An action to cause the PlaylistManager to cancel the loading or 
     * expanding process that is currently running. 
     * <p>
     * NOTE: This action is handled in onStartCommand, so it takes effect
     * while onHandleIntent is still busy with an earlier request.
     */
    private static final String ACTION_CANCEL = "com.JalneMex.newsound.Audioplayer_1586968027_b4fc494714.PlaylistManager.action.CANCEL";

    /**
     * A broadcast action sent when a Playlist instance has been loaded by
     * PlaylistManager's async onHandleIntent method. 
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.JalneMex.newsound.Audioplayer_1586968027_b4fc494714.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * A broadcast action sent when a playlist could not be loaded. 
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.JalneMex.newsound.Audioplayer_1586968027_b4fc494714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A broadcast action sent when the current playlist has been expanded. 
     */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.JalneMex.newsound.Audioplayer_1586968027_b4fc494714.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast action sent when a playlist has been saved to a file. 
     */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.JalneMex.newsound.Audioplayer_1586968027_b4fc494714.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * A broadcast action sent when a load, expand or save task failed or
     * was cancelled. 
     */
    public static final String BROADCAST_ACTION_ERROR = "com.JalneMex.newsound.Audioplayer_1586968027_b4fc494714.PlaylistManager.broadcast.ERROR";

 
    // Parameters for the intent used to request a service to do work in the background
    /**
     * An integer resource ID for a string array of files to include in a playlist. 
     */
    public static final String EXTRA_FILES_RES_ID = "com.JalneMex.newsound.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An integer resource ID for a string array of titles to assign to files in a 
     * playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.JalneMex.newsound.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An integer resource ID for a string array of descriptions to assign to files in
     * a playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.JalneMex.newsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * An integer resource ID for a string array of track types to assign to files in 
     * a playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.JalneMex.newsound.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A String filename for a playlist file being loaded or saved.
     */
    public static final String EXTRA_FILENAME = "com.JalneMex.newsound.PlaylistManager.extra.FILENAME";

    /**
     * A long maximum file age in milliseconds for a playlist file being loaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.JalneMex.newsound.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * A boolean flag. If true, save the playlist after expanding it. 
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.JalneMex.newsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameters for broadcast intents sent by this service
    /**
     * A string constant for the ID of the playlist a broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.JalneMex.newsound.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A String constant for the status name of this PlaylistManager, sent
     * with error and not-loaded broadcasts. 
     */
    public static final String EXTRA_STATUS = "com.JalneMex.newsound.PlaylistManager.extra.STATUS";
    
    /**
     * The most recently loaded or expanded Playlist object. Save and expand
     * requests work on this instance, and other parts of the app can read it.
     */
    private static Playlist currentPlaylist = null;

    // Current status of this PlaylistManager; also stored in shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written only by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing in this class sets it back to false, so once set it stays
     * true for this service instance.
     */
    private volatile boolean cancelled;

    // Sends broadcasts within this app.
    private LocalBroadcastManager broadcastManager;

    // The PlaylistFile instance that PlaylistManager uses to load and save 
    // playlist files. 
    private volatile Playlist.PlaylistFile loader;

    // The PlaylistBuilder instance that PlaylistManager uses to expand a 
    // playlist into a new Playlist instance. 
    private volatile Playlist.PlaylistBuilder expander;
    
    // Shared preference names for the PlaylistManager.
    private static final String KEY_PREFIX = "com.JalneMex.newsound.Audioplayer_1586968027_b4fc494714.PlaylistManager.";
    /**
     * The status survives in this preferences file, so readStatus can report it without a running
     * service.
     */
    private static final String PREF_FILE_NAME = "com.JalneMex.newsound.Audioplayer_1586968027_b4fc494714.PlaylistManager";
    private static final String PREF_KEY_PLAYLIST_STATUS = "STATUS";

    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1586968027_b4fc494714_PlaylistManager() {
        super("Audioplayer_1586968027_b4fc494714_PlaylistManager");
    }
    
    /**
     * Helper method for other classes in this package that want to use an intent 
     * to start this IntentService to load a playlist in the background.
     * @param context          a Context instance for the class that calls this factory method.
     * @param filename         the name of the file where the playlist is located.
     * @return                 an Intent instance that is ready to be used to request a background
     *                         load operation for a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent to this class. The action selects the branch taken in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586968027_b4fc494714_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // NOTE: 0 means don't bother checking for stale playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        // The extra above means the one-day default age in onHandleIntent never applies to loads
        // started through this helper.
        return intent;
    }

    /**
     * Invoked by onHandleIntent to do the actual work of loading a playlist from
     * storage
     * @param filename        the name of the file where the playlist is located.
     * @param maxAgeMilliSecs the maximum age of the playlist file in milliseconds. If the file
     *                        is older than this, it is not loaded. A value of 0 or less
     *                        disables the check.
     * @return                a Playlist instance loaded from the file, or null if 
     *                        loading was cancelled, the file was stale or missing, 
     *                        or an error occurred. 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        
        // Each load gets a new PlaylistFile. The field is volatile so that onStartCommand and
        // onDestroy, on the main thread, see this instance and can cancel it.
        loader = new Playlist.PlaylistFile();
        
        Playlist playlist = null;
        
        if (loader != null) {
            try {
                // Grab the load-start time so the file's age can be calculated.
                long start = System.currentTimeMillis();
                
                // Read the playlist file named by the intent extra parameter.
                loader.load(this, filename);
                
                // If loading was cancelled or has failed, don't keep trying to 
                // load the Playlist.
                if(loader.isCancelled() || loader.hasError()) {
                    // Return null, indicating that nothing is loaded.
                    return playlist;
                }
 
                // Age is measured from when the load started, not when it finished. Example: with
                // maxAgeMilliSecs 86,400,000 (one day) and a file created 90,000,000 ms before
                // start, the age exceeds the limit and the file is stale. A negative age, meaning
                // the file was created after start, is also treated as stale.
                long ageMilliSecs = (start - loader.lastModified);
                if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    // Return null, since we found a stale playlist file
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Create a Playlist instance from the file. 
                playlist = loader.toPlaylist(this);
                
                // A failed or cancelled load returns null before this point without changing
                // status, so status stays LOADING in that case.
                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded Playlist instance to the AudioService. 
                AudioService.onPlaylistLoaded(playlist);
                
                return playlist;  
                    
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is its subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status from shared preferences, not from a service instance, so callers can query
     * it whether or not the service is running. The stored string must be a PlaylistStatus
     * constant name; setStatus always writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Start with default
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                PREF_FILE_NAME, 
                Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains(PREF_KEY_PLAYLIST_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(
                        PREF_KEY_PLAYLIST_STATUS, 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }
    
    
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }
    
    /**
     * Gets a static reference to the currently loaded Playlist instance for 
     * this app. 
     * 
     * @return                 the current Playlist instance, or null if none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Sets the static reference to the currently loaded Playlist instance for 
     * this app. 
     * 
     * @param playlist         the Playlist instance we want to expose to other
     *                         parts of this app
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * All three of these checks read the persisted status, so they reflect the last setStatus call
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain a reference to this app's local broadcast manager. 
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
        
    /**
     * {@inheritDoc}
     */
      @Override
    public void onDestroy() {
        // Unless a save is in progress, cancel any file work the loader
        // is still doing.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && 
                    (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        
        // Cancel an expansion that is still in progress.
        if(expander != null && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }
        
        super.onDestroy();
    } 
 
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its single worker thread, one intent at a time, in arrival
        // order. ACTION_CANCEL intents also arrive here and match no branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        1000 * 60 * 60 * 24);
                
                // A missing or empty filename fails before any file access. The error broadcast
                // then carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the Playlist instance.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // If the request or the loader or expander was cancelled,
                    // report the cancellation instead of a result. 
                    if(cancelled || 
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the load failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            // Keep the loaded playlist and announce it to
                            // registered receivers. 
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new instance.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } 
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works on the most recently loaded playlist.
                Playlist playlist = currentPlaylist;
                // Expansion needs an earlier load, expansion or setCurrentPlaylist call. Otherwise
                // it fails with no filename or playlist ID in the error broadcast.
                if (playlist == null) {
                    // Without a current Playlist instance there is nothing
                    // to expand, so send an error message.  
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistID = playlist.id;
                    
                    // Get resource IDs for expansion and also the filename,
                    // to be used when the expanded playlist is saved afterwards. 
                    int filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 
                            0);
                    int titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 
                            0);
                    int descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 
                            0);

                    int trackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 
                            0);
 
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING after a successful expansion.
                    final boolean saveAfter = !"".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expandedPlaylist = null;

                    // Before trying to expand, see if we got cancelled
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);                             
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create a PlaylistBuilder instance to build
                            // the expanded Playlist instance.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                
                                // Copy over the playlist's own values to the builder. 
                                expander.description = playlist.description;
                                expander.creator = playlist.creator;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                
                                // Now build the new Playlist instance from the
                                // files, titles, descriptions and track types. 
                                expandedPlaylist = 
                                        expander
                                        .addTracks(
                                                files, 
                                                titles, 
                                                descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }
                    
                    // If the expansion was cancelled, report that and stop. 
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);                             
                    } else {
                        // If we came up with a new Playlist instance, we're okay.
                        // Otherwise send an error broadcast. 
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);
                            // Broadcast the value for success
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast and before the optional save, so
                                // the save below and later ACTION_SAVE requests use the expanded
                                // playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            
                            // Save the expanded playlist if the client asked for it.
                            if(saveAfter) {
                                // The save overwrites the EXPANDED status with SAVING, then SAVED
                                // or ERROR_SAVING, and sends its own broadcast after
                                // PLAYLIST_EXPANDED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves the most recently loaded or expanded Playlist.  
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds at the moment this intent is handled, not
                // when it was sent.
                savePlaylist(currentPlaylist, filename);
            }
            // ACTION_CANCEL is handled in onStartCommand.
        }
    }

    /**
     * Handles ACTION_CANCEL as soon as it arrives, before it is queued for
     * onHandleIntent, by cancelling the loader and expander and stopping
     * this service.
     * 
     * @param intent         the Intent that was used to start this service 
     * @param flags          additional data about this start request. 
     * @param startId        a unique integer representing this specific 
     *                       request to start.
     * @return               the result of IntentService.onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it. This
        // lets a cancel reach a load or expansion already running on the worker thread.
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                
                // The cancel intent is still passed to super below, so it is queued like any other
                // intent.
                stopSelf();
            } 
        }
     
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The status extra is read from the field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if(playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(broadcastIntent);

    }
    
    /**
     * No status extra is sent. Receivers learn only the filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);

    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejecting here sends ERROR_SAVING, with the filename extra present only when it is
        // non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Use a new PlaylistFile instance for the playlist being saved. 
            loader = new Playlist.PlaylistFile(playlist);
            if(loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast the value for success
                broadcastPlaylistSaved(filename);                
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Keeps the in-memory field and the persisted copy in step. readStatus and the isXxx helpers
     * rely on the persisted one.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_KEY_PLAYLIST_STATUS, status);
    }
    
    private void storeStatus(String prefName, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                PREF_FILE_NAME, 
                Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());

                // commit writes synchronously. That blocks only the worker thread, except when
                // status is set from elsewhere.
                editor.commit();
             }
        } 
    }
}
