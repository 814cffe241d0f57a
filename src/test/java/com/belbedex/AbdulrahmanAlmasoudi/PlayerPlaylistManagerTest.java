/*
 * Robolectric tests of the Audioplayer_1580494548_e64d8c5d2e playlist manager's command intents:
 * EXPAND, SAVE, LOAD and CANCEL, started the way the app starts them. A listener registered in
 * setUp records every broadcast the manager sends. run() clears that record, starts one intent,
 * waits for a given number of broadcasts and renders them as "ACTION" or "ACTION:STATUS". The
 * extras use the shared PlaylistManager extra prefix, not the manager's own action prefix.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PlayerPlaylistManagerTest {
    private static final String PM = Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.";
    private static final String FILE = "player_playlist.json";

    private Application app;
    /**
     * Shared by every run() call; each call clears it first.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.prepareApp();
        AppTestSupport.listen(received::add, PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
                PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");
    }

    @Test
    public void expandsTheFeedSavesAndLoadsThePlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id is set so that the saved playlist, and the one loaded back, can be matched by it.
        builder.id = "Audioplayer_1580494548_e64d8c5d2e/playlist_1";
        Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = AppTestSupport.withTrackArrays(new Intent(Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.ACTION_EXPAND,
                null, app, Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.class));
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // EXPAND with saving must send EXPANDED and then SAVED. EXPANDED carries the playlist id
        // and SAVED the file name; a new AudioService also holds the three items.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand, 2));
        assertEquals(builder.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, received.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(3, Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(3, Robolectric.buildService(AudioService.class).get().getPlaylist().size());

        // A cancel ends the running manager; the next load gets a fresh one.
        run(new Intent(Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.ACTION_CANCEL, null, app,
                Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.class), 0);
        // After CANCEL, ServiceHost holds no manager. Clearing the current playlist means the LOAD
        // result can only come from the file.
        assertNull(ServiceHost.get(Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.class));
        Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED]",
                run(Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.createLoadIntent(app, FILE), 1));
        Playlist loaded = Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.getCurrentPlaylist();
        assertEquals("Episode 3: Listening", loaded.getItem(0).title);
        assertEquals(builder.id, loaded.id);

        // SAVE under another file name writes out the loaded playlist.
        assertEquals("[PLAYLIST_SAVED]", run(intent("SAVE", "copy.json"), 1));
    }

    @Test
    public void reportsMissingFileEmptyNameAndMissingPlaylist() {
        // Failure statuses: a missing file gives NOT_LOADED:NOT_FOUND and an empty name gives
        // ERROR_LOADING. EXPAND and SAVE before any playlist is set in this test each give their
        // own error.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]",
                run(Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.createLoadIntent(app, "none.json"), 1));
        assertEquals("[ERROR:ERROR_LOADING]", run(intent("LOAD", ""), 1));
        assertEquals("[ERROR:ERROR_EXPANDING]", run(intent("EXPAND", FILE), 1));
        assertEquals("[ERROR:ERROR_SAVING]", run(intent("SAVE", FILE), 1));
        // An EXPAND that names no resource arrays fails instead of ending the worker.
        Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        // With an empty playlist set but no resource arrays, EXPAND still answers with an error
        // broadcast.
        assertEquals("[ERROR:ERROR_EXPANDING]", run(intent("EXPAND", FILE), 1));
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PM + "action." + action, null, app,
                Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the intent as the app does and gives the broadcasts it sends (action, status). */
    private String run(Intent intent, int count) {
        received.clear();
        app.startService(intent);
        // Waits up to 20000 ms for the expected number of broadcasts, then settles so that extra
        // ones are captured too. With a count of 0, as for CANCEL, the wait ends at once.
        ServiceHost.settleUntil(() -> received.size() >= count, 20000);
        ServiceHost.settle();
        List<String> names = new ArrayList<>();
        for (Intent bc : received) {
            String status = bc.getStringExtra(EXTRA + "STATUS");
            // Keeps only the last dotted segment of the action and appends the STATUS extra when
            // there is one.
            names.add(bc.getAction().substring(bc.getAction().lastIndexOf('.') + 1)
                    + (status == null ? "" : ":" + status));
        }
        return names.toString();
    }
}
