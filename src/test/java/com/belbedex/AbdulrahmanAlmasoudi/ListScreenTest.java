/*
 * Robolectric tests of the podcast list screen and of the playlist manager service behind it, run
 * through the AppTestSupport, ServiceHost and PodcastHostServer helpers. Each test launches the
 * list activity and collects the manager's local broadcasts in the order they arrive. It then
 * checks the rows, the saved JSON file, the shared current playlist and whether any progress bar
 * is still visible. Asynchronous work is awaited with ServiceHost.settleUntil, bounded at 20000
 * ms, until a broadcast arrives. Feed failures are staged by stopping the feed server, or by
 * putting a server on its port that answers with HTML.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    /**
     * Prefix of every manager action, including the trailing dot, so that broadcasts() can strip
     * it and the received lists read as "broadcast.X".
     */
    private static final String MANAGER = "com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.prepareApp();
    }

    /**
     * Reads a TextView from the bound row at an adapter position. The row must be laid out,
     * because a position with no bound holder gives null and the cast then fails.
     */
    private static String rowText(Podcast_1580493829_92059439d0 list, int position, int viewId) {
        RecyclerView.ViewHolder row = list.recyclerView.findViewHolderForAdapterPosition(position);
        return ((TextView) row.itemView.findViewById(viewId)).getText().toString();
    }

    /**
     * Depth-first search of the view tree that stops at the first ProgressBar for which isShown is
     * true. That requires the bar and every ancestor to be visible, so a hidden bar anywhere in
     * the tree does not count.
     */
    private static boolean showsProgress(View view) {
        if (view instanceof ProgressBar && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsProgress(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a live list that fills as the listener fires, in arrival order, which the tests
     * compare through toString. The substring assumes that every action passed in starts with
     * MANAGER.
     */
    private static List<String> broadcasts(String... actions) {
        List<String> received = new ArrayList<>();
        AppTestSupport.listen(intent -> received.add(intent.getAction().substring(MANAGER.length())), actions);
        return received;
    }

    @Test
    public void firstStartExpandsTheFeedIntoRowsAndSavesThePlaylist() {
        // On a first start the three broadcasts must arrive in exactly this order: nothing loaded
        // from disk, then the expansion, then the save.
        List<String> received = broadcasts(MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED");

        Podcast_1580493829_92059439d0 list = AppTestSupport.launchLoadedList();

        // The feed yields three rows, newest first, so row 0 is episode 3.
        assertEquals(3, list.recyclerView.getAdapter().getItemCount());
        assertEquals("Episode 3: Listening", rowText(list, 0, R.id.episode_title));
        assertEquals("Nov 3, 2026", rowText(list, 1, R.id.episode_date));
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED, broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_SAVED]",
                received.toString());
        // The save leaves its file in the app's private files directory, which is where
        // getFileStreamPath looks.
        assertTrue(list.getFileStreamPath("Podcast_1580493829_92059439d0_playlist.json").exists());
        AudioItem item = Podcast_1580493829_92059439d0_PlaylistManager.getCurrentPlaylist().getItem(0);
        assertEquals("http://localhost:8765/episode3.mp3", item.url);
        assertEquals("Sample Host", item.author);
        assertEquals("On listening", item.subtitle);
        assertEquals(4, item.duration);
        assertFalse(showsProgress(list.getWindow().getDecorView()));
    }

    @Test
    public void theManagersExpansionHandsItsEpisodesToAPlayerThatHoldsNone() {
        Application app = RuntimeEnvironment.getApplication();
        Podcast_1580493829_92059439d0_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        List<String> received = broadcasts(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        app.startService(AppTestSupport.withTrackArrays(new Intent(MANAGER + "action.EXPAND", null, app,
                Podcast_1580493829_92059439d0_PlaylistManager.class)));
        ServiceHost.settleUntil(() -> !received.isEmpty(), 20000);

        assertEquals(3, Robolectric.buildService(AudioService.class).get().getPlaylist().size());
    }

    @Test
    public void nextStartLoadsTheSavedPlaylistWithoutTheFeed() {
        AppTestSupport.launchLoadedList();
        // The feed server is stopped after the first launch, so the second launch can only succeed
        // from the saved file. Listening for EXPANDED as well proves that no expansion happens.
        PodcastHostServer.stop();
        List<String> received = broadcasts(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED");

        Podcast_1580493829_92059439d0 list = AppTestSupport.launchLoadedList();

        assertEquals(3, list.recyclerView.getAdapter().getItemCount());
        assertEquals("Episode 3: Listening", rowText(list, 0, R.id.episode_title));
        assertEquals("[broadcast.PLAYLIST_LOADED]", received.toString());
    }

    @Test
    public void unreachableFeedEndsInErrorExpandingWithoutProgress() {
        PodcastHostServer.stop();
        List<String> received = broadcasts(MANAGER + "broadcast.ERROR", MANAGER + "broadcast.PLAYLIST_EXPANDED");

        Podcast_1580493829_92059439d0 list = AppTestSupport.launchList().get();
        ServiceHost.settleUntil(() -> !received.isEmpty(), 20000);
        // The extra settle lets anything queued behind the ERROR broadcast run before the
        // assertions.
        ServiceHost.settle();

        assertEquals("[broadcast.ERROR]", received.toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast_1580493829_92059439d0_PlaylistManager.readStatus(list));
        // After a failed first load the list may have no adapter at all; the null guard treats
        // that case as zero rows.
        assertEquals(0, list.recyclerView.getAdapter() == null ? 0 : list.recyclerView.getAdapter().getItemCount());
        assertFalse(showsProgress(list.getWindow().getDecorView()));
    }

    @Test
    public void aRefreshAnsweredByAnHtmlPageKeepsTheRowsAndTheSavedPlaylist() throws Exception {
        Podcast_1580493829_92059439d0 list = AppTestSupport.launchLoadedList();
        File saved = list.getFileStreamPath("Podcast_1580493829_92059439d0_playlist.json");
        byte[] before = Files.readAllBytes(saved.toPath());
        PodcastHostServer.stop();
        // Binding the same host and port works only because the feed server was stopped on the
        // line before.
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        page.createContext("/", exchange -> {
            byte[] html = "<!DOCTYPE html><html><body><p>Not found</p></body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        try {
            List<String> received = broadcasts(MANAGER + "broadcast.ERROR", MANAGER + "broadcast.PLAYLIST_EXPANDED");
            shadowOf(list).clickMenuItem(R.id.refresh);
            ServiceHost.settleUntil(() -> !received.isEmpty(), 20000);
            ServiceHost.settle();

            assertEquals("[broadcast.ERROR]", received.toString());
            assertEquals(3, list.recyclerView.getAdapter().getItemCount());
            assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
            assertFalse(showsProgress(list.getWindow().getDecorView()));
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void refreshShowsProgressUntilTheFeedIsExpandedAgain() {
        Podcast_1580493829_92059439d0 list = AppTestSupport.launchLoadedList();
        List<String> received = broadcasts(MANAGER + "broadcast.PLAYLIST_EXPANDED");

        // clickMenuItem reports whether the item was handled. The progress bar must be visible at
        // once, before any settling, and must be gone once the expansion arrives.
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        assertTrue(showsProgress(list.getWindow().getDecorView()));
        ServiceHost.settleUntil(() -> !received.isEmpty(), 20000);

        assertFalse(showsProgress(list.getWindow().getDecorView()));
        assertEquals(3, list.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void tappingARowOpensItsEpisodeAndUpReturnsToTheList() {
        Podcast_1580493829_92059439d0 list = AppTestSupport.launchLoadedList();
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Podcast_1580493829_92059439d0_Episode episode =
                AppTestSupport.nextStartedActivity(list, Podcast_1580493829_92059439d0_Episode.class);
        ServiceHost.settle();

        AudioItem item = Podcast_1580493829_92059439d0_PlaylistManager.getCurrentPlaylist().getItem(1);
        // The relative date depends on the current time, so the expected text is built with the
        // same DateUtils call rather than written as a literal.
        String date = DateUtils.getRelativeTimeSpanString(DateParser.parse(item.pubDate).getTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        assertEquals("Episode 2: Speaking", text(episode, R.id.title_text));
        // Adapter position 1 is the second of three tracks; its total time of 0:02 comes from the
        // feed's data.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals(date, text(episode, R.id.date_text));
        assertEquals("The second episode, about speaking.", text(episode, R.id.description_text));
        assertEquals("0:02", text(episode, R.id.time_total));

        // Up must both finish the episode screen and start the list activity explicitly by class
        // name.
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        assertTrue(episode.isFinishing());
        assertEquals(Podcast_1580493829_92059439d0.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOnARowOpensItsContextMenu() {
        Podcast_1580493829_92059439d0 list = AppTestSupport.launchLoadedList();

        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ServiceHost.settle();

        // A long press shows an AlertDialog; its list holds exactly one entry, "Stream".
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertNotNull(entries);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        assertEquals("[Stream]", titles.toString());
    }

    private static String text(Podcast_1580493829_92059439d0_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }
}
