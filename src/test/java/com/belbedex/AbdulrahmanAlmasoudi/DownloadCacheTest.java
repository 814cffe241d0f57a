/*
 * Drives the download cache end to end through the list and episode screens, AudioCacheService and
 * AudioService under Robolectric. ServiceHost settles queued work until a condition holds or a
 * timeout passes. Before each test, prepareApp resets the shared static state and starts the
 * podcast's host, and external storage is reported as mounted. Some tests start a second
 * in-process HttpServer whose handler holds back half of its body until the release latch opens.
 * tearDown opens the latch and stops that server so that no handler thread is left waiting. The
 * helpers at the bottom open episodes, read status text and build context menus the way the
 * screens do.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download cache's jobs, driven through the screens and services as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Prefix of the cache service's actions and broadcasts, for example CACHE + "action.DOWNLOAD".
     */
    private static final String CACHE = "com.belbedex.AbdulrahmanAlmasoudi.AudioCache.";
    /**
     * Prefix of the intent extras, such as FROM_URI and AUTOPLAY.
     */
    private static final String EXTRA = "com.belbedex.AbdulrahmanAlmasoudi.extra.";
    private Application app;
    private Podcast_1580493829_92059439d0 list;
    /**
     * Filled by listeners with broadcast markers or status snapshots; tests assert on its order
     * and size.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * A count of one that slowHost's handler waits on before sending the second half. Counting
     * down again does nothing, so both tearDown and the tests can call it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Null unless a test calls slowHost; only then does tearDown stop it.
     */
    private HttpServer slowHost;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.prepareApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        // Frees any handler still blocked in slowHost before the server stops, so its thread can
        // finish.
        release.countDown();
        if (slowHost != null) {
            slowHost.stop(0);
        }
    }

    @Test
    public void bothMenusOpenTheSettingsWhoseWrappedCheckboxSetsThePlayMode() {
        list = AppTestSupport.launchLoadedList();
        // The episode screen's preferences item is checked only for the activity it starts.
        shadowOf(openEpisode(0)).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences settings = AppTestSupport.nextStartedActivity(list, PodcastPreferences.class);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        assertTrue(screen.findPreference("download_before_playing") instanceof CustomCheckboxPreference);
        // The first row of the settings list is the checkbox; a title that allows more than one
        // line is the wrapping being checked.
        View row = screen.getListView().getChildAt(0);
        assertTrue(((TextView) row.findViewById(android.R.id.title)).getMaxLines() > 1);
        // The default mode is STREAM, and one click on the row turns it to DOWNLOAD.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));
        row.performClick();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));
    }

    @Test
    public void playInDownloadModeDownloadsWithProgressThenPlaysTheDownload() throws Exception {
        Podcast_1580493829_92059439d0_Episode episode = episodeInDownloadMode();
        String url = url(0);
        // Tells the shadow player about a 4000 ms file at the url's download path, so that the
        // cached file can be prepared.
        playable(url);
        File source = new File("stubs/podcast/episode3.mp3");
        // On each progress broadcast, records the episode's status text, the progress bar's
        // visibility and the download notification's progress max. heard.get(0) is therefore what
        // showed at the first broadcast.
        AppTestSupport.listen(intent -> heard.add(status(episode) + " " + episode.findViewById(R.id.download_progress).getVisibility() + " "
                + shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX)),
                "com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.PROGRESS");

        episode.findViewById(R.id.play).performClick();
        // Waits up to 10 s until the file is cached and AudioService plays that cached file rather
        // than the stream.
        assertTrue(ServiceHost.settleUntil(() -> cache().isCached(url)
                && ServiceHost.get(AudioService.class).isPlayingCachedFile(), 10000));
        ServiceHost.settle();

        assertEquals("Playing", status(episode));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // The first broadcast reports 0 bytes of the source's length, the bar is visible, and the
        // notification's max is that same length.
        assertEquals(FormatUtils.formatProgress(app, 0, source.length(), app.getString(R.string.downloading_x_of_y_bytesize))
                + " " + View.VISIBLE + " " + source.length(), heard.get(0));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        // The cached file is byte for byte the stub mp3 that the host serves.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(cache().getFilePath(url)).toPath()));
        assertTrue(contextMenu(episode).contains(app.getString(R.string.audio_context_menu_delete)));
    }

    @Test
    public void downloadAndPlayIntentFetchesOncePlaysAndFetchesAgainOnlyWhenTheFileIsGone() throws Exception {
        list = AppTestSupport.launchLoadedList();
        String url = url(1);
        playable(url);
        // Starts the download with AUTOPLAY and a pending intent that plays track 1 of the current
        // playlist once the file is cached.
        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", Podcast_1580493829_92059439d0.createPlayPendingIntent(
                        app, Podcast_1580493829_92059439d0_PlaylistManager.getCurrentPlaylist(), 1, "", RequestCodes.next())));
        assertTrue(ServiceHost.settleUntil(() -> cache().isCached(url)
                && ServiceHost.get(AudioService.class).isPlayingCachedFile(), 10000));
        // Autoplay follows the pending intent to track index 1, and the list's row 1 shows it
        // playing.
        assertEquals(1, ServiceHost.get(AudioService.class).trackIndex);
        assertEquals("Playing", rowStatus(1));

        AppTestSupport.listen(intent -> heard.add("already"), CACHE + "broadcast.ALREADY_IN_CACHE");
        AppTestSupport.listen(intent -> heard.add("downloaded"), CACHE + "broadcast.DOWNLOADED");
        // For a url already cached, download answers ALREADY_IN_CACHE. Once the file is deleted,
        // the same call fetches again and DOWNLOADED follows, giving the two entries in order.
        cache().download(url, false);
        ServiceHost.settle();
        assertTrue(new File(cache().getFilePath(url)).delete());
        cache().download(url, false);
        assertTrue(ServiceHost.settleUntil(() -> heard.size() == 2, 10000));
        assertEquals("[already, downloaded]", heard.toString());
        assertTrue(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void aDownloadOfADownloadedEpisodeAnswersAlreadyInCacheAndLeavesTheForeground() {
        list = AppTestSupport.launchLoadedList();
        String url = url(2);
        cache().download(url, false);
        assertTrue(settleUntilState(url, CacheItem.State.DOWNLOADED));
        AppTestSupport.listen(intent -> heard.add("already"), CACHE + "broadcast.ALREADY_IN_CACHE");
        // A DOWNLOAD intent for an already downloaded url must still be answered, take the service
        // out of the foreground and remove its download notification.
        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        assertTrue(ServiceHost.settleUntil(() -> !heard.isEmpty(), 5000));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelFromTheEpisodesContextMenuEndsTheRunningDownload() throws Exception {
        // With slowHost, the download stays running after the first 8192 bytes until the latch is
        // released.
        String url = slowHost("audio/mpeg");
        Podcast_1580493829_92059439d0_Episode episode = episodeInDownloadMode(url);
        AppTestSupport.listen(intent -> heard.add("progress"), "com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.PROGRESS");
        episode.findViewById(R.id.play).performClick();
        assertTrue(ServiceHost.settleUntil(() -> !heard.isEmpty(), 10000));

        // Item id 13 on the episode's context menu cancels here.
        episode.onContextItemSelected(new RoboMenuItem(13));
        // Waits until no started service is pending, so the cancel intent is handled before the
        // host sends the rest.
        ServiceHost.settleUntil(() -> shadowOf(app).peekNextStartedService() == null, 5000);
        // Releasing lets the transfer finish, yet the cancelled download must end in CANCELLED.
        release.countDown();
        assertTrue(settleUntilState(url, CacheItem.State.CANCELLED));
        ServiceHost.settle();
        assertEquals("Download cancelled", status(episode));
        // Neither the final file nor its ".part" file is left.
        assertFalse(new File(cache().getFilePath(url)).exists() || new File(cache().getFilePath(url) + ".part").exists());
        assertFalse(cache().isCached(url));
    }

    @Test
    public void refusedAndHtmlAnswersEndInErrorWithTheirMessageShown() throws Exception {
        // Uses the same host and port as the feed's episode urls, which has no missing.mp3, so the
        // download gets a 404.
        String missing = "http://localhost:8765/missing.mp3";
        Podcast_1580493829_92059439d0_Episode episode = episodeInDownloadMode(missing);
        episode.findViewById(R.id.play).performClick();
        assertTrue(settleUntilState(missing, CacheItem.State.ERROR));
        ServiceHost.settle();
        assertEquals("Error: The server answered 404 Not Found", status(episode));
        // The same message also appears as a toast.
        assertEquals("The server answered 404 Not Found", ShadowToast.getTextOfLatestToast());

        // Opened before the second host starts, so its handler sends the whole body without
        // waiting.
        release.countDown();
        Podcast_1580493829_92059439d0_PlaylistManager.getCurrentPlaylist().getItem(1).url = slowHost("text/html");
        // Group 12 with item id 1 downloads episode 1, whose url now points at the text/html host.
        RoboMenuItem download = new RoboMenuItem(1);
        download.setGroupId(12);
        list.onContextItemSelected(download);
        assertTrue(settleUntilState(url(1), CacheItem.State.ERROR));
        ServiceHost.settle();
        // The content type, not the status code, turns this answer into an error.
        assertEquals("The server sent text/html instead of audio", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteFromTheListsContextMenuRemovesTheFile() {
        list = AppTestSupport.launchLoadedList();
        String url = url(2);
        cache().download(url, false);
        assertTrue(settleUntilState(url, CacheItem.State.DOWNLOADED));
        File file = new File(cache().getFilePath(url));

        // Group 19 with item id 2 deletes episode 2's downloaded file.
        RoboMenuItem delete = new RoboMenuItem(2);
        delete.setGroupId(19);
        list.onContextItemSelected(delete);
        assertTrue(ServiceHost.settleUntil(() -> app.getString(R.string.downloaded_file_deleted)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
        // With the file gone, the row shows no status.
        assertEquals("", rowStatus(2));
    }

    @Test
    public void comingBackTheListReconcilesEntriesWithTheFilesOnDisk() {
        // Keeps the controller so that the list can be stopped and started again later.
        ActivityController<Podcast_1580493829_92059439d0> controller = AppTestSupport.launchList();
        list = controller.get();
        ServiceHost.settleUntil(() -> list.recyclerView.getAdapter() != null && list.recyclerView.getAdapter().getItemCount() > 0, 20000);
        cache().download(url(0), false);
        cache().download(url(1), false);
        assertTrue(settleUntilState(url(1), CacheItem.State.DOWNLOADED));
        // url(0) loses its file but keeps its entry; url(1) keeps its file but is unpinned.
        assertTrue(new File(cache().getFilePath(url(0))).delete());
        cache().setPinned(url(1), false);

        // On stop then start, the list matches entries against the disk: url(0) is no longer
        // cached, and url(1), whose file exists, counts as cached again.
        controller.stop().start();
        assertTrue(ServiceHost.settleUntil(() -> !cache().isCached(url(0)) && cache().isCached(url(1)), 5000));
    }

    @Test
    public void progressSurvivesARestartAndTheScreensOldFileIsMergedAndDeleted() throws Exception {
        // An older cache file written under the screen's own name before the list starts.
        File oldFile = app.getFileStreamPath("Podcast_1580493829_92059439d0_cache.dat");
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setProgress("http://localhost:8765/episode3.mp3", 3000);
        old.save(oldFile);

        ActivityController<Podcast_1580493829_92059439d0> controller = AppTestSupport.launchList();
        // Starting the list merges that file into the shared cache and deletes it, so progress
        // 3000 is there.
        assertTrue(ServiceHost.settleUntil(() -> !oldFile.exists() && cache() != null
                && cache().getProgress("http://localhost:8765/episode3.mp3") == 3000, 10000));
        // Closes the list and stops the service; the assertion then checks that audio_cache.dat
        // was written.
        controller.pause().stop().destroy();
        ServiceHost.settle();
        app.stopService(new Intent(app, AudioCacheService.class));
        ServiceHost.settle();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // Registers audio_cache.dat with no map, as prepareApp does, so the progress seen after
        // relaunch must come from the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);

        list = AppTestSupport.launchLoadedList();
        assertTrue(ServiceHost.settleUntil(() -> cache().getProgress(url(0)) == 3000, 5000));
        Podcast_1580493829_92059439d0_Episode episode = openEpisode(0);
        // 3000 ms of progress shows as "0:03" on the episode screen.
        assertEquals("0:03", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void aDownloadMadeBeforeAnyScreenOpenedStaysInTheSharedCache() {
        // The url is taken before any list screen has opened; on the list it is the row at
        // position 2.
        String url = PlaybackTest.url(1);
        // The DOWNLOAD intent reaches the service with no screen open.
        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        assertTrue(settleUntilState(url, CacheItem.State.DOWNLOADED));

        list = AppTestSupport.launchLoadedList();
        assertTrue(cache().isCached(url));
        assertEquals("Downloaded", rowStatus(2));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedNextTime() throws Exception {
        // Heard before the cache service hears the saver, as a change made while it saves.
        AppTestSupport.listen(intent -> {
            // The "armed" marker makes this run once. The first SAVED broadcast changes url(2) to
            // PAUSED after the save that wrote STOPPED.
            if (heard.remove("armed")) {
                // On Robolectric's clock the change comes 5 ms after the save that just finished.
                SystemClock.sleep(5);
                cache().setState(url(2), CacheItem.State.PAUSED);
            }
        }, "com.belbedex.AbdulrahmanAlmasoudi.AudioCacheSaver.broadcast.SAVED");
        list = AppTestSupport.launchLoadedList();
        cache().setState(url(2), CacheItem.State.STOPPED);
        heard.add("armed");
        AudioCacheService.requestSaveCache(app, cache());
        // An empty heard means the listener has run and the change was made.
        assertTrue(ServiceHost.settleUntil(heard::isEmpty, 5000));
        // A second save must write the PAUSED state, which is then loaded back from the file.
        AudioCacheService.requestSaveCache(app, cache());
        ServiceHost.settle();

        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.load(app.getFileStreamPath("audio_cache.dat"));
        assertEquals(CacheItem.State.PAUSED, saved.getState(url(2)));
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception {
        list = AppTestSupport.launchLoadedList();
        String url = url(2);
        AppTestSupport.listen(intent -> heard.add(intent.getStringExtra(EXTRA + "FROM_URI")), CACHE + "broadcast.DOWNLOADED");
        cache().download(url, false);
        // Switches files while the download runs. The finished download must be recorded in
        // audio_cache.dat, where it started, and not in the map now in use.
        cache().switchToFile("other.dat");
        assertTrue(ServiceHost.settleUntil(() -> heard.contains(url), 10000));

        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.load(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.State.DOWNLOADED, saved.getState(url));
        assertTrue(new File(saved.getFilePath(url)).exists());
        assertFalse(cache().hasEntry(url));
    }

    /** The player can open the url's download. */
    private static void playable(String url) {
        // A map of size 0 is used only for makeDownloadPath, which gives the same path the cache
        // writes to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(0, null).makeDownloadPath(url)),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    private AudioCacheService cache() {
        return ServiceHost.get(AudioCacheService.class);
    }

    private static String url(int index) {
        // Reads the current playlist, so the list must be loaded before this is called.
        return Podcast_1580493829_92059439d0_PlaylistManager.getCurrentPlaylist().getItem(index).url;
    }

    private boolean settleUntilState(String url, CacheItem.State state) {
        return ServiceHost.settleUntil(() -> cache().getState(url) == state, 10000);
    }

    private Podcast_1580493829_92059439d0_Episode openEpisode(int index) {
        list.openEpisode(index);
        Podcast_1580493829_92059439d0_Episode episode =
                AppTestSupport.nextStartedActivity(list, Podcast_1580493829_92059439d0_Episode.class);
        // Settling lets the episode screen bind to its services before the test reads it.
        ServiceHost.settle();
        return episode;
    }

    /** The list loaded, the first episode (its url replaced when one is given) open, and downloads before playing. */
    private Podcast_1580493829_92059439d0_Episode episodeInDownloadMode(String... url) {
        // commit writes at once, so the setting is in place before the list launches.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("download_before_playing", true).commit();
        list = AppTestSupport.launchLoadedList();
        // The varargs make the url optional; with none given, episode 0 keeps its feed url.
        if (url.length > 0) {
            Podcast_1580493829_92059439d0_PlaylistManager.getCurrentPlaylist().getItem(0).url = url[0];
        }
        return openEpisode(0);
    }

    /** A host that sends half of a file of the given type, and the rest once the test releases it. */
    private String slowHost(String type) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the url.
        slowHost = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slowHost.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Announces 16384 bytes, but only the first 8192 go out before the wait.
            exchange.sendResponseHeaders(200, 2 * 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                // Waits at most 10 s, so a test that never releases the latch still lets the
                // handler end.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[8192]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the await cleared.
                Thread.currentThread().interrupt();
            }
        });
        slowHost.start();
        return "http://localhost:" + slowHost.getAddress().getPort() + "/slow.mp3";
    }

    private static String status(Activity episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private String rowStatus(int index) {
        return AppTestSupport.rowStatus(list, index);
    }

    private static List<String> contextMenu(Activity episode) {
        // Builds the menu as a long press on the play button would, then reads its item titles.
        ContextMenu menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }
}
