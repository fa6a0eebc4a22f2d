/*
 * Runs as an IntentService that loads a playlist file, expands the current playlist with tracks
 * from string-array resources, and saves the current playlist, reporting each outcome as a local
 * broadcast. Work intents run one at a time on the worker thread through onHandleIntent, while
 * onStartCommand sees ACTION_CANCEL on the main thread and flags the running loader or expander.
 * Every status change is kept in a volatile field and committed to SharedPreferences under
 * "STATUS", so the static isLoading, isSaving and isExpanding helpers can read it from any
 * ContextWrapper. The static currentPlaylist is set by the loaded and expanded broadcasts and read
 * by expand and save.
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

public class Audioplayer_1586903665_b0660a5ad5_PlaylistManager extends IntentService {

	static final String PACKAGE_PREFIX = "com.JalneMex.newsound.Audioplayer_1586903665_b0660a5ad5.";

	// prefix of the intent extras
	static final String EXTRA_PREFIX = "com.JalneMex.newsound.PlaylistManager.";
	
	static final String ACTION_LOAD = PACKAGE_PREFIX+"PlaylistManager.action.LOAD",
						ACTION_EXPAND = PACKAGE_PREFIX+"PlaylistManager.action.EXPAND",
						ACTION_SAVE = PACKAGE_PREFIX+"PlaylistManager.action.SAVE",
						ACTION_CANCEL = PACKAGE_PREFIX+"PlaylistManager.action.CANCEL";

	static final String PLAYLIST_LOADED = PACKAGE_PREFIX+"PlaylistManager.broadcast.PLAYLIST_LOADED",
						PLAYLIST_NOT_LOADED = PACKAGE_PREFIX+"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
						PLAYLIST_EXPANDED = PACKAGE_PREFIX+"PlaylistManager.broadcast.PLAYLIST_EXPANDED",
						PLAYLIST_SAVED = PACKAGE_PREFIX+"PlaylistManager.broadcast.PLAYLIST_SAVED",
						PLAYLIST_ERROR = PACKAGE_PREFIX+"PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME",
						EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS",
						EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID",
						EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID",
						EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID",
						EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID",
						EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING",
						EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS",
						EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last setStatus value; the broadcast helpers copy its name into EXTRA_STATUS, and
	 * onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by ACTION_CANCEL and read by the worker during load and expand.
	 */
	private volatile boolean cancelled;
	/**
	 * The running builder and file, kept in fields so onStartCommand and onDestroy can cancel them
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistFile playlistLoader;

	// most recently loaded or expanded
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so another context calling getStatus sees the new value once
	 * setStatus returns.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PACKAGE_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, value.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PACKAGE_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts for both isLoading and isSaving, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	public Audioplayer_1586903665_b0660a5ad5_PlaylistManager() {
		super("Audioplayer_1586903665_b0660a5ad5_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader still loading or saving is marked CANCELLED unless the status is SAVING, in which
	 * case it is left to finish; a running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		boolean status_saving = (status == PlaylistStatus.SAVING);
		if (!status_saving && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isBuilding())) {
	        playlistExpander.cancel();
	    }
		super.onDestroy();
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586903665_b0660a5ad5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough. With maxAgeMillis 86,400,000
	 * and a file changed two hours ago, the age is 7,200,000, so the status becomes FRESH; at 25
	 * hours, or with a future lastModified giving a negative age, it becomes STALE and null is
	 * returned. On cancel or loader error the status stays LOADING and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null; 
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					long loaded_age_millisecs = now - playlistLoader.lastModified;
					if (maxAgeMillis <= 0L || (loaded_age_millisecs >= 0L && loaded_age_millisecs <= maxAgeMillis)) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING at once; otherwise the new
	 * PlaylistFile is kept in playlistLoader so a cancel can reach it during save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running job at
	 * once instead of waiting behind it; super still queues the intent, which then matches no
	 * action in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if (playlistLoader != null)
	    			playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	    		if (playlistExpander != null)
	    			playlistExpander.cancel();
	    		stopSelf();
	    	}
	    }
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first and reported as an error with
					// CANCELLED_LOADING, even though loadPlaylist has already returned.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING when the loader reported an error.
							broadcastPlaylistNotLoaded(filename);							
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from a snapshot of the static playlist, so later changes to
				// currentPlaylist do not affect this expand.
				Playlist playlist = null, savedPlaylist = currentPlaylist;
				if (savedPlaylist != null) {
					final String savedPlaylistId = savedPlaylist.id;
					// Callers must give all four array ids; getStringArray throws
					// Resources.NotFoundException for an id with no resource, which includes the
					// default 0.
					final int files_array_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titles_array_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							desc_array_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							track_type_array_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still counts as non-empty here, so a save can be requested
					// with it; savePlaylist then reports ERROR_SAVING.
					boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
						return;
					} else if (savedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the saved playlist's id, name, creator,
							// category, description and artwork, and takes its tracks from the
							// four parallel arrays.
							playlistExpander = new Playlist.PlaylistBuilder(savedPlaylist.id, savedPlaylist.name);
							if (playlistExpander != null) {
								String[] files_array = res.getStringArray(files_array_id),
										titles_array = res.getStringArray(titles_array_id),
										desc_array = res.getStringArray(desc_array_id),
										track_type_array = res.getStringArray(track_type_array_id);
								playlistExpander.creator = savedPlaylist.creator;
								playlistExpander.category = savedPlaylist.category;
								playlistExpander.description = savedPlaylist.description;
								playlistExpander.artwork = savedPlaylist.artwork;
								playlist = playlistExpander
									.addTracks(files_array, titles_array, desc_array, track_type_array)
									.build();
							}
						}
					}
					// Checked before the result, so a cancelled build reports CANCELLED_EXPANDING
					// even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist from before the expand, while the
						// broadcast below makes the expanded one current.
						AudioService.onPlaylistExpanded(savedPlaylist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						// Runs after the broadcast has set currentPlaylist, moving the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Returns the prefix shared by this service's action and broadcast names.
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX + "PlaylistManager.";
	}

	/**
	 * Sets currentPlaylist before sending, so receivers can fetch the playlist through
	 * getCurrentPlaylist; the intent itself carries only the filename and id.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}		
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must handle
	 * either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
