/*
 * Drives the playlist services end to end under Robolectric. Each test builds an explicit intent
 * with action() and hands it to send(). send() starts the service, runs the queued work through
 * the AppRunner and collects the local broadcasts as short strings for the assertions.
 * expandSaveAndLoad and expandAfterCancel take a service's class, prefix and playlist accessors,
 * so the same steps check PlaylistManager and the three other PlaylistManager classes. describe
 * flattens a playlist to text, so an expanded playlist and the one loaded back from its file can
 * be compared whole.
 */
package com.JalneMex.newsound;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of every extra key the services read and write: STATUS, FILENAME, MAX_AGE_MILLISECS
     * and the resource-id keys are appended to it.
     */
    private static final String EXTRA = "com.JalneMex.newsound.PlaylistManager.extra.";
    /**
     * Requests are PREFIX + "action." + NAME and replies are PREFIX + "broadcast." + NAME, as
     * action() and send() build them.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();

    /**
     * Created per test instance, so each test method gets its own runner; send() calls run() on it
     * to let the started service finish.
     */
    private final AppRunner runner = new AppRunner();

    @Test
    public void expandSavesAndLoadReadsBack() {
        expandSaveAndLoad(PlaylistManager.class, PREFIX, PlaylistManager::setLastPlaylist,
                PlaylistManager::getLastPlaylist, PlaylistManager::createLoadIntent);
    }

    @Test
    public void otherServicesExpandSaveAndLoad() {
        // Each service is paired with the prefix from its own class, since action() and send()
        // build both the request and the expected replies from it.
        expandSaveAndLoad(Audioplayer_1586903665_b0660a5ad5_PlaylistManager.class,
                Audioplayer_1586903665_b0660a5ad5_PlaylistManager.getPackagePrefix(),
                Audioplayer_1586903665_b0660a5ad5_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1586903665_b0660a5ad5_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586903665_b0660a5ad5_PlaylistManager::createLoadIntent);
        expandSaveAndLoad(Audioplayer_1586968027_b4fc494714_PlaylistManager.class,
                Audioplayer_1586968027_b4fc494714_PlaylistManager.getKeyPrefix(),
                Audioplayer_1586968027_b4fc494714_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1586968027_b4fc494714_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586968027_b4fc494714_PlaylistManager::createLoadIntent);
        expandSaveAndLoad(Audioplayer_1586969215_a2555b4725_PlaylistManager.class,
                Audioplayer_1586969215_a2555b4725_PlaylistManager.getPackagePrefix(),
                Audioplayer_1586969215_a2555b4725_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1586969215_a2555b4725_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586969215_a2555b4725_PlaylistManager::createLoadIntent);
    }

    @Test
    public void loadAndSaveReportWhatWentWrong() throws IOException {
        // No file named pl exists yet, so the load is expected to answer NOT_FOUND in a
        // PLAYLIST_NOT_LOADED broadcast rather than an ERROR.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                send(PREFIX, PlaylistManager.createLoadIntent(runner.app, "pl")));

        PlaylistManager.setLastPlaylist(new Playlist("p1", "Tones"));
        // A SAVE without a FILENAME extra is expected to fail with ERROR_SAVING even though a
        // playlist is set.
        assertEquals(asList("ERROR ERROR_SAVING"), send(PREFIX, action(PlaylistManager.class, PREFIX, "SAVE")));
        Intent save = action(PlaylistManager.class, PREFIX, "SAVE").putExtra(EXTRA + "FILENAME", "pl");
        assertEquals(asList("PLAYLIST_SAVED"), send(PREFIX, save));

        File file = runner.app.getFileStreamPath("pl");
        // Backdates the saved file by 3600000 ms (one hour). With MAX_AGE_MILLISECS at 60000 (one
        // minute), the file is sixty times older than allowed, so the load answers STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 3600000L));
        Intent load = PlaylistManager.createLoadIntent(runner.app, "pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), send(PREFIX, load));

        // a file cut short is not a playlist
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Keeps the first half of the bytes, so a 1601-byte file keeps 800. The file exists and is
        // fresh but cannot be read back, which gives ERROR_LOADING rather than NOT_FOUND or STALE.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                send(PREFIX, PlaylistManager.createLoadIntent(runner.app, "pl")));
    }

    @Test
    public void loadOrExpandAfterCancelReportsCancelledOnce() {
        // A CANCEL with nothing running is expected to broadcast nothing at all.
        assertEquals(emptyList(), send(PREFIX, action(PlaylistManager.class, PREFIX, "CANCEL")));
        // The pending cancel is expected to stop the next LOAD, which reports ERROR
        // CANCELLED_LOADING instead of NOT_FOUND for the missing file.
        assertEquals(asList("ERROR CANCELLED_LOADING"),
                send(PREFIX, PlaylistManager.createLoadIntent(runner.app, "pl")));
        expandAfterCancel(PlaylistManager.class, PREFIX, PlaylistManager::setLastPlaylist);
        expandAfterCancel(Audioplayer_1586903665_b0660a5ad5_PlaylistManager.class,
                Audioplayer_1586903665_b0660a5ad5_PlaylistManager.getPackagePrefix(),
                Audioplayer_1586903665_b0660a5ad5_PlaylistManager::setCurrentPlaylist);
        expandAfterCancel(Audioplayer_1586968027_b4fc494714_PlaylistManager.class,
                Audioplayer_1586968027_b4fc494714_PlaylistManager.getKeyPrefix(),
                Audioplayer_1586968027_b4fc494714_PlaylistManager::setCurrentPlaylist);
        expandAfterCancel(Audioplayer_1586969215_a2555b4725_PlaylistManager.class,
                Audioplayer_1586969215_a2555b4725_PlaylistManager.getPackagePrefix(),
                Audioplayer_1586969215_a2555b4725_PlaylistManager::setCurrentPlaylist);
    }

    /** An EXPAND that a CANCEL came before reports the cancel alone. */
    private void expandAfterCancel(Class<?> service, String prefix, Consumer<Playlist> setCurrent) {
        // A current playlist is set first, so the cancel is the only reason left for the EXPAND to
        // fail.
        setCurrent.accept(new Playlist("p1", "Tones"));
        send(prefix, action(service, prefix, "CANCEL"));
        // The service's simple name is the assertion message, so a failure shows which of the four
        // services broke.
        assertEquals(service.getSimpleName(), asList("ERROR CANCELLED_EXPANDING"),
                send(prefix, action(service, prefix, "EXPAND")));
    }

    @Test
    public void statusReadsAnswerWhatWasStored() {
        // Nothing has been stored in this app yet, so readStatus is expected to fall back to
        // UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(runner.app));
        for (PlaylistStatus status : asList(PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING)) {
            // Writes the status by name under STATUS in this preferences file. commit() writes
            // synchronously, so the reads below see it.
            runner.app.getSharedPreferences("com.JalneMex.newsound.Audioplayer_1586908087_8059b5d7ce.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, PlaylistManager.readStatus(runner.app));
            // LOADING gives true, false, false for the three helpers; SAVING gives false, true,
            // false; EXPANDING makes all three true.
            assertEquals(status != PlaylistStatus.SAVING, PlaylistManager.isLoadingOrExpanding(runner.app));
            assertEquals(status != PlaylistStatus.LOADING, PlaylistManager.isSavingOrExpanding(runner.app));
            assertEquals(status == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(runner.app));
        }
    }

    @Test
    public void cancelledSaveKeepsTheOldFile() throws IOException {
        // Writes a first version of pl, whose bytes are the reference for the cancelled save.
        new Playlist.PlaylistFile(new Playlist("old", "Old")).save(runner.app, "pl");
        byte[] before = Files.readAllBytes(runner.app.getFileStreamPath("pl").toPath());

        Playlist.PlaylistFile file = new Playlist.PlaylistFile(new Playlist("new", "New"));
        // Marks the file cancelled before save is called, so the save sees the cancel from its
        // start.
        file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        try {
            file.save(runner.app, "pl");
            fail("a cancelled save must not report success");
        } catch (IOException expected) {
            // the services then report ERROR_SAVING
        }
        // The cancelled save must leave pl byte for byte as it was.
        assertArrayEquals(before, Files.readAllBytes(runner.app.getFileStreamPath("pl").toPath()));
        // The files directory must hold pl alone, so a cancelled save leaves no other file beside
        // it.
        assertArrayEquals(new String[] {"pl"}, runner.app.fileList());
    }

    /** EXPAND the current playlist with the resource arrays and save it, then LOAD the file. */
    private void expandSaveAndLoad(Class<?> service, String prefix, Consumer<Playlist> setCurrent,
                                   Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent) {
        // Names the file after the service class, so each service writes and reads back its own
        // file and the four runs never share one.
        String fileName = service.getSimpleName();
        Playlist playlist = new Playlist("p1", "Tones");
        playlist.description = "Test tones";
        playlist.creator = "QA";
        setCurrent.accept(playlist);
        // The four resource arrays give per-track files, titles, descriptions and types.
        // SAVE_AFTER_EXPANDING with FILENAME makes this one EXPAND also write the file.
        Intent expand = action(service, prefix, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", fileName);
        // Both replies must arrive, and in this order: the expand is reported before the save.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(prefix, expand));

        Playlist expanded = current.get();
        assertEquals(4, expanded.tracks.size());
        String text = describe(expanded);
        // The header fields set above come first; category and artwork were never set and print as
        // null. The first track is the half-second file on the local server, and the last line,
        // checked below, is the stream.
        assertTrue(text, text.startsWith("p1|Tones|Test tones|QA|null|null\n"
                + "Morning tone|Half a second at 440 Hz|http://localhost:8089/track1.wav|file\n"));
        assertTrue(text, text.endsWith("\nTone radio|A stream of tones|http://localhost:8089/stream|stream"));
        assertTrue(runner.app.getFileStreamPath(fileName).isFile());

        // Clears the current playlist, so matching text after the LOAD can only come from the file
        // the expand wrote.
        setCurrent.accept(null);
        assertEquals(asList("PLAYLIST_LOADED"), send(prefix, loadIntent.apply(runner.app, fileName)));
        assertEquals(text, describe(current.get()));
    }

    private Intent action(Class<?> service, String prefix, String action) {
        // An explicit intent for the given class with no data URI, so it reaches that service
        // directly; the action is prefix + "action." + the name.
        return new Intent(prefix + "action." + action, null, runner.app, service);
    }

    /** Starts the service and returns its broadcasts as "NAME" or "NAME STATUS". */
    private List<String> send(String prefix, Intent intent) {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                String status = broadcast.getStringExtra(EXTRA + "STATUS");
                // Strips prefix + "broadcast." and appends the STATUS extra if there is one. A
                // PLAYLIST_NOT_LOADED broadcast with STATUS STALE becomes "PLAYLIST_NOT_LOADED
                // STALE", and a PLAYLIST_SAVED one without a status stays "PLAYLIST_SAVED".
                received.add(broadcast.getAction().substring((prefix + "broadcast.").length())
                        + (status == null ? "" : " " + status));
            }
        };
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so adding the default category lets
        // broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five names under this prefix are recorded; broadcasts with any other name or
        // prefix are ignored.
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(runner.app);
        // Registered before the service starts, so no broadcast from the run is missed.
        broadcasts.registerReceiver(receiver, filter);
        runner.app.startService(intent);
        runner.run();
        // Unregistered after each call, so a later send() collects only its own broadcasts.
        broadcasts.unregisterReceiver(receiver);
        return received;
    }

    private static String describe(Playlist playlist) {
        // One header line of playlist fields joined by |, then one line per track with title,
        // description, path and type; unset fields print as null.
        StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.name + "|" + playlist.description
                + "|" + playlist.creator + "|" + playlist.category + "|" + playlist.artwork);
        for (AudioItem track : playlist.tracks) {
            text.append('\n').append(track.title).append('|').append(track.description)
                    .append('|').append(track.path).append('|').append(track.type);
        }
        return text.toString();
    }
}
