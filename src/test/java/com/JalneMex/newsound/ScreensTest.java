/*
 * Runs two of the Audioplayer screens against the track server and host player that ScreenCase
 * sets up, tapping tracks and asking for their info. tags() first registers the metadata
 * retriever's answers: a title for track 1 and an exception for track 2. As a result, info on
 * position 0 shows a dialog and info on position 1 a toast. Each test then checks the now-playing
 * text, dialog or toast after each step, relying on the playlist order track1, track2, track3,
 * stream.
 */
package com.JalneMex.newsound;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** The two further player screens, each through its own nested helpers. */
public class ScreensTest extends ScreenCase {
    @Before
    public void tags() {
        // Makes the retriever report "Tone 1" as the title tag for track 1, which the first screen
        // shows beside the playlist title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK1,
                new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone 1");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                "http://localhost:8089/track2.wav", new HashMap<>()), new IllegalArgumentException());
    }

    @Test
    public void screen1586908087PlaysKeepsANotAudioErrorAndShowsTheTagTitleBesideTheItemTitle() {
        // Listing /track3.wav in pages makes the server answer it as text/html, so tapping
        // position 2 must be refused as not audio.
        server.pages.add("/track3.wav");
        Audioplayer_1586908087_8059b5d7ce screen = open(runner, Audioplayer_1586908087_8059b5d7ce.class);
        tap(runner, screen, 2);
        // The message names both the URL and the content type the server sent.
        assertEquals("Not audio: http://localhost:8089/track3.wav (text/html)", text(screen, R.id.now_playing));
        tap(runner, screen, 0);
        assertEquals("Playing: Morning tone", text(screen, R.id.now_playing));

        info(runner, screen, 0);
        assertEquals("Title: Morning tone\nTag title: Tone 1\nArtist: \nAlbum: \nComment: \n"
                + "Description: Half a second at 440 Hz", dialogMessage());
        info(runner, screen, 1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screen1586969215PlaysKeepsAnUnreachableErrorAndShowsThePath() {
        Audioplayer_1586969215_a2555b4725 screen = open(runner, Audioplayer_1586969215_a2555b4725.class);
        tap(runner, screen, 0);
        assertEquals("Playing: Morning tone", text(screen, R.id.now_playing));

        // Position 3 is the stream. No tags are registered for it, so its tag fields stay empty
        // and the path comes from the playlist.
        info(runner, screen, 3);
        assertEquals("Title: Tone radio\nArtist: \nAlbum: \nGenre: \nComment: \n"
                + "Path: http://localhost:8089/stream", dialogMessage());
        info(runner, screen, 1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        // With the server closed, the request for track 3 has nothing to connect to, and the
        // screen reports the refusal along with the URL.
        server.close();
        tap(runner, screen, 2);
        assertEquals("Unable to reach http://localhost:8089/track3.wav: Connection refused",
                text(screen, R.id.now_playing));
    }
}
