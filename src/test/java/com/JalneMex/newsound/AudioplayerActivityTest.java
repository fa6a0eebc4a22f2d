package com.JalneMex.newsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AudioplayerActivityTest {
    static final String TRACK1 = "http://localhost:8089/track1.wav";
    AppRunner runner;
    TrackServer server;

    @Before
    public void serve() throws Exception {
        server = new TrackServer(8089);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        runner = new AppRunner();
        runner.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        server.close();
    }

    /** Starts a screen and waits until it lists the playlist. */
    static <T extends AudioplayerActivity> T open(AppRunner runner, Class<T> screenClass) {
        T screen = Robolectric.buildActivity(screenClass).setup().get();
        RecyclerView list = screen.findViewById(R.id.playlist);
        assertTrue(runner.runUntil(() -> list.getChildCount() == 4, 10000));
        return screen;
    }

    static String text(AudioplayerActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps track position of the list and waits until the loader has answered. */
    static void tap(AppRunner runner, AudioplayerActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.playlist);
        list.getChildAt(position).performClick();
        assertTrue(runner.runUntil(() -> screen.findViewById(R.id.progress).getVisibility() != 0, 10000));
        runner.run();
    }

    /** Asks for a track's info and waits until dialog 3 has made way for dialog 2 or a toast. */
    static void info(AppRunner runner, AudioplayerActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.playlist);
        list.getChildAt(position).findViewById(R.id.track_info).performClick();
        assertTrue(runner.runUntil(() -> screen.trackInfoReady || ShadowToast.getLatestToast() != null, 10000));
    }

    static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() {
        AudioplayerActivity first = open(runner, AudioplayerActivity.class);
        assertEquals("Morning tone", text(first, R.id.track_title));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(first));
        assertTrue(first.getFileStreamPath("playlist.dat").exists());

        open(runner, AudioplayerActivity.class);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(first));
    }

    @Test
    public void aTappedTrackPlaysAndTheNextFollowsWhenItEnds() {
        AudioplayerActivity screen = open(runner, AudioplayerActivity.class);
        tap(runner, screen, 1);
        assertEquals("Playing: Noon tone", text(screen, R.id.now_playing));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        runner.run();
        assertEquals("Playing: Evening tone", text(screen, R.id.now_playing));

        screen.findViewById(R.id.play_pause).performClick();
        runner.run();
        assertEquals("Paused: Evening tone", text(screen, R.id.now_playing));
        screen.findViewById(R.id.stop).performClick();
        runner.run();
        assertEquals("Stopped", text(screen, R.id.now_playing));
    }

    @Test
    public void aTrackThatIsNotAudioShowsItsError() {
        server.pages.add("/track1.wav");
        AudioplayerActivity screen = open(runner, AudioplayerActivity.class);
        tap(runner, screen, 0);
        assertEquals("Not audio: " + TRACK1 + " (text/html)", text(screen, R.id.now_playing));
    }

    @Test
    public void infoShowsTheTagsOfAFileTrackAndTheTextOfAStreamOrAToastOnFailure() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK1, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        AudioplayerActivity screen = open(runner, AudioplayerActivity.class);
        info(runner, screen, 0);
        assertEquals("Title: Morning tone\nArtist: The Tones\nAlbum: \nGenre: \nComment: \n"
                + "Description: Half a second at 440 Hz", dialogMessage());

        info(runner, screen, 3);
        assertEquals("Title: Tone radio\nArtist: \nAlbum: \nGenre: \nComment: \n"
                + "Description: A stream of tones", dialogMessage());

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                "http://localhost:8089/track2.wav", new HashMap<>()), new IllegalArgumentException());
        info(runner, screen, 1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "xlarge-land-hdpi")
    public void aLargeScreenGetsMoreColumns() {
        AudioplayerActivity screen = open(runner, AudioplayerActivity.class);
        RecyclerView list = screen.findViewById(R.id.playlist);
        assertTrue(((GridLayoutManager) list.getLayoutManager()).getSpanCount() > 1);
    }
}
