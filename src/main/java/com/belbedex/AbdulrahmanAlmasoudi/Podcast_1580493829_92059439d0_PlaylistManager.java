/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Loading reads a file through Playlist.PlaylistFile, checks its age, passes the result to
 * AudioService and keeps it in the static currentPlaylist. Expanding builds a new playlist with
 * Playlist.PlaylistBuilder from four resource string arrays plus metadata from currentPlaylist, so
 * a load or setCurrentPlaylist must come first. Each step records its status in a volatile field
 * and in SharedPreferences, where the static isLoading, isSaving and isExpanding read it. Results
 * go out as local broadcasts, and cancel requests are caught in onStartCommand, which sets flags
 * the worker checks.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves the app playlist.
 */
public class Podcast_1580493829_92059439d0_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the broadcast actions; receivers get it through
     * getActionPrefix to build their filters.
     */
    private static final String ACTION_PREFIX =
            "com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.";

    /** Name of the preferences file that holds the service status. */
    private static final String PREFERENCES_NAME =
            "com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager";

    /**
     * Requests handled in onHandleIntent; CANCEL is acted on in onStartCommand, before the worker
     * thread sees it.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this app's process get them.
     */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Every extra key is EXTRA_PREFIX plus one of the names below, and this prefix differs from
     * ACTION_PREFIX; the stored preferences key is the bare EXTRA_STATUS name.
     */
    private static final String EXTRA_PREFIX = "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    /** Also the preferences key under which the status is stored. */
    private static final String EXTRA_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
    /**
     * Resource ids of the four parallel string arrays that expand passes to
     * PlaylistBuilder.withTracks.
     */
    private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

    /** Default maximum age of a loaded playlist: one day. */
    private static final long MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

    /**
     * The last loaded or expanded playlist, kept in memory.
     */
    private static Playlist currentPlaylist;

    /** Broadcaster lets other components know the status of this service. */
    private LocalBroadcastManager broadcastManager;

    /** Keep updated the status of the Playlist Manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Object that loads/saves the Playlist to a file */
    private volatile Playlist.PlaylistFile playlistFile;

    /** Object that builds an expanded Playlist from resource arrays */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /** Set when a cancel request arrives. */
    private volatile boolean cancelled;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Podcast_1580493829_92059439d0_PlaylistManager() {
        super("Podcast_1580493829_92059439d0_PlaylistManager");
    }

    /** Request to load the Playlist. */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, for the caller to pass to startService.
        Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Podcast_1580493829_92059439d0_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);

        // A max age of zero accepts the playlist whatever its age.
        intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /** Load the playlist from the specified file name. Ignore if failed or too old. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Returns null when the file is busy or failed after opening, too old, missing or
        // unreadable, with the status recording which case it was.
        Playlist playlist = null;
        PlaylistStatus error;
        // Stored in the field so onStartCommand and onDestroy can cancel the file that is in use.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();

                playlistFile.open(this, filename);
                // A busy or failed file leaves status at LOADING and returns null; onHandleIntent
                // then treats a still-busy file as cancelled.
                if (! (playlistFile.isBusy() || playlistFile.hasFailed())) {
                    long ageMillis = currentTimeMillis - playlistFile.timestamp;
                    // A max age of zero or less accepts any age; otherwise the age must fall
                    // within 0..maxAgeMillis, so a timestamp in the future is stale. With the
                    // one-day default of 86,400,000 ms, a 90,000,000 ms old file is STALE.
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts.
                        AudioService.setPlaylist(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Returning inside try means the error status below is set only when an exception
                // was caught.
                return playlist;

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to record NOT_FOUND instead of ERROR_LOADING.
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(error);
        }
        return playlist;
    }

    /**
     * Reads the status saveStatus persisted, giving UNKNOWN when none is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(EXTRA_STATUS)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(EXTRA_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /** Prefix shared by the service actions and broadcasts. */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Supplies the base playlist that EXPAND and SAVE work on, without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Save the playlist to a file. */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename records ERROR_SAVING and broadcasts an error
        // carrying whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces playlistFile, so a later cancel or onDestroy targets this write.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.write(this, filename);
                // SAVED is recorded and broadcast only after write returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field for broadcasts and persists the value for the static status queries; commit
     * writes synchronously, so a receiver calling readStatus after a broadcast sees the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(EXTRA_STATUS, status);
    }

    /** Broadcast the name of the playlist file on success */
    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        // The broadcast carries the saved file's name.
        broadcastManager.sendBroadcast(intent);
    }

    /** Write the status of the service into persistent preferences. */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /** Broadcast that an error occurred while loading/saving/expanding the playlist. */
    private void broadcastError(String filename, String playlistID) {

        // Carries the status at the moment of failure so receivers can tell which step failed;
        // filename and playlist id are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so either check reports an
        // expansion in progress.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any onHandleIntent call, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A file is left alone while saving so the write is not interrupted; otherwise an active
        // or pending file gets a cancel request, and a running expander is cancelled. Neither is
        // awaited.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isActive() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCEL_REQUESTED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Playlist playlist;
        boolean saveAfterExpanding;
        long maxAgeMillis;
        int podcastFilesResId, podcastTitlesResId, podcastDescriptionsResId, podcastTypesResId;
        Resources resources;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted before the filename is checked, so an empty name moves LOADING
            // to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
            // MAX_AGE_MS applies only when the extra is absent; createLoadIntent always sets it to
            // zero.
            maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);

            // A set cancel flag, a file still busy after loading, or a cancelled expander all end
            // as CANCELLED_LOADING, even if a playlist was read.
            if (cancelled ||
                    ! (playlistFile == null || ! playlistFile.isBusy()) ||
                    ! (playlistExpander == null || ! playlistExpander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces currentPlaylist; a stale, missing or failed
                    // load keeps the previous one.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers why
                // nothing was loaded.
                broadcast.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before currentPlaylist may be replaced, for the error broadcasts below.
            String basePlaylistID = currentPlaylist.id;

            playlist = null;

            // A missing extra leaves 0, and getStringArray(0) throws Resources.NotFoundException,
            // which ends the expansion in ERROR_EXPANDING.
            podcastFilesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
            podcastTitlesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
            podcastDescriptionsResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
            podcastTypesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
            String filenameAfterExpanding = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
            // An empty filename disables saving; a null filename passes this test and savePlaylist
            // then records ERROR_SAVING.
            saveAfterExpanding = (! "".equals(filenameAfterExpanding) && intent.getBooleanExtra(
                    EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel that arrived before building starts stops here without creating a builder.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                if ((resources = getResources()) != null) {
                    // The builder takes the base id and title, then the copied author, image,
                    // description and language, and the four arrays as tracks.
                    playlistExpander = new Playlist.PlaylistBuilder(
                            currentPlaylist.id, currentPlaylist.title);
                    if (playlistExpander != null) {
                        try {
                            String[] files = resources.getStringArray(podcastFilesResId);
                            String[] titles = resources.getStringArray(podcastTitlesResId);
                            String[] descriptions = resources.getStringArray(podcastDescriptionsResId);
                            String[] types = resources.getStringArray(podcastTypesResId);

                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.language = currentPlaylist.language;

                            playlist = playlistExpander.withTracks(files, titles, descriptions, types).build();
                        } catch (Resources.NotFoundException e) {
                            // Leaves playlist null, which leads to ERROR_EXPANDING below.
                            e.printStackTrace();
                        }
                    }
                }
            }
            // A cancel that reached the builder during withTracks or build wins over any result it
            // produced.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistID);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the expanded playlist before the broadcast and before
                // currentPlaylist is replaced.
                AudioService.expandPlaylist(playlist);

                if (playlist != null) {

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes currentPlaylist, so a later SAVE writes it.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Runs after the EXPANDED broadcast, moving status through SAVING to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filenameAfterExpanding);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistID);
            }
        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; null yields ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel can reach work already running
     * on the worker thread. It sets the flag, requests cancellation from the file and expander,
     * and stops the service; the intent is still queued by super, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCEL_REQUESTED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
