/*
 * Robolectric tests of Playlist: index lookup, the current item, next and previous under each
 * repeat mode and under shuffle, and the two identity checks. A last test drives the podcast
 * manager's LOAD against a one-day maximum age. playlist() builds lists in which every track
 * passes its URL array for three of the builder's parameters and "audio" as its type.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, String... urls) {
        String[] types = new String[urls.length];
        java.util.Arrays.fill(types, "audio");
        // The id is as given; the name is always "Tracks".
        return new Playlist.PlaylistBuilder(id, "Tracks").withTracks(urls, urls, urls, types).build();
    }

    @Test
    public void indexesAndTheCurrentItem() {
        Playlist tracks = playlist("p", "http://h/a.mp3", "http://h/b.mp3");

        assertEquals(1, tracks.indexOf("http://h/b.mp3"));
        assertEquals(-1, tracks.indexOf("http://h/c.mp3"));
        // Looking up an AudioItem needs more than its URL: the same URL with a different title
        // gives -1.
        assertEquals(1, tracks.indexOf(new AudioItem("http://h/b.mp3", "http://h/b.mp3", null, AudioItem.TrackType.AUDIO)));
        assertEquals(-1, tracks.indexOf(new AudioItem("http://h/b.mp3", "Other title", null, AudioItem.TrackType.AUDIO)));
        assertFalse(tracks.isValidIndex(2));
        assertFalse(tracks.isValidIndex(-1));
        // With no index set there is no current item, and -1 is not the current index.
        assertNull(tracks.getCurrentItem());
        assertFalse(tracks.isCurrentIndex(-1));
        tracks.setCurrentIndex(1);
        assertEquals("http://h/b.mp3", tracks.getCurrentItem().url);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist tracks = playlist("p", "a", "b", "c");
        tracks.setCurrentIndex(2);

        // Trace over three tracks at index 2. Before any repeat mode is set, AUTO next returns -1
        // and keeps index 2. ONE_TRACK repeats 2 on AUTO but gives -1 on MANUAL. ALL_TRACKS wraps
        // 2 to 0, and previous wraps 0 back to 2. With OFF, previous at 0 stays at 0.
        assertEquals(-1, tracks.next(Playlist.AdvanceMode.AUTO));
        assertEquals(2, tracks.getCurrentIndex());
        tracks.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, tracks.next(Playlist.AdvanceMode.AUTO));
        assertEquals(-1, tracks.next(Playlist.AdvanceMode.MANUAL));
        tracks.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, tracks.next(Playlist.AdvanceMode.AUTO));
        assertEquals(2, tracks.previous());
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.setCurrentIndex(0);
        assertEquals(0, tracks.previous());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        Playlist tracks = playlist("p", "a", "b", "c");
        tracks.playOrder = Playlist.PlayOrder.SHUFFLE;
        tracks.setCurrentIndex(1);
        // Twenty manual steps, each of which must change the index and stay within range.
        for (int i = 0; i < 20; i++) {
            int before = tracks.getCurrentIndex();
            int after = tracks.next(Playlist.AdvanceMode.MANUAL);
            assertNotEquals(before, after);
            assertTrue(tracks.isValidIndex(after));
        }
    }

    @Test
    public void samePlaylistIsTheIdAndEqualPlaylistAlsoTheTracks() {
        Playlist tracks = playlist("p", "a", "b");

        // isSamePlaylist compares ids only and is false for null. equalsPlaylist also compares the
        // tracks in order.
        assertTrue(tracks.isSamePlaylist(playlist("p", "c")));
        assertFalse(tracks.isSamePlaylist(playlist("q", "a", "b")));
        assertTrue(tracks.equalsPlaylist(playlist("p", "a", "b")));
        assertFalse(tracks.equalsPlaylist(playlist("p", "b", "a")));
        assertFalse(tracks.isSamePlaylist(null));
    }

    @Test
    public void theManagerLoadsAFreshFileAndRefusesAStaleOrMissingOne() throws Exception {
        Application application = AppTestSupport.prepareApp();
        String name = "Podcast_1580493829_92059439d0_playlist.json";
        List<String> answers = new ArrayList<>();
        // Records each answer as the last segment of its action, followed by the status readStatus
        // gives at that moment.
        AppTestSupport.listen(intent -> answers.add(intent.getAction().replaceAll(".*\\.", "") + " "
                        + Podcast_1580493829_92059439d0_PlaylistManager.readStatus(application)),
                Podcast_1580493829_92059439d0_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                Podcast_1580493829_92059439d0_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

        // Expected sequence: NOT_FOUND before the file exists, FRESH right after it is written,
        // and STALE once its timestamp is moved back.
        load(application, name);
        new Playlist.PlaylistFile(playlist("p", "a", "b")).write(application, name);
        load(application, name);
        File file = application.getFileStreamPath(name);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Two days earlier, which is 2 × 86400000 ms, past the one-day limit the load passes.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        load(application, name);

        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_LOADED FRESH, PLAYLIST_NOT_LOADED STALE]", answers.toString());
    }

    private static void load(Application application, String name) {
        // A LOAD for the named file with a maximum age of 86400000 ms, one day. Settling lets its
        // broadcast arrive before the next load starts.
        Intent load = new Intent(Podcast_1580493829_92059439d0_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, application, Podcast_1580493829_92059439d0_PlaylistManager.class);
        load.putExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.FILENAME", name);
        load.putExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        application.startService(load);
        ServiceHost.settle();
    }
}
