/*
 * Prints the launcher screen's views at four moments instead of asserting, with the track server
 * and the half-second host player running. start() taps a track and presses Download on another,
 * each time waiting on the shared AppRunner for the result. It then destroys the first screen and
 * opens a new one. The two print methods walk the window's view tree and write the visible text,
 * with indents that set list items apart.
 */
package com.JalneMex.newsound;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): serves the playlist's tracks on this
 * machine, opens the launcher screen under Robolectric, taps the first track, downloads the
 * second, starts the screen a second time, and prints what the screen shows each time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // try-with-resources closes the server even if a wait or a print throws, freeing port 8089
        // for later tests.
        try (TrackServer server = new TrackServer(8089)) {
            // The host's player: any source plays for half a second.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
            AppRunner runner = new AppRunner();
            runner.service(AudioCacheService.class);
            ActivityController<AudioplayerActivity> first = Robolectric.buildActivity(AudioplayerActivity.class).setup();
            AudioplayerActivity screen = first.get();
            RecyclerView list = screen.findViewById(R.id.playlist);
            // The results of these waits are not checked; whatever state holds when they return is
            // printed either way.
            runner.runUntil(() -> list.getChildCount() > 0, 10000);
            print("First start", screen);

            list.getChildAt(0).performClick();
            runner.runUntil(() -> AudioService.getPlayingItem() != null, 10000);
            print("After a tap on the first track", screen);

            list.getChildAt(1).findViewById(R.id.track_download).performClick();
            // Waits until the second track's URL is in the screen's audio cache.
            runner.runUntil(() -> screen.audioCache.isCached("http://localhost:8089/track2.wav"), 10000);
            print("After Download on the second track", screen);
            // Takes the first screen through pause, stop and destroy, so the second start builds a
            // new screen.
            first.pause().stop().destroy();

            AudioplayerActivity again = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
            RecyclerView list2 = again.findViewById(R.id.playlist);
            runner.runUntil(() -> list2.getChildCount() > 0, 10000);
            // The heading names the status readStatus finds when the new screen starts.
            print("Second start (" + PlaylistManager.readStatus(again) + ")", again);
        }
    }

    private static void print(String heading, Activity screen) {
        System.out.println("== " + heading + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become | so each text stays on one output line.
            System.out.println(indent + ((TextView) view).getText().toString().replace('\n', '|'));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The list's children get two more spaces, and so do the children of each item, whose
            // parent is the list. The list prints at "", items at "  " and texts inside an item at
            // "    ".
            String inner = view instanceof RecyclerView || view.getParent() instanceof RecyclerView ? indent + "  " : indent;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), inner);
        }
    }
}
