package com.JalneMex.newsound;

import static com.JalneMex.newsound.AudioplayerActivityTest.dialogMessage;
import static com.JalneMex.newsound.AudioplayerActivityTest.info;
import static com.JalneMex.newsound.AudioplayerActivityTest.open;
import static com.JalneMex.newsound.AudioplayerActivityTest.tap;
import static com.JalneMex.newsound.AudioplayerActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** The two further player screens, each through its own helpers $16 to $19. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreensTest {
    AppRunner runner;
    TrackServer server;

    @Before
    public void serve() throws Exception {
        server = new TrackServer(8089);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(AudioplayerActivityTest.TRACK1,
                new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone 1");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                "http://localhost:8089/track2.wav", new HashMap<>()), new IllegalArgumentException());
        runner = new AppRunner();
        runner.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void screen1586908087PlaysKeepsANotAudioErrorAndShowsTheTagTitleBesideTheItemTitle() {
        server.pages.add("/track3.wav");
        Audioplayer_1586908087_8059b5d7ce screen = open(runner, Audioplayer_1586908087_8059b5d7ce.class);
        tap(runner, screen, 2);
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

        info(runner, screen, 3);
        assertEquals("Title: Tone radio\nArtist: \nAlbum: \nGenre: \nComment: \n"
                + "Path: http://localhost:8089/stream", dialogMessage());
        info(runner, screen, 1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        server.close();
        tap(runner, screen, 2);
        assertEquals("Unable to reach http://localhost:8089/track3.wav: Connection refused",
                text(screen, R.id.now_playing));
    }
}
