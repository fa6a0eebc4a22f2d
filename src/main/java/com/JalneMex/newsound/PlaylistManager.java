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
 * Handles loading, expanding and saving playlists.
 *
 * Broadcasts the following Intents:
 * Action: Audioplayer_1586908087_8059b5d7ce.PlaylistManager
 *            .broadcast.PLAYLIST_LOADED
 *          Extra fields:
 *            EXTRA_FILENAME, EXTRA_PLAYLIST_ID
 *         Action: Audioplayer_1586908087_8059b5d7ce.PlaylistManager
 *            .broadcast.PLAYLIST_EXPANDED
 *          Extra fields:
 *            EXTRA_PLAYLIST_ID
 *         Action: Audioplayer_1586908087_8059b5d7ce.PlaylistManager
 *            .broadcast.PLAYLIST_SAVED
 *          Extra fields:
 *            EXTRA_FILENAME (of saved item)
 *         Action: Audioplayer_1586908087_8059b5d7ce.PlaylistManager
 *            .broadcast.ERROR
 *          Extra fields:
 *            EXTRA_STATUS
 *            EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID
 *         Action: Audioplayer_1586908087_8059b5d7ce.PlaylistManager
 *            .broadcast.PLAYLIST_NOT_LOADED
 *          Extra fields:
 *            EXTRA_FILENAME (of item not loaded), EXTRA_STATUS
 */
public class PlaylistManager extends IntentService {

  // intent 'actions' and extra parameters

  /** Intent action: Load a saved playlist */
  private static final String ACTION_LOAD =
          getActionPrefix() + "action.LOAD";

  /** Intent action: Expand a track list */
  private static final String ACTION_EXPAND =
          getActionPrefix() + "action.EXPAND";

  /** Intent action: Save a playlist */
  private static final String ACTION_SAVE =
          getActionPrefix() + "action.SAVE";

  /** Intent action: Cancel loading or expanding */
  private static final String ACTION_CANCEL =
          getActionPrefix() + "action.CANCEL";

  /** Intent broadcast: status of load/save request */
  private static final String BROADCAST_ERROR =
          getActionPrefix() + "broadcast.ERROR";

  /** Intent broadcast: A playlist has been loaded */
  private static final String BROADCAST_PLAYLIST_LOADED =
          getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  /** Intent broadcast: Loading a playlist has failed */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
          getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  /** Intent broadcast: A playlist has been expanded */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
          getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  /** Intent broadcast: A playlist has been saved */
  private static final String BROADCAST_PLAYLIST_SAVED =
          getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  /** Intent extra parameter: For resource of file names */
  private static final String EXTRA_FILES_RES_ID =
          "com.JalneMex.newsound.PlaylistManager.extra.FILES_RES_ID";

  /** Intent extra parameter: For resource of descriptions */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
          "com.JalneMex.newsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /** Intent extra parameter: For resource of titles */
  private static final String EXTRA_TITLES_RES_ID =
          "com.JalneMex.newsound.PlaylistManager.extra.TITLES_RES_ID";

  /** Intent extra parameter: For resource of track types */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
          "com.JalneMex.newsound.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Intent extra parameter: Maximum age in milliseconds
   * for a playlist to be loaded.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
          "com.JalneMex.newsound.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /** Intent extra parameter: File name of the playlist */
  private static final String EXTRA_FILENAME =
          "com.JalneMex.newsound.PlaylistManager.extra.FILENAME";

  /** Intent extra parameter: Current status */
  private static final String EXTRA_STATUS =
          "com.JalneMex.newsound.PlaylistManager.extra.STATUS";

  /**
   * Intent extra parameter: Save expanded playlist
   * after expanding
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
          "com.JalneMex.newsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** Intent extra parameter: ID of the playlist */
  private static final String EXTRA_PLAYLIST_ID =
          "com.JalneMex.newsound.PlaylistManager.extra.PLAYLIST_ID";

  /** set when a cancel request has been received */
  private volatile boolean cancelled;

  /**
   * Volatile because onDestroy and onStartCommand read it on the main thread while onHandleIntent
   * writes it on the worker thread. It mirrors the value persisted by setStatus().
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Replaced by each EXPAND request. A CANCEL or onDestroy on the main thread cancels whichever
   * expander is current.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;

  /**
   * Replaced by each LOAD and each save. A CANCEL or onDestroy only reaches the loader stored
   * here.
   */
  private volatile Playlist.PlaylistFile playlistLoader;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives this service instance. It is the only input for EXPAND and SAVE, so a
   * LOAD must run first in the same process.
   */
  private static Playlist lastPlaylist;

  public PlaylistManager() {
    // Name of the worker thread that runs onHandleIntent.
    super("Audioplayer_1586908087_8059b5d7ce_PlaylistManager");
  }

