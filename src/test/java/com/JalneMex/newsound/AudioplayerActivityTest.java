/*
 * Drives AudioplayerActivity through the ScreenCase helpers. open shows the screen, and tap, info
 * and download act on a playlist row by its position. runner.run lets the services and background
 * tasks those actions start finish before the screen's text is read. In these tests row 0 is
 * TRACK1 and rows 1 and 2 are track2 and track3 from the local server, while row 3 is a stream.
 * Adding a path to server.pages makes that path answer with text/html.
 */
package com.JalneMex.newsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

public class AudioplayerActivityTest extends ScreenCase {
    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() {
        AudioplayerActivity first = open(runner, AudioplayerActivity.class);
        assertEquals("Morning tone", text(first, R.id.track_title));
        // On the first open there is no saved playlist yet, so it is expanded and saved, and the
        // status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(first));
        assertTrue(first.getFileStreamPath("playlist.dat").exists());

        // A second screen over the same app finds playlist.dat, so the status becomes FRESH
        // instead of SAVED.
        open(runner, AudioplayerActivity.class);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(first));
    }

    @Test
    public void aTappedTrackPlaysAndTheNextFollowsWhenItEnds() {
        AudioplayerActivity screen = open(runner, AudioplayerActivity.class);
        tap(runner, screen, 1);
        assertEquals("Playing: Noon tone", text(screen, R.id.now_playing));

        // Moving the main looper's clock past the track's length lets its completion fire, and run
        // then lets the next row's track load and play.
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
        // The server answers /track1.wav with a page, so TrackLoader reports its "Not audio" error
        // carrying the content type.
        server.pages.add("/track1.wav");
        AudioplayerActivity screen = open(runner, AudioplayerActivity.class);
        tap(runner, screen, 0);
        assertEquals("Not audio: " + TRACK1 + " (text/html)", text(screen, R.id.now_playing));
    }

    @Test
    public void aDownloadAfterOneOfACachedTrackEndsOutOfTheForegroundWithTheCacheSaved() {
        AudioplayerActivity screen = open(runner, AudioplayerActivity.class);
        download(screen, 1);
        // Waits until the first download is recorded, then deletes the saved cache file, so the
        // checks at the end show that later downloads write it again.
        assertTrue(runner.runUntil(() -> screen.audioCache.isCached("http://localhost:8089/track2.wav"), 10000));
        File cacheFile = screen.getFileStreamPath("audio_cache.dat");
        assertTrue(cacheFile.delete());

        // Row 1 is asked for again while it is already cached, then row 2; once row 2 is cached
        // the service must have left the foreground and saved the file.
        download(screen, 1);
        download(screen, 2);
        assertTrue(runner.runUntil(() -> screen.audioCache.isCached("http://localhost:8089/track3.wav"), 10000));
        runner.run();
        assertTrue(shadowOf(runner.service(AudioCacheService.class)).isForegroundStopped());
        assertTrue(cacheFile.exists());
    }

    @Test
    public void aDownloadThatIsNotAudioShowsWhy() {
        server.pages.add("/track3.wav");
        AudioplayerActivity screen = open(runner, AudioplayerActivity.class);
        download(screen, 2);
        // The download error reaches the user only as a toast that contains the content type.
        assertTrue(runner.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));
    }

    private void download(AudioplayerActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.playlist);
        list.getChildAt(position).findViewById(R.id.track_download).performClick();
        runner.run();
    }

    @Test
    public void infoShowsTheTagsOfAFileTrackAndTheTextOfAStreamOrAToastOnFailure() {
        // Only the artist is set on the retriever for TRACK1, so the other lines of the message
        // show what the screen takes from elsewhere or leaves empty.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK1, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        AudioplayerActivity screen = open(runner, AudioplayerActivity.class);
        info(runner, screen, 0);
        assertEquals("Title: Morning tone\nArtist: The Tones\nAlbum: \nGenre: \nComment: \n"
                + "Description: Half a second at 440 Hz", dialogMessage());

        info(runner, screen, 3);
        assertEquals("Title: Tone radio\nArtist: \nAlbum: \nGenre: \nComment: \n"
                + "Description: A stream of tones", dialogMessage());

        // Row 1's source is made to throw, which the screen turns into the failure toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                "http://localhost:8089/track2.wav", new HashMap<>()), new IllegalArgumentException());
        info(runner, screen, 1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The extra-large landscape qualifier is what gives the screen room for more than one column.
     */
    @Test
    @Config(qualifiers = "xlarge-land-hdpi")
    public void aLargeScreenGetsMoreColumns() {
        AudioplayerActivity screen = open(runner, AudioplayerActivity.class);
        RecyclerView list = screen.findViewById(R.id.playlist);
        GridLayoutManager layout = (GridLayoutManager) list.getLayoutManager();
        int columns = layout.getSpanCount();
        assertTrue(columns > 1);

        // attached to the window again: the same columns
        ViewGroup parent = (ViewGroup) list.getParent();
        // The list is put back at its old index, so the only change is that it is detached and
        // attached again.
        int index = parent.indexOfChild(list);
        parent.removeView(list);
        parent.addView(list, index);
        runner.run();
        assertEquals(columns, layout.getSpanCount());
    }
}
