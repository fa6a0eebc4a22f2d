/*
 * Sets up what every player-screen test needs and holds the steps those tests repeat. Before each
 * test, serve() starts the track server on port 8089, makes every media source report a 500 ms
 * duration with no prepare delay, and creates the AppRunner with AudioCacheService registered.
 * stop() closes the server afterwards. The static helpers take that runner and a screen, act on
 * the playlist's RecyclerView, then wait on the runner until the screen shows the outcome.
 */
package com.JalneMex.newsound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** What the tests of the player screens share: the track server, the host's player, the runner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public abstract class ScreenCase {
    /**
     * Matches the server's /track1.wav on the port serve() binds, so metadata registered for this
     * string applies to the first track.
     */
    static final String TRACK1 = "http://localhost:8089/track1.wav";
    AppRunner runner;
    TrackServer server;

    @Before
    public void serve() throws Exception {
        // A fresh server for each test; stop() closes it so the next test can bind the same port.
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
        // The list must hold four children, one per track, and the tall-screen qualifier gives it
        // room to lay them all out. The wait's result is asserted, so the test fails if four
        // children never appear.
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
        // Visibility 0 is View.VISIBLE, so this waits until the progress view is hidden or gone;
        // run() then drains whatever that answer queued.
        assertTrue(runner.runUntil(() -> screen.findViewById(R.id.progress).getVisibility() != 0, 10000));
        runner.run();
    }

    /** Asks for a track's info and waits until dialog 3 has made way for dialog 2 or a toast. */
    static void info(AppRunner runner, AudioplayerActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.playlist);
        list.getChildAt(position).findViewById(R.id.track_info).performClick();
        // Waits for either outcome: the screen flags its track info as ready, or a toast reports a
        // failure.
        assertTrue(runner.runUntil(() -> screen.trackInfoReady || ShadowToast.getLatestToast() != null, 10000));
    }

    static String dialogMessage() {
        // Reads the most recently shown dialog, so it must follow an info() call that opened an
        // AlertDialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
