/*
 * Ties the screen to three background parties through local broadcasts. PlaylistManager answers a
 * load request, and the screen expands a new playlist when none is saved. AudioCacheService is
 * started and bound, and its broadcasts redraw the rows. AudioService's STATE broadcast refreshes
 * the player controls. Track info is read on a plain thread and handed back through the
 * main-thread handler, so everything that touches views runs on the main thread.
 */
package com.JalneMex.newsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * The player screen: lists the playlist that PlaylistManager loads (or expands and saves on the
 * first run), plays a tapped track through TrackLoader and AudioService, shows each track's cache
 * status from the bound AudioCacheService and offers info, download, cancel and delete per track.
 * Dialog 2 shows the track info, dialog 3 the progress while it is read.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Prefix of PlaylistManager's extra names, used when building the EXPAND request.
     */
    private static final String EXTRA_PREFIX = "com.JalneMex.newsound.PlaylistManager.extra.";
    /**
     * Action prefix of AudioCacheService broadcasts; the suffixes are listed where updateFilter is
     * built.
     */
    private static final String CACHE_BROADCAST = "com.sampledev.newsound.AudioCache.broadcast.";

    // What dialog 2 shows, filled by the track info helpers
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Starts empty, so the details line and dialog 2 show nothing until info has been read.
     */
    CharSequence trackInfoText = "";
    /**
     * Until this is true, refreshPlayer keeps the details line blank.
     */
    boolean trackInfoReady;
    // Kept by the load listener when a track cannot be played
    String trackErrorMessage;

    AudioCacheCallbacks audioCache;
    Playlist playlist;
    /**
     * Bound to the main looper, so the info thread can post UI work back.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private TrackAdapter adapter;
    private TextView nowPlaying;
    private TextView trackDetails;
    private Button playPause;
    private Button stop;
    private ProgressBar progress;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no saved playlist, so one is built; LOADED and EXPANDED
            // both take PlaylistManager's last playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                playlist = PlaylistManager.getLastPlaylist();
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("com.sampledev.newsound.extra.ERROR_MESSAGE");
            // A download error's message travels in FILE; in other broadcasts FILE is a URL.
            if (message == null && (CACHE_BROADCAST + "ERROR").equals(intent.getAction())) message = intent.getStringExtra("com.sampledev.newsound.extra.FILE");
            // Empty messages make no toast, but every broadcast still redraws the rows and the
            // controls.
            if (message != null && message.length() > 0) Toast.makeText(AudioplayerActivity.this, message, Toast.LENGTH_LONG).show();
            adapter.notifyDataSetChanged();
            refreshPlayer();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on the binder coming from AudioCacheService's own bind.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache file is chosen before the rows redraw, so their statuses come from it.
            audioCache.selectFile(getString(R.string.cache_file));
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rows then show no status, and sources fall back to URLs.
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        nowPlaying = findViewById(R.id.now_playing);
        trackDetails = findViewById(R.id.track_details);
        playPause = findViewById(R.id.play_pause);
        stop = findViewById(R.id.stop);
        progress = findViewById(R.id.progress);
        playPause.setOnClickListener(v -> startService(new Intent(AudioService.ACTION_PAUSE, null, this, AudioService.class)));
        stop.setOnClickListener(v -> startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class)));
        RecyclerView playlistView = findViewById(R.id.playlist);
        playlistView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter();
        playlistView.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        String prefix = PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter playlistFilter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(prefix + "PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter updateFilter = new IntentFilter(AudioService.BROADCAST_STATE);
        // LOADED lets the rows show statuses once a cache file has been read in.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            updateFilter.addAction(CACHE_BROADCAST + action);
        }
        updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(updateReceiver, updateFilter);

        // Started as well as bound, so the service keeps running when this screen unbinds.
        startService(new Intent("com.sampledev.newsound.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The answer arrives as a broadcast handled by playlistReceiver.
        startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
        // Shows any track that AudioService was already playing.
        refreshPlayer();
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(updateReceiver);
        // Matches bindService in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** First run: a new playlist is expanded from the track arrays and saved. */
    private void expandPlaylist() {
        // A new empty playlist with the resource id and name is set as PlaylistManager's last
        // playlist before the EXPAND request is sent.
        PlaylistManager.setLastPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
        Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getString(R.string.playlist_file));
        startService(intent);
    }

    /** The cached file of a track when there is one, else its URL. */
    private String sourceOf(AudioItem item) {
        // Before the cache service is bound, every track plays and reads from its URL.
        return audioCache != null && audioCache.isCached(item.path) ? audioCache.getFilePath(item.path) : item.path;
    }

    void playTrack(AudioItem item) {
        // Cleared first, so an error from an earlier track does not mask this one.
        trackErrorMessage = null;
        startProgress();
        new TrackLoader(createTrackLoadListener(item)) {
            @Override
            protected void onPostExecute(LoadResult result) {
                // The base method runs first, then the spinner stops and the player redraws.
                super.onPostExecute(result);
                stopProgress();
                refreshPlayer();
            }
        }.execute(sourceOf(item));
    }

    void onTrackLoadResult(AudioItem item, LoadResult result) {
        // indexOf compares by identity because AudioItem does not override equals. A track missing
        // from the current playlist gives -1, and AudioService then stops.
        AudioService.play(this, playlist, playlist.tracks.indexOf(item), result.path);
        refreshPlayer();
    }

    /** Reads the track's tags off the UI thread; a stream has none. */
    void showTrackInfo(AudioItem item) {
        // Reset first, so the details line does not show the previous track's info.
        trackInfoReady = false;
        // Dialog 2 is made anew with the text of this track.
        removeDialog(2);
        // Dialog 3 shows while the info is read. showDialog reuses a dialog once created, which is
        // why dialog 2 is removed above.
        showDialog(3);
        startProgress();
        // A stream is not opened; its runnable is posted, so the result still arrives after this
        // method returns.
        if (item.isStream()) {
            handler.post(createTrackInfoRunnable(item));
            return;
        }
        final String source = sourceOf(item);
        final TrackInfoListener listener = createTrackInfoListener(item);
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Sources with a scheme are read as network URLs with no extra headers; others are
                // read as local file paths.
                if (source.contains("://")) retriever.setDataSource(source, new HashMap<String, String>());
                else retriever.setDataSource(source);
                final TrackInfo info = new TrackInfo();
                info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Fields and views may only be touched on the main thread, hence the post.
                handler.post(() -> listener.onTrackInfo(info));
            } catch (RuntimeException e) {
                // setDataSource throws IllegalArgumentException for a source it cannot open; a
                // toast is shown instead.
                handler.post(createTrackErrorToast());
            } finally {
                try {
                    // The catch is needed because release is declared to throw IOException.
                    retriever.release();
                } catch (IOException e) {
                }
            }
        }).start();
    }

    /**
     * Each factory passes this activity to the helper it builds.
     */
    TrackLoader.ResultListener createTrackLoadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable createTrackInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    Runnable createTrackErrorToast() {
        return new TrackErrorToast(this);
    }

    void startProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    void stopProgress() {
        progress.setVisibility(View.GONE);
    }

    /** Makes the text of dialog 2 from the track fields. */
    void updateTrackInfo() {
        trackInfoText = infoLines(R.string.label_title, trackTitle, R.string.label_artist, trackArtist,
                R.string.label_album, trackAlbum, R.string.label_genre, trackGenre,
                R.string.label_comment, trackComment, R.string.label_description, trackDescription);
    }

    /** One "label: value" line per pair of a string id and a value. */
    final String infoLines(Object... labelsAndValues) {
        StringBuilder lines = new StringBuilder();
        // Needs an even count, with an Integer string id at each even index. Example:
        // (label_title, "Song", label_artist, null) gives two lines, the second ending in ": "
        // with nothing after it; trim then drops that space and the last newline.
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            Object value = labelsAndValues[i + 1];
            lines.append(getString((Integer) labelsAndValues[i])).append(": ")
                    .append(value != null ? value : "").append('\n');
        }
        return lines.toString().trim();
    }

    /** Shows what plays, a load error that was kept, and the track info once it is read. */
    void refreshPlayer() {
        AudioItem playing = AudioService.getPlayingItem();
        // A kept load error wins over the playing and stopped texts.
        if (trackErrorMessage != null) nowPlaying.setText(trackErrorMessage);
        else if (playing == null) nowPlaying.setText(R.string.stopped);
        else nowPlaying.setText(getString(AudioService.isPaused() ? R.string.paused_track : R.string.playing_track, playing.title));
        // The button reads Pause only while a track plays unpaused and Play otherwise; it is
        // disabled when nothing plays.
        playPause.setText(playing != null && !AudioService.isPaused() ? R.string.pause : R.string.play);
        playPause.setEnabled(playing != null);
        stop.setEnabled(playing != null);
        trackDetails.setText(trackInfoReady ? trackInfoText : "");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is an endless spinner with no progress value.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2) {
            // The message is fixed when the dialog is created, so it shows trackInfoText as it was
            // at that moment.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;
        /**
         * Set on each bind. The click handlers read it at click time, so a recycled row acts on
         * the track it now shows.
         */
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
            view.setOnClickListener(v -> playTrack(item));
            view.findViewById(R.id.track_info).setOnClickListener(v -> showTrackInfo(item));
            // These buttons act on the track's URL through the bound cache service.
            view.findViewById(R.id.track_download).setOnClickListener(v -> audioCache.downloadFile(item.path));
            view.findViewById(R.id.track_cancel).setOnClickListener(v -> audioCache.cancelDownload(item.path));
            view.findViewById(R.id.track_delete).setOnClickListener(v -> audioCache.deleteCache(item.path));
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // playlist is non-null here, since getItemCount returns 0 while it is null.
            holder.item = playlist.tracks.get(position);
            holder.title.setText(holder.item.title);
            // The status stays blank until the cache service is bound.
            String status = audioCache != null ? audioCache.getCacheItem(holder.item.path).status.name() : "";
            holder.status.setText(holder.item.description + "  " + status);
        }

        @Override
        public int getItemCount() {
            return playlist != null ? playlist.tracks.size() : 0;
        }
    }
}
