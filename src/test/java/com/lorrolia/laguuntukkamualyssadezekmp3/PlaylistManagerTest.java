/*
 * Robolectric tests of Audioplayer_1599993550_81337fef40_PlaylistManager: each builds the service
 * with one intent, runs handleIntent on the test thread, and then waits for the broadcast it
 * expects. The tests cover expanding from the four resource arrays followed by a save, a save and
 * load round trip of every field, the stale, missing and unnamed cases that load nothing, and
 * cancelling an expansion. status() also checks that the status named in a broadcast matches the
 * one readStatus returns. Teardown sets the shared playlist to null and passes null to
 * AudioService.onPlaylistLoaded, so no test sees another's playlist.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import static com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestHost host = new TestHost();

    {
        // JUnit creates a new instance for each test, so every test gets its own TestHost with
        // these actions recorded.
        host.record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        setSharedPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    private static Intent intent(String action, String filename) {
        // Every intent carries the filename and the four array resource ids that expanding reads,
        // whatever the action.
        return new Intent(action).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_types);
    }

    private static IntentServiceController<Audioplayer_1599993550_81337fef40_PlaylistManager> handle(Intent intent) {
        // handleIntent runs onHandleIntent synchronously, so the broadcasts have been sent by the
        // time this returns.
        return Robolectric.buildIntentService(Audioplayer_1599993550_81337fef40_PlaylistManager.class, intent)
                .create().handleIntent();
    }

    private String status(Intent broadcast) {
        assertEquals(broadcast.getStringExtra(EXTRA_STATUS), readStatus(app).name());
        return broadcast.getStringExtra(EXTRA_STATUS);
    }

    private static Playlist playlist() {
        // Non-default values (track 1, position 1500, modes 2 and 3) make any field lost in a
        // round trip show up.
        return new Playlist("favourites", "Favourites", 1, 1500, 2, 3, Arrays.asList(
                new Playlist.Track("a.wav", "A", "first", "audio"),
                new Playlist.Track("b.wav", "B", "second", "audio")));
    }

    @Test
    public void expandAddsResourceTracksAndSaves() throws Exception {
        // Starting from an empty playlist, the expanded track count must equal the length of the
        // titles array.
        setSharedPlaylist(new Playlist("board", "Board", 0, 0, 0, 0, Arrays.<Playlist.Track>asList()));
        handle(intent(ACTION_EXPAND, "board.list").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals("board", host.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getSharedPlaylist();
        // The same object must also be handed to AudioService.
        assertSame(expanded, AudioService.playlist);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], expanded.tracks.get(i).title);
        }
        assertEquals("board.list", host.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        Playlist saved = playlist();
        setSharedPlaylist(saved);
        handle(intent(ACTION_SAVE, "fav.list"));
        host.await(BROADCAST_PLAYLIST_SAVED);

        handle(createLoadIntent(app, "fav.list"));
        assertEquals("favourites", host.await(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getSharedPlaylist();
        // A different object proves the playlist was read back from the file rather than reused.
        assertNotSame(saved, loaded);
        assertSame(loaded, AudioService.playlist);
        assertArrayEquals(new Object[] {saved.name, saved.currentTrack, saved.currentPosition, saved.playMode,
                saved.repeatMode}, new Object[] {loaded.name, loaded.currentTrack, loaded.currentPosition,
                loaded.playMode, loaded.repeatMode});
        for (int i = 0; i < saved.tracks.size(); i++) {
            Playlist.Track a = saved.tracks.get(i);
            Playlist.Track b = loaded.tracks.get(i);
            assertArrayEquals(new String[] {a.file, a.title, a.description, a.type},
                    new String[] {b.file, b.title, b.description, b.type});
        }
        // The loop runs over the saved size, so this check catches a loaded list with extra
        // tracks.
        assertEquals(saved.tracks.size(), loaded.tracks.size());
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void staleMissingOrUnnamedFilesAreNotLoaded() throws Exception {
        setSharedPlaylist(playlist());
        handle(intent(ACTION_SAVE, "old.list"));
        host.await(BROADCAST_PLAYLIST_SAVED);
        // The file ends up at least 20 ms old against a 10 ms limit, so the load must report
        // STALE.
        Thread.sleep(20);
        handle(intent(ACTION_LOAD, "old.list").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", status(host.await(BROADCAST_PLAYLIST_NOT_LOADED)));
        handle(intent(ACTION_LOAD, "none.list"));
        assertEquals("NOT_FOUND", status(host.await(BROADCAST_PLAYLIST_NOT_LOADED)));
        // An empty filename is an error (ERROR_LOADING through BROADCAST_ERROR), not a not-loaded
        // result.
        handle(intent(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", status(host.await(BROADCAST_ERROR)));

        setSharedPlaylist(null);
        handle(intent(ACTION_EXPAND, ""));
        assertEquals("ERROR_EXPANDING", status(host.await(BROADCAST_ERROR)));
    }

    @Test
    public void cancelEndsTheNextExpansionAsCancelled() throws Exception {
        setSharedPlaylist(playlist());
        IntentServiceController<Audioplayer_1599993550_81337fef40_PlaylistManager> controller =
                Robolectric.buildIntentService(Audioplayer_1599993550_81337fef40_PlaylistManager.class,
                        intent(ACTION_EXPAND, "")).create();
        // The cancel arrives through onStartCommand before the queued expansion runs, so that
        // expansion ends CANCELLED_EXPANDING and the shared playlist keeps its 2 tracks.
        controller.get().onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        controller.handleIntent();
        Intent error = host.await(BROADCAST_ERROR);
        assertEquals("favourites", error.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("CANCELLED_EXPANDING", status(error));
        assertEquals(2, getSharedPlaylist().tracks.size());
    }
}
