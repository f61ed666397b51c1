/*
 * Tests the playlist manager IntentService: expanding, saving, loading and cancelling playlists,
 * and the status it keeps in shared preferences. Each test starts from a fixed playlist with
 * metadata and no tracks, made current in setUp, and records the manager's playlist broadcasts.
 * handle runs one intent to completion and idles. expandAndSave builds the expand intent from
 * framework string arrays and asks for a save afterwards. The current playlist is read back with
 * getCurrentPlaylist and compared with AudioService.currentPlaylist, which must be the same
 * object.
 */
package com.obnelix.rekamansuarahantu;

import static com.obnelix.rekamansuarahantu.Audioplayer_1581659120_df57eb725f_PlaylistManager.*;
import static com.obnelix.rekamansuarahantu.TestSupport.actions;
import static com.obnelix.rekamansuarahantu.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private List<Intent> broadcasts;
    private Playlist original;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBroadcasts();
        broadcasts = TestSupport.record(ACTION_PLAYLIST_SAVED, ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED,
                ACTION_PLAYLIST_EXPANDED, ACTION_PLAYLIST_ERROR);
        // The expander carries the id, name, artist, album, artwork and genre. An empty file array
        // with null titles, descriptions and types builds a playlist with no tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id1", "Ghost voices");
        expander.artist = "artist";
        expander.album = "album";
        expander.artwork = "art.png";
        expander.genre = "horror";
        original = expander.setTracks(new String[0], null, null, null).build();
        setCurrentPlaylist(original);
    }

    private void handle(Intent intent) throws Exception {
        Robolectric.buildIntentService(Audioplayer_1581659120_df57eb725f_PlaylistManager.class, intent).create().handleIntent();
        TestSupport.idleUntil(() -> true);
    }

    private static Intent action(String action, String filename) {
        return new Intent(action).putExtra(EXTRA_FILENAME, filename);
    }

    private void expandAndSave(String filename) throws Exception {
        // EXTRA_SAVE_AFTER_EXPANDING makes the manager save to EXTRA_FILENAME right after
        // expanding, which gives the EXPANDED broadcast and then SAVED.
        handle(action(ACTION_EXPAND_PLAYLIST, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.imProtocols));
    }

    @Test
    public void expandReplacesTheCurrentPlaylistAndSavesIt() throws Exception {
        expandAndSave("expanded.json");

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
        Playlist expanded = getCurrentPlaylist();
        assertNotSame(original, expanded);
        assertSame(expanded, AudioService.currentPlaylist);
        String[] files = app().getResources().getStringArray(android.R.array.emailAddressTypes);
        // Expansion builds one track per entry of the files array and takes the title at the same
        // index from the titles array.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(app().getResources().getStringArray(android.R.array.phoneTypes)[1], expanded.tracks.get(1).title);
        // The metadata comes from the playlist that was current before expanding.
        assertEquals(Arrays.asList("id1", "Ghost voices", "artist", "album", "art.png", "horror"),
                Arrays.asList(expanded.id, expanded.name, expanded.artist, expanded.album, expanded.artwork, expanded.genre));
        assertEquals(PlaylistStatus.SAVED, readStatus(app()));
    }

    @Test
    public void loadGivesBackTheSavedPlaylist() throws Exception {
        expandAndSave("saved.json");
        Playlist saved = getCurrentPlaylist();
        broadcasts.clear();

        handle(createLoadIntent(app(), "saved.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(broadcasts));
        Playlist loaded = getCurrentPlaylist();
        // Loading builds a new Playlist object from the file and makes it current in both places.
        // Every metadata field and each track's file, title, description and type survive the
        // round trip.
        assertNotSame(saved, loaded);
        assertSame(loaded, AudioService.currentPlaylist);
        assertEquals(Arrays.asList(saved.id, saved.name, saved.artist, saved.album, saved.artwork, saved.genre),
                Arrays.asList(loaded.id, loaded.name, loaded.artist, loaded.album, loaded.artwork, loaded.genre));
        assertEquals(saved.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < saved.tracks.size(); i++) {
            Playlist.Track a = saved.tracks.get(i);
            Playlist.Track b = loaded.tracks.get(i);
            assertEquals(Arrays.asList(a.file, a.title, a.description, a.trackType), Arrays.asList(b.file, b.title, b.description, b.trackType));
        }
        // A successful load leaves the stored status FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus(app()));
    }

    @Test
    public void loadReportsStaleMissingAndErrors() throws Exception {
        expandAndSave("old.json");
        // The 5 ms pause makes the saved file older than the 1 ms maximum age used next, so that
        // load reports STALE.
        Thread.sleep(5);
        broadcasts.clear();

        handle(createLoadIntent(app(), "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        handle(createLoadIntent(app(), "unknown.json"));
        // An empty filename counts as an error, not a missing file: it broadcasts ERROR with
        // ERROR_LOADING. An unknown name gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        handle(createLoadIntent(app(), ""));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), actions(broadcasts));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals("NOT_FOUND", broadcasts.get(1).getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_LOADING", broadcasts.get(2).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveNeedsAPlaylistAndAFilenameAndCancelStopsALoad() throws Exception {
        // A save with no filename fails. A save with a filename but no current playlist also
        // fails, and that one reports ERROR_SAVING.
        handle(action(ACTION_SAVE_PLAYLIST, null));
        setCurrentPlaylist(null);
        handle(action(ACTION_SAVE_PLAYLIST, "none.json"));
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions(broadcasts));
        assertEquals("ERROR_SAVING", broadcasts.get(1).getStringExtra(EXTRA_STATUS));
        assertFalse(isSavingOrExpanding(app()));

        setCurrentPlaylist(original);
        handle(action(ACTION_SAVE_PLAYLIST, "plain.json"));
        broadcasts.clear();
        IntentServiceController<Audioplayer_1581659120_df57eb725f_PlaylistManager> controller =
                Robolectric.buildIntentService(Audioplayer_1581659120_df57eb725f_PlaylistManager.class, createLoadIntent(app(), "plain.json")).create();
        // The cancel command reaches the service before it handles the queued load. The load ends
        // with an ERROR broadcast and the status CANCELLED_LOADING, and the current playlist is
        // left untouched.
        controller.get().onStartCommand(new Intent(ACTION_CANCEL_PLAYLIST_LOAD_OR_SAVE), 0, 1);
        controller.handleIntent();
        TestSupport.idleUntil(() -> true);

        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app()));
        assertSame(original, getCurrentPlaylist());
        assertFalse(isLoadingOrExpanding(app()));
        assertFalse(isExpanding(app()));
    }

    @Test
    public void statusQueriesReadTheLastStatusWritten() {
        // Status is read from the named shared preferences on each query. A stored EXPANDING makes
        // all three queries true, and once the key is gone readStatus gives UNKNOWN.
        app().getSharedPreferences(STATUS_PREFERENCE_NAME, 0).edit().putString(STATUS_PREFERENCE_KEY, "EXPANDING").commit();
        assertTrue(isLoadingOrExpanding(app()));
        assertTrue(isExpanding(app()));
        assertTrue(isSavingOrExpanding(app()));
        app().getSharedPreferences(STATUS_PREFERENCE_NAME, 0).edit().clear().commit();
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app()));
    }
}