  /**
   * Static method to create an intent for loading playlists
   * which can be used with startService() from the context.
   * The intent sets no maximum age.
   * @param fileNameOfPlaylist
   * @return new Intent
   */
  static Intent createLoadIntent(Context context,
                                 String fileNameOfPlaylist) {
    Intent intent = new Intent(ACTION_LOAD,
            null, context, PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileNameOfPlaylist);
    // An explicit 0 means no age limit. Without this extra, onHandleIntent would fall back to a 24
    // hour limit.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads a saved playlist.
   *
   * @param maximumAge Milliseconds (0 => No limit)
   * @return Playlist if loaded OK or null if not loaded
   */
  private Playlist loadPlaylist(String savedFileName,
                                long maximumAge) {
    Playlist loadedPlaylist = null;
    playlistLoader = new Playlist.PlaylistFile();
    if (playlistLoader == null) return loadedPlaylist;

    try {
      // Taken before loading, so the age is measured from when the request started, not when
      // parsing finished.
      long now = System.currentTimeMillis();
      playlistLoader.load(this, savedFileName);
      if (playlistLoader.isCancelled()
              || playlistLoader.hasError()) {
        // loading has been cancelled or has failed...
        return loadedPlaylist;
      }

      // A negative age means the file's modification time is in the future; that also counts as
      // stale. Example: with a limit of 86,400,000 ms, a file modified 90,000,000 ms ago is STALE.
      long age = now - playlistLoader.lastModified;
      if (maximumAge > 0
              && (age < 0 || age > maximumAge)) {
        // Returns null without broadcasting. onHandleIntent sends PLAYLIST_NOT_LOADED carrying
        // this status.
        setStatus(PlaylistStatus.STALE);
        return loadedPlaylist;
      }

      // build the playlist...
      loadedPlaylist = playlistLoader.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);

      // AudioService learns of the playlist before the LOADED broadcast goes out.
      AudioService.onPlaylistLoaded(loadedPlaylist);
    } catch (FileNotFoundException fnfe) {
      // This catch must come before IOException because FileNotFoundException is its subclass.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return loadedPlaylist;
  }

  /** Reads PlaylistStatus saved with setStatus() */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preference file name and "STATUS" key must match saveStatus(), or every reader sees
    // UNKNOWN.
    SharedPreferences settings =
            context.getSharedPreferences(
                    "com.JalneMex.newsound.Audioplayer_1586908087_8059b5d7ce.PlaylistManager",
                    Context.MODE_PRIVATE);
    if (settings != null
            && settings.contains("STATUS")) {
      String statusName =
              settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name is not a current constant.
      // Renaming a PlaylistStatus constant breaks statuses that were saved before the rename.
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * Every action and broadcast constant is built from this prefix. Changing it changes what
   * receivers must register for.
   */
  public static String getActionPrefix() {
    return "com.JalneMex.newsound.Audioplayer_1586908087_8059b5d7ce.PlaylistManager.";
  }

  /** Sets last playlist loaded by the PlaylistManager */
  static void setLastPlaylist(Playlist playlist) {
    PlaylistManager.lastPlaylist = playlist;
  }

  /**
   * Saves the Playlist to a file.
   * @param playlist Source for file
   * @param fileName Base name of saved file
   */
  private void savePlaylist(Playlist playlist,
                            String fileName) {
    // A null playlist or a null or empty name fails at once. The error broadcast carries the name,
    // which may be null.
    if (playlist == null
            || fileName == null
            || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    // Persisted so that other components calling isSavingOrExpanding see it, and so that onDestroy
    // leaves this save running.
    setStatus(PlaylistStatus.SAVING);

    playlistLoader = new Playlist.PlaylistFile(playlist);
    if (playlistLoader == null) return;
    try {
      playlistLoader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);

      broadcastSaved(fileName);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /** Stores current status of PlaylistManager */
  private void setStatus(PlaylistStatus status) {
    // The in-memory field and the persisted copy are always updated together.
    this.status = status;
    saveStatus("STATUS", status);
  }

  /** Returns true if the PlaylistManager is saving or expanding a playlist */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    // Reads the persisted copy, so any component with a context can ask without binding to the
    // service.
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Sends a local broadcast with the saved file name
   * @param fileNameOfSaved Base name of saved file
   */
  private void broadcastSaved(String fileNameOfSaved) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, fileNameOfSaved);

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Saves status of PlaylistManager to share between
   * activities.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings =
            getSharedPreferences(
                    "com.JalneMex.newsound.Audioplayer_1586908087_8059b5d7ce.PlaylistManager",
                    MODE_PRIVATE);
    if (settings == null) return;
    SharedPreferences.Editor editor = settings.edit();
    if (editor == null) return;
    editor.putString(key, status.name());
    // commit() writes synchronously. That is acceptable here because callers run on the worker
    // thread.
    editor.commit();
  }

  /**
   * Returns true if the PlaylistManager is expanding a playlist
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the PlaylistManager is loading or expanding a playlist.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
  }

  /** Returns last playlist loaded by the PlaylistManager */
  static Playlist getLastPlaylist() {
    return PlaylistManager.lastPlaylist;
  }

  /**
   * Sends a local broadcast if unable to load/expand/save
   */
  private void broadcastError(String fileNameOfRequest,
                              String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status goes into the broadcast, so callers must call setStatus before
    // broadcastError.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileNameOfRequest != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, fileNameOfRequest);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // set up broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // unless saving, cancel a running PlaylistLoader.
    if (status != PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.isLoading()
            || playlistLoader.isSaving())) {

      playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    }
    // if the PlaylistManager is expanding
    // cancel the PlaylistExpander.
    if (playlistExpander != null) {
      if (playlistExpander.isExpanding()
              || playlistExpander.isBuilding()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent startIntent,
                            int flags, int startId) {
    if (startIntent != null
            && ACTION_CANCEL.equals(startIntent.getAction())) {
      // Never reset in this instance, so later LOAD or EXPAND requests handled by it report
      // cancellation.
      cancelled = true;
      // cancel the PlaylistLoader.
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
      // cancel the PlaylistExpander.
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }

      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(startIntent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Set before validation so that isLoadingOrExpanding reports true while this request is in
      // progress.
      setStatus(PlaylistStatus.LOADING);
      String fileNameOfPlaylist =
              intent.getStringExtra(EXTRA_FILENAME);
      // The default applies only when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms.
      final long maximumAge =
              intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                      24 * 60 * 60 * 1000); // 24 hours
      if (fileNameOfPlaylist == null
              || "".equals(fileNameOfPlaylist)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileNameOfPlaylist, null);
        return;
      }
      Playlist loadedPlaylist =
              loadPlaylist(fileNameOfPlaylist, maximumAge);
      // && binds tighter than ||. This reads as cancelled, or the loader was cancelled, or an
      // expander from an earlier EXPAND was cancelled.
      if (cancelled
              || playlistLoader != null
              && playlistLoader.isCancelled()
              ||
              playlistExpander != null
                      && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileNameOfPlaylist, null);
      } else if (loadedPlaylist == null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileNameOfPlaylist);

        broadcastManager.sendBroadcast(broadcastIntent);
      } else {
        if (loadedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Set before broadcasting so that receivers calling getLastPlaylist() get this playlist.
          PlaylistManager.lastPlaylist = loadedPlaylist;
          broadcastIntent.putExtra(EXTRA_FILENAME, fileNameOfPlaylist);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist loadedPlaylist = null;
      final Playlist playlist = PlaylistManager.lastPlaylist;
      String fileNameOfPlaylist = null;
      final String playlistId;
      if (playlist != null) {
        playlistId = playlist.id;
      } else {
        playlistId = null;
      }
      // With no earlier LOAD there is nothing to expand. The error broadcast then carries neither
      // a file name nor an ID.
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else {
        Resources resources = getResources();
        if (resources != null) {
          playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                  playlist.name);
          if (playlistExpander != null) {
            // All four resource IDs must be supplied. 0 is not a valid resource ID, so
            // getStringArray would throw for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String[] filesNames = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);

            // copy the playlist details
            playlistExpander.description = playlist.description;
            playlistExpander.artwork = playlist.artwork;
            playlistExpander.creator = playlist.creator;
            playlistExpander.category = playlist.category;

            loadedPlaylist = playlistExpander.addTracks(filesNames,
                    titles,
                    descriptions,
                    trackTypes).build();
          }
        }
      }

      if (playlistExpander != null
              && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (loadedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);

        // Update the AudioService
        AudioService.onPlaylistExpanded(playlist);

        if (loadedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Replaced by the expanded playlist, so a later SAVE writes the expanded version.
          PlaylistManager.lastPlaylist = loadedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

          broadcastManager.sendBroadcast(broadcastIntent);
        }

        boolean saveExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                false);
        fileNameOfPlaylist = intent.getStringExtra(EXTRA_FILENAME);
        // An empty name turns the save off. A null name still reaches savePlaylist, which reports
        // ERROR_SAVING.
        if ("".equals(fileNameOfPlaylist)) {
          saveExpanded = false;
        }
        if (saveExpanded) {
          savePlaylist(loadedPlaylist, fileNameOfPlaylist);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String fileNameOfPlaylist =
              intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever was loaded or expanded last. A null playlist gives ERROR_SAVING and an
      // error broadcast.
      savePlaylist(PlaylistManager.lastPlaylist,
              fileNameOfPlaylist);
    } else if (ACTION_CANCEL.equals(action)) {
      // this gets actioned by onStartCommand
    }
  }
}
