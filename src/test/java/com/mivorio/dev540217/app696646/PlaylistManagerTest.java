/*
 * Drives Audio218267's playlist manager by calling its worker method directly with intents named
 * from the A and X prefixes, and records each call's broadcasts as a compact string of action and
 * status. Because the current playlist is static, setUp clears it and the tests install an empty
 * shell when they need one. The tests cover expanding the shell from array resources, saving and
 * loading through a JSON file, the failure statuses (not found, stale, cancelled, nothing to
 * expand) and what the file keeps. The last test walks every section's track arrays, checking
 * which one is expandable and that each track's asset can be opened.
 */
package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio218267's manager driven with the intents Audio218267 sends, then the model's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts, followed by "action." or "broadcast.".
     */
    private static final String A = "com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.";
    private static final String X = "com.mivorio.dev540217.app696646.PlaylistManager.extra.";
    /**
     * One file name shared by save and load, so a load in a test reads what that test saved.
     */
    private static final String FILE = "Audio218267_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio218267_PlaylistManager manager;

    @Before
    public void setUp() {
        // The current playlist is static and outlives each test, so it is reset before every one.
        Audio218267_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio218267_PlaylistManager.class).create().get();
    }

    private Intent intent(String action, String file) {
        return new Intent(A + "action." + action).putExtra(X + "FILENAME", file);
    }

    /** Runs one intent on the manager; returns its broadcasts as "ACTION[:STATUS] …". */
    private String handle(Intent intent) {
        // Broadcasts pile up on the shadow, so they are cleared to keep only this intent's.
        shadowOf(app).clearBroadcastIntents();
        manager.onHandleIntent(intent);
        StringBuilder sent = new StringBuilder();
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            String status = b.getStringExtra(X + "STATUS");
            // A.length() + 10 also skips "broadcast.", ten characters, e.g. A +
            // "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            sent.append(' ').append(b.getAction().substring(A.length() + 10)).append(status != null ? ":" + status : "");
        }
        return sent.toString().trim();
    }

    /** The empty shell Audio218267.expandPlaylist hands to the manager. */
    private static Playlist shell() {
        // Only the id is set, so the shell has no tracks until expanded.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.playlistId = "Audio218267/playlist_696646_540217_218267";
        return expander.build();
    }

    private Intent expand() {
        // Each extra passes an array resource id; tracks are built from the files, titles,
        // descriptions and types arrays.
        return intent("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio218267_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio218267_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio218267_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio218267_track_types);
    }

    @Test
    public void expandBuildsTheArraysTracksAndSaves() {
        Audio218267_PlaylistManager.setCurrentPlaylist(shell());
        // Expansion is announced before the save it asked for.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(expand()));
        Playlist expanded = Audio218267_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audio218267_track_files);
        assertEquals(files.length, expanded.size());
        assertEquals(files[1], expanded.getUri(1));
        // The expected folder matches the part of the id before the slash.
        assertEquals("Audio218267", expanded.folder);
    }

    @Test
    public void loadReadsTheSavedTracks() {
        Audio218267_PlaylistManager.setCurrentPlaylist(shell());
        // Expanding without saving leaves the file to be written by the SAVE intent alone.
        handle(expand().putExtra(X + "SAVE_AFTER_EXPANDING", false));
        Playlist saved = Audio218267_PlaylistManager.getCurrentPlaylist();
        assertEquals("PLAYLIST_SAVED", handle(intent("SAVE", FILE)));
        assertEquals("PLAYLIST_LOADED", handle(intent("LOAD", FILE)));
        Playlist loaded = Audio218267_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object equal to the saved one in content and order.
        assertTrue(loaded != saved && loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved));
    }

    @Test
    public void loadAndExpandFailures() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", handle(intent("LOAD", "missing.json")));
        // setUp cleared the current playlist, so there is nothing to expand.
        assertEquals("ERROR:ERROR_EXPANDING", handle(expand()));
        Audio218267_PlaylistManager.setCurrentPlaylist(shell());
        handle(intent("SAVE", FILE));
        // The 10 ms pause makes the saved file older than the 1 ms limit below, so it counts as
        // STALE.
        Thread.sleep(10);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", handle(intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 1L)));
        // CANCEL goes through onStartCommand rather than the worker method, and the cancel still
        // affects both of the intents handled after it.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals("ERROR:CANCELLED_LOADING", handle(intent("LOAD", FILE)));
        assertEquals("ERROR:CANCELLED_EXPANDING", handle(expand()));
    }

    @Test
    public void fileKeepsMetadataAndModes() throws Exception {
        Playlist playlist = shell();
        playlist.author = "Ann";
        playlist.name = "Tones";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Written through a loader wrapping the playlist, then read back through a fresh loader.
        new Playlist.PlaylistLoader(playlist).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist read = loader.getPlaylist(app);
        // Author, name, repeat mode and folder all come back from the file.
        assertEquals("Ann Tones ALL_TRACKS Audio218267", read.author + " " + read.name + " " + read.repeatMode + " " + read.folder);
    }

    @Test
    public void onlySection267IsExpandableAndEveryTrackIsAnAsset() throws Exception {
        Resources res = app.getResources();
        for (String section : ("265 267 269 272 274 277 279 281 283 284 286 288 290 292 295 297 299 301 302 304 307 310"
                + " 312 314 315 316 318 320 322 323 325 328").split(" ")) {
            int files = res.getIdentifier("Audio218" + section + "_track_files", "array", app.getPackageName());
            int types = res.getIdentifier("Audio218" + section + "_track_types", "array", app.getPackageName());
            // isExpandable takes the types array before the files array; only section 267 gives
            // true.
            assertEquals(section, section.equals("267"), Playlist.isExpandable(app, types, files));
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio218" + section + "/playlist", null);
            // The files array also fills the titles and descriptions, as only the track count and
            // URIs matter here.
            Playlist playlist = expander.addTracks(app, files, files, files, types).build();
            for (int i = 0; i < playlist.size(); i++) {
                assertTrue(playlist.getItem(i).isAsset());
                // openFd throws if the asset is not found, so each track's file must exist under
                // the playlist's folder; the descriptor is closed at once.
                app.getAssets().openFd(playlist.folder + "/" + playlist.getUri(i)).close();
            }
        }
    }
}
