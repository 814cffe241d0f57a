/*
 * Robolectric tests of playback as the list and episode screens drive AudioService, which they
 * reach through ServiceHost. ShadowMediaPlayer is told which URLs can be played; setUp registers
 * episodes 3 and 2 for 5 s each, so episode 1 stays unplayable unless a test adds it. Every UI
 * action is followed by ServiceHost.settle, so service commands and broadcasts are handled before
 * the assertions. idle moves the main looper's clock forward to let positions advance or tracks
 * end. The checks cover service state, track index and position, row and episode status text, the
 * audio cache's stored progress, and the repeat and shuffle modes.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback as the screens drive AudioService; rows 0, 1, 2 are episodes 3, 2, 1 of the feed. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * A fresh list activity is launched for each test in setUp; row, select and openEpisode all
     * work on it.
     */
    private Podcast_1580493829_92059439d0 list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.prepareApp();
        // aUrlThePlayerCannotOpenShowsTheError relies on episode 1 being left out here.
        media(3);
        media(2);
        list = AppTestSupport.launchLoadedList();
    }

    /** Makes episode n playable for 5 s. */
    static void media(int n) {
        // MediaInfo(5000, 0) gives a duration of 5000 ms and no preparation delay, so prepare
        // completes at once and a track ends after 5000 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(n)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    static AudioService service() {
        return ServiceHost.get(AudioService.class);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Settling after the click lets the command it sends to AudioService be handled before the
        // caller asserts.
        ServiceHost.settle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String row(int position) {
        // The status text of a row: "Streaming", "Paused", or an empty string when the row's track
        // is not the active one.
        return AppTestSupport.rowStatus(list, position);
    }

    @Test
    public void listControlsPlayPauseMoveAndStopAndTheRowShowsIt() {
        click(list, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().state);
        assertEquals(0, service().trackIndex);
        assertEquals("Streaming", row(0));

        click(list, R.id.pause);
        assertEquals("Paused", row(0));
        click(list, R.id.next);
        assertEquals(1, service().trackIndex);
        assertEquals("Streaming", row(1));
        assertEquals("", row(0));
        click(list, R.id.prev);
        assertEquals("Streaming", row(0));
        click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().state);
        assertEquals("", row(0));
        click(list, R.id.play);
        assertEquals("Streaming", row(0));
        shadowOf(list).clickMenuItem(R.id.stop);
        ServiceHost.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service().state);
    }

    @Test
    public void episodePlaysSeeksBlinksPausesAndFollowsTheService() {
        Podcast_1580493829_92059439d0_Episode episode = openEpisode(1);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        drag(bar, 90); // not the service's track: only kept as its progress
        // Progress is stored in the "audio_cache.dat" map, keyed by the episode's URL.
        assertEquals(90, AudioCacheService.findCache("audio_cache.dat").getProgress(url(2)));

        click(episode, R.id.play);
        assertEquals(1, service().trackIndex);
        assertEquals("0:05", text(episode, R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        drag(bar, 3000);
        // Once this episode is the playing track, a drag seeks the service itself.
        assertNear(3000, service().getPosition());
        View time = episode.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // 500 ms of looper time must flip time_current's visibility, which is the blinking of the
        // current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        click(episode, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().state);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // The open episode screen follows the service, so the list's prev changes the title it
        // shows to episode 3's.
        click(list, R.id.prev);
        assertEquals("Episode 3: Listening", text(episode, R.id.title_text));
    }

    @Test
    public void aDownloadEndingWhileAnotherEpisodePlaysKeepsTheShownEpisodesProgress() {
        select(14, 1);
        idle(1000);
        Podcast_1580493829_92059439d0_Episode episode = openEpisode(0);
        AudioCacheService.findCache("audio_cache.dat").setProgress(url(3), 90);
        downloaded(url(3));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertEquals(90, AudioCacheService.findCache("audio_cache.dat").getProgress(url(3)));
    }

    @Test
    public void theEpisodesStatusAndRowFollowPausePlayAndStop() {
        Podcast_1580493829_92059439d0_Episode episode = openEpisode(1);
        click(episode, R.id.play);
        click(episode, R.id.pause);
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals("Paused", row(1));
        click(episode, R.id.play);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals("Streaming", row(1));
        shadowOf(episode).clickMenuItem(R.id.stop);
        ServiceHost.settle();
        assertEquals("", text(episode, R.id.status_text));
        assertEquals("", row(1));
    }

    @Test
    public void contextMenusAndOptionsDriveTheRowsTrack() {
        // Episode 2's stored progress of 2500 ms is where playback resumes. After 1000 ms of
        // looper time, a pause and a resume, the position is expected near 2500 + 1000 = 3500.
        AudioCacheService.findCache("audio_cache.dat").setProgress(url(2), 2500);
        select(14, 1);
        assertEquals(AudioService.PlaybackState.Playing, service().state);
        assertNear(2500, service().getPosition());
        idle(1000);
        select(16, 1);
        assertEquals(AudioService.PlaybackState.Paused, service().state);
        select(15, 1);
        assertEquals(AudioService.PlaybackState.Playing, service().state);
        assertNear(3500, service().getPosition());
        select(18, 1);
        assertNear(0, service().getPosition());
        select(17, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service().state);

        Podcast_1580493829_92059439d0_Episode episode = openEpisode(0);
        // The episode screen was opened at row 0, but goto_current_track switches it to the
        // service's track, episode 2.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2: Speaking", text(episode, R.id.title_text));
        // Here the commands come through the episode screen's context handler, with the menu id as
        // item id and no group set.
        episode.onContextItemSelected(new RoboMenuItem(14));
        ServiceHost.settle();
        idle(1000);
        episode.onContextItemSelected(new RoboMenuItem(16));
        ServiceHost.settle();
        assertEquals(AudioService.PlaybackState.Paused, service().state);
        episode.onContextItemSelected(new RoboMenuItem(15));
        ServiceHost.settle();
        assertEquals(AudioService.PlaybackState.Playing, service().state);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        ServiceHost.settle();
        assertNear(0, service().getPosition());
        shadowOf(episode).clickMenuItem(R.id.stop);
        ServiceHost.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service().state);

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // The list's goto_current_track starts an activity whose TRACK_INDEX extra is the
        // service's track, 1.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void repeatModesDecideWhatFollowsATracksEnd() {
        // Episode 1 is made playable so that the last row can play through to its end. The repeat
        // mode is stored as "ALL_TRACKS" in the named SharedPreferences.
        media(1);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", list.getSharedPreferences("com.belbedex.AbdulrahmanAlmasoudi.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        select(14, 2);
        // Under ALL_TRACKS, the end of the last track (row 2) wraps to track 0, and playback
        // continues.
        idle(5000);
        assertEquals(0, service().trackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service().state);

        // Each click on the indicator moves to the next repeat mode. The toasts show the order
        // ALL_TRACKS, then OFF, then one track, then ALL_TRACKS again.
        click(list, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getPlaylist().repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Under one-track repeat, the end of track 0 plays track 0 again.
        idle(5000);
        assertEquals(0, service().trackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service().state);
        click(list, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // A refresh keeps the repeat mode in force.
        List<Intent> expanded = new ArrayList<>();
        AppTestSupport.listen(expanded::add, "com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        shadowOf(list).clickMenuItem(R.id.refresh);
        ServiceHost.settleUntil(() -> !expanded.isEmpty(), 20000);
        ServiceHost.settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);

        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, Next goes from track 0 to 1, and the end of track 1 moves on to 2. Next
        // on the last track leaves the service playing; only the end of that track then stops it.
        click(list, R.id.next);
        idle(5000);
        assertEquals(2, service().trackIndex);
        click(list, R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, service().state);
        idle(5000);
        assertEquals(AudioService.PlaybackState.Stopped, service().state);

        // Past the last track Next moves only in shuffle order.
        click(list, R.id.play);
        click(list, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, service().getPlayOrder());
        click(list, R.id.next);
        // Under shuffle, Next moves away from the last index even though sequential order has
        // nothing past it.
        assertNotEquals(2, service().trackIndex);
        click(list, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, service().getPlayOrder());
        assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.PlayOrder.SHUFFLE, service().getPlayOrder());
        assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, service().getPlayOrder());
    }

    @Test
    public void aUrlThePlayerCannotOpenShowsTheError() {
        // Row 2's URL (episode 1) is not registered in this test, so the service stays Stopped.
        // The list's title and the episode's status then both report the failure.
        select(14, 2);
        assertEquals(AudioService.PlaybackState.Stopped, service().state);
        assertEquals("Unable to play Episode 1: Welcome", text(list, R.id.track_title));
        Podcast_1580493829_92059439d0_Episode episode = openEpisode(2);
        click(episode, R.id.play);
        assertEquals("Error", text(episode, R.id.status_text));
    }

    @Test
    public void inDownloadModeTheEpisodeWhoseDownloadEndsPlaysFromTheCache() {
        // Download mode needs both the preference and mounted external storage. The path the cache
        // would download episode 3 to is registered as playable media.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("download_before_playing", true).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        String path = cache.makeDownloadPath(url(3));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Podcast_1580493829_92059439d0_Episode episode = openEpisode(0);
        click(episode, R.id.play);

        // What the cache does when the download ends.
        cache.setDownloadPath(url(3), path);
        cache.setPinned(url(3), true);
        downloaded(url(3));
        assertEquals(0, service().trackIndex);
        // After the download ends, the service stays on track 0 and switches to the cached file.
        assertTrue(service().isPlayingCachedFile());

        // Play (which asks for autoplay first, then sends PLAY) leaves no wish for a later download.
        click(episode, R.id.pause);
        click(episode, R.id.play);
        downloaded(url(2));
        // A later download of episode 2 must not move the service off track 0.
        assertEquals(0, service().trackIndex);
    }

    void downloaded(String url) {
        // Sends the broadcast the audio cache sends when a download ends, with the source URL as
        // extra, then settles.
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DOWNLOADED")
                .putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", url));
        ServiceHost.settle();
    }

    @Test
    public void aPlayForAPlaylistTheServiceNoLongerHoldsLoadsItFirst() throws Exception {
        Playlist shown = service().getPlaylist();
        AudioService.setPlaylist(null);
        Podcast_1580493829_92059439d0.createPlayPendingIntent(list, shown, 1, null, 7).send();
        ServiceHost.settleUntil(() -> service().isPlaying(), 10000);
        assertEquals(1, service().trackIndex);
        assertEquals(shown.id, service().getPlaylist().id);
    }

    /** Within the few ms the looper's frames add. */
    static void assertNear(int expected, int actual) {
        // Accepts positions from expected inclusive to expected + 400 exclusive, so an expected
        // 3000 passes for 3000 through 3399. The message shows the actual value.
        assertTrue(actual + " ms", actual >= expected && actual < expected + 400);
    }

    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // The listener is called directly with fromUser set to true, as a user's drag would call
        // it, since setProgress alone does not report a user change.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        ServiceHost.settle();
    }

    static String url(int n) {
        // Episode n's URL on the test feed server, the same form as the item URLs the feed
        // provides.
        return "http://localhost:8765/episode" + n + ".mp3";
    }

    static void idle(long ms) {
        // Runs every main-looper callback that falls due within the given time, then settles the
        // services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        ServiceHost.settle();
    }

    void select(int group, int position) {
        // Fakes a choice from the list's context menu: the item id is the row position and the
        // group id is as given.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        list.onContextItemSelected(item);
        ServiceHost.settle();
    }

    Podcast_1580493829_92059439d0_Episode openEpisode(int position) {
        row(position);
        // Clicking a row starts the episode activity, and nextStartedActivity builds it from the
        // started intent.
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        Podcast_1580493829_92059439d0_Episode episode =
                AppTestSupport.nextStartedActivity(list, Podcast_1580493829_92059439d0_Episode.class);
        ServiceHost.settle();
        return episode;
    }
}
