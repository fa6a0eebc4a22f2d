/*
 * Runs one MediaPlayer at a time, driven by start intents rather than binding. Static fields hold
 * the playlist and the playing track, so the screens can read them directly and refresh when the
 * state broadcast arrives. play stores the playlist before sending the intent, and playTrack reads
 * it on the main thread. Completion chains to the next index until the list ends. Any error or bad
 * index stops the service.
 */
package com.JalneMex.newsound;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: PLAY a track, PAUSE (which also resumes)
 * and STOP. When a track ends it goes on to the next track of its playlist. What plays is kept
 * in static fields that the screens read, and each change is broadcast as STATE.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.JalneMex.newsound.AudioService.action.PLAY";
    static final String ACTION_PAUSE = "com.JalneMex.newsound.AudioService.action.PAUSE";
    static final String ACTION_STOP = "com.JalneMex.newsound.AudioService.action.STOP";
    static final String BROADCAST_STATE = "com.JalneMex.newsound.AudioService.broadcast.STATE";
    private static final String EXTRA_INDEX = "com.JalneMex.newsound.AudioService.extra.INDEX";
    private static final String EXTRA_PATH = "com.JalneMex.newsound.AudioService.extra.PATH";

    /** The playlist that playing goes on through, and the track of it that plays. */
    private static Playlist playlist;
    private static AudioItem playingItem;
    private static int playingIndex;
    /**
     * True only while a prepared player is paused; reset on each new track and on stop.
     */
    private static boolean paused;

    private MediaPlayer player;

    /** A loaded playlist is the one to play through. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The given playlist has been replaced by its expansion, so its tracks no longer stand: it is
     * dropped, and the next play request brings the playlist that the screen shows.
     */
    static void onPlaylistExpanded(Playlist replaced) {
        // Compared by identity, so only the very playlist that was replaced is dropped.
        if (playlist == replaced) playlist = null;
    }

    /** Plays track index of the playlist, from path (the cached file or the URL). */
    static void play(Context context, Playlist tracks, int index, String path) {
        // Set before startService, so onStartCommand finds the tracks that the index refers to.
        playlist = tracks;
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_PATH, path);
        context.startService(intent);
    }

    static AudioItem getPlayingItem() {
        return playingItem;
    }

    static boolean isPaused() {
        return paused;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A missing index reads as 0, the first track.
            playTrack(intent.getIntExtra(EXTRA_INDEX, 0), intent.getStringExtra(EXTRA_PATH));
        } else if (ACTION_PAUSE.equals(action) && player != null) {
            if (paused) player.start();
            else player.pause();
            paused = !paused;
            broadcastState();
        } else if (ACTION_STOP.equals(action)) {
            stopPlaying();
        }
        // A killed service is not recreated with a null intent, so getAction above has an intent
        // to read.
        return START_NOT_STICKY;
    }

    private void playTrack(int index, String path) {
        // The previous player is released first, so a new track never overlaps the old one.
        releasePlayer();
        // An index of -1, as indexOf gives for a track that is not in the list, stops playing.
        if (playlist == null || index < 0 || index >= playlist.tracks.size()) {
            stopPlaying();
            return;
        }
        playingItem = playlist.tracks.get(index);
        playingIndex = index;
        paused = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(path);
            // prepareAsync returns at once; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stopPlaying();
            return;
        }
        // Sent while the player is still preparing, so the screen shows the track as playing
        // before sound starts.
        broadcastState();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int next = playingIndex + 1;
        // The next track plays from its own path, the URL, not a cached file. Example: at index 2
        // of three tracks, next is 3, which is not below 3, so playing stops.
        if (playlist != null && next < playlist.tracks.size()) playTrack(next, playlist.tracks.get(next).path);
        else stopPlaying();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stopPlaying();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stopPlaying() {
        releasePlayer();
        playingItem = null;
        paused = false;
        broadcastState();
        // onDestroy then finds player already null and only clears the playing item.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void broadcastState() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_STATE));
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared so the screens read nothing as playing once the service is gone.
        playingItem = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound and is driven only by start intents.
        return null;
    }
}
