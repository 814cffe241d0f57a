package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: the cached file when the download cache holds
 * the episode, else its url. Started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions and
 * bound by the screens; tells them what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.belbedex.AbdulrahmanAlmasoudi.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    /**
     * The name the download cache is registered under; it supplies the track states and saved
     * progress.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Static, so setPlaylist and expandPlaylist work without a service instance; volatile, because
     * they may run on any thread.
     */
    private static volatile Playlist playlist;
    /** The service that runs, for setPlaylist; null when none. */
    private static volatile AudioService running;

    /**
     * Kept from the last start command that carried PLAYER_TYPE, and sent with every state
     * broadcast.
     */
    public int playerType;
    /** The index in the playlist of the track the service is on; -1 when the playlist has none. */
    public int trackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;
    private boolean playingCachedFile;
    /**
     * A position in ms to seek to once prepared; 0 or less means none.
     */
    private int pendingSeek;
    private boolean autoPlay;
    /**
     * stop() passes this to stopSelf, so the service stops only when no later start has arrived.
     */
    private int lastStartId;
    /** A PLAY that waits for setPlaylist to hand over the playlist of this id. */
    private String waitingPlaylistId;
    private int waitingIndex;
    private int waitingSeek;

    /** Plays the episode of the playlist whose download the cache finished, when autoplay is set. */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            Playlist list = playlist;
            int index = (list != null && url != null) ? list.indexOf(url) : -1;
            // Autoplay is cleared before playing, so one finished download triggers at most one
            // playback.
            if (autoPlay && index != -1) {
                autoPlay = false;
                AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
                // Resumes at the saved progress; -1 means none, and onPrepared seeks only for
                // positive values.
                play(index, cache != null ? cache.getProgress(url) : 0);
            }
        }
    };

    /**
     * Hands the service its playlist (from any thread). The service keeps the playlist's current
     * index and state on the track it is on, and plays a PLAY that waited for this playlist.
     */
    static void setPlaylist(final Playlist newPlaylist) {
        // Stored first, so the identity check in followPlaylist treats this playlist as current.
        playlist = newPlaylist;
        final AudioService service = running;
        if (service != null) {
            // The service's state is only changed on the main thread; other threads post the work
            // there.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                service.followPlaylist(newPlaylist);
            } else {
                // By the time this runs, a later setPlaylist may have replaced the playlist;
                // followPlaylist then ignores this one.
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.followPlaylist(newPlaylist);
                    }
                });
            }
        }
    }

    /**
     * A playlist was expanded: a service that holds no playlist takes the expanded one; one that
     * holds a playlist gets it from the screens once it is broadcast.
     */
    static void expandPlaylist(Playlist expandedPlaylist) {
        // Only fills an empty slot; an existing playlist is never replaced here.
        if (playlist == null) {
            playlist = expandedPlaylist;
        }
    }

    private void followPlaylist(Playlist newPlaylist) {
        // Ignores a playlist that has since been replaced.
        if (newPlaylist == null || newPlaylist != playlist) {
            return;
        }
        int index = -1;
        if (currentItem != null) {
            // Matched by url and title first, then by url alone, so an episode whose title changed
            // is still found.
            index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
                index = newPlaylist.indexOf(currentItem.url);
            }
        }
        // -1 when the new playlist lacks the track; a later play then starts it again instead of
        // resuming.
        trackIndex = index;
        if (index != -1) {
            newPlaylist.setCurrentIndex(index);
            // The playlist takes on the service's state only when it holds the track being played.
            newPlaylist.state = state;
        }
        // A PLAY deferred in onStartCommand runs once its playlist arrives.
        if (waitingPlaylistId != null && waitingPlaylistId.equals(newPlaylist.id)) {
            waitingPlaylistId = null;
            play(waitingIndex, waitingSeek);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track the service is on, whatever its playlist; AudioItem.empty() when none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.PlayOrder getPlayOrder() {
        Playlist list = playlist;
        // SEQUENTIAL when no playlist is set.
        return list != null ? list.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            // Has no effect while no playlist is set.
            list.repeatMode = repeatMode;
        }
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Playing, or about to, a remote url. */
    public boolean isStreaming() {
        // currentItem is never null while player is set, because startTrack sets it before
        // creating the player.
        return player != null && !playingCachedFile && currentItem.isRemote();
    }

    public boolean isPlayingCachedFile() {
        return player != null && playingCachedFile;
    }

    /** In milliseconds; -1 when nothing is prepared. */
    public int getPosition() {
        // prepared is true only while player is set, because releasePlayer clears both.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when nothing is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks the track the service is on; while it prepares, the track starts there. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The screens get the new position at once, without waiting for the seek to finish.
            broadcastPosition(position);
        } else if (state == PlaybackState.Preparing) {
            // Kept for onPrepared. In any other state, including Paused before preparing ends, the
            // seek is dropped.
            pendingSeek = position;
        }
    }

    /** With autoplay, the next episode of the playlist that the cache downloads is played. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** A screen shows the service's playlist; nothing in this build depends on that. */
    public void setActive(boolean active) {
    }

    public String getPlayAction() {
        return "com.belbedex.AbdulrahmanAlmasoudi.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.belbedex.AbdulrahmanAlmasoudi.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.belbedex.AbdulrahmanAlmasoudi.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.belbedex.AbdulrahmanAlmasoudi.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.belbedex.AbdulrahmanAlmasoudi.audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper, so posted work runs on the same thread as start commands and player
        // callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(downloadReceiver, filter);
        // Published last, so setPlaylist never sees a service without its handler.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer instance has taken its place.
        if (running == this) {
            running = null;
        }
        broadcastManager.unregisterReceiver(downloadReceiver);
        releasePlayer();
        // Stopped is set after the player is gone, so the cache marks the track STOPPED.
        setState(PlaybackState.Stopped);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent or an action there is nothing to do.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        lastStartId = startId;
        // Keeps the previous type when the intent carries none.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String action = intent.getAction();
        Playlist list = playlist;
        if (action.equals(getPlayAction())) {
            // An explicit PLAY cancels autoplay of a finished download.
            autoPlay = false;
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seek = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Defers only when a load intent is given and the held playlist is missing or a
            // different one; otherwise it plays from the current playlist at once.
            if (id != null && loadIntent != null && (list == null || !id.equals(list.id))) {
                // The playlist manager loads the playlist and hands it over with setPlaylist.
                waitingPlaylistId = id;
                waitingIndex = index;
                waitingSeek = seek;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent was cancelled, the deferred PLAY is dropped.
                    waitingPlaylistId = null;
                }
            } else {
                play(index, seek);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPreviousAction())) {
            if (list != null && list.size() > 0) {
                // PREVIOUS and NEXT always start at 0, even when they land on the same track.
                startTrack(list.previous(), 0);
            }
        } else if (action.equals(getNextAction())) {
            // When there is no next track (-1), nothing happens.
            int index = (list != null) ? list.next(Playlist.AdvanceMode.MANUAL) : -1;
            if (index != -1) {
                startTrack(index, 0);
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Plays the playlist's track at index, from seek ms; -1 is the playlist's current track, or
     * its first by the play order. The track the service is on goes on where it is.
     */
    private void play(int index, int seek) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        if (!list.isValidIndex(index)) {
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex()
                    : list.next(Playlist.AdvanceMode.MANUAL);
        }
        // Same index, same item and a live player: resume instead of restarting, and the seek is
        // ignored.
        if (index == trackIndex && player != null && list.getItem(index).isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    // Paused before preparing ended: going back to Preparing lets onPrepared start
                    // it.
                    setState(PlaybackState.Preparing);
                }
            }
            // Already Playing or Preparing: nothing to do.
            return;
        }
        startTrack(index, seek);
    }

    /** Opens the track at index and prepares it; it starts once prepared. */
    private void startTrack(int index, int seek) {
        Playlist list = playlist;
        AudioItem item = list.getItem(index);
        if (item == null) {
            return;
        }
        // Released before anything else changes, so only one player exists at a time.
        releasePlayer();
        boolean trackChanged = index != trackIndex || !item.isSameAs(currentItem);
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        // Only a track being left that was playing, streaming or paused is marked STOPPED; other
        // cache states, such as DOWNLOADED, stay as they are.
        CacheItem.State left = (trackChanged && currentItem != null && cache != null) ? cache.getState(currentItem.url) : CacheItem.State.NONE;
        if (left == CacheItem.State.PLAYING || left == CacheItem.State.STREAMING || left == CacheItem.State.PAUSED) {
            // The track it leaves no longer plays.
            cache.setState(currentItem.url, CacheItem.State.STOPPED);
        }
        list.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        pendingSeek = seek;
        // Restarting the same track sends no track-change broadcasts.
        if (trackChanged) {
            Intent intent = broadcast("TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcastManager.sendBroadcast(intent);
            broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
        }
        // Decided when the track opens; a download that finishes later applies only from the next
        // start.
        playingCachedFile = cache != null && cache.isCached(item.url);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (playingCachedFile) {
                player.setDataSource(cache.getFilePath(item.url));
            } else if (item.isAssetFile()) {
                // Asset urls are relative to the playlist's folder: folder "audio" and url
                // "ep1.mp3" open "audio/ep1.mp3". openFd fails on a compressed asset.
                AssetFileDescriptor file = getAssets().openFd(list.folder != null ? list.folder + "/" + item.url : item.url);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource returns.
                file.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparing asynchronously keeps the main thread free; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Reached only on success; a failure above has already set Stopped.
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
        } else if (state == PlaybackState.Preparing) {
            // Only the state changes, so onPrepared will not start the track.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf(lastStartId);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Starts only if still Preparing; if paused meanwhile, it stays paused but prepared, so a
        // later play starts it at once.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
        // Seeks even when not started, so a later resume begins there; 0 or less means from the
        // start.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
    }

    /** At a track's end the playlist gives the next track by its order and repeat mode; -1 stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The AUTO advance, unlike the MANUAL one that NEXT uses.
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTO) : -1;
        if (index == -1) {
            stop();
        } else {
            startTrack(index, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called afterwards.
        return true;
    }

    /** The track could not be played: playback stops and the screens get the message. */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, currentItem.title));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so getPosition and getDuration return -1.
        prepared = false;
    }

    /**
     * Keeps the playlist's state and the track's play state in the download cache in step, and
     * tells the screens.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        // The playlist follows only while the service is on its current index.
        if (list != null && list.isCurrentIndex(trackIndex)) {
            list.state = newState;
        }
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        // Preparing is not written to the cache; the track keeps its last cache state until it
        // plays or stops.
        if (cache != null && currentItem != null && newState != PlaybackState.Preparing) {
            // Paused gives PAUSED and Stopped gives STOPPED; Playing gives STREAMING for a remote
            // url not played from the cache, and PLAYING otherwise.
            cache.setState(currentItem.url, newState == PlaybackState.Paused ? CacheItem.State.PAUSED
                    : newState == PlaybackState.Stopped ? CacheItem.State.STOPPED
                    : isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // getCurrentItem never gives null, so this extra is always set.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        intent.putExtra(EXTRA + "FILE", currentItem.url);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // Every action is the prefix plus its name, such as ...broadcast.STATE_CHANGED; a
        // receiver's filter must include CATEGORY_DEFAULT to match.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
