/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so other components can query progress through
 * readStatus and the is* helpers without binding to the service. LOAD reads a PlaylistFile, hands
 * the result to AudioService and makes it the static current playlist. EXPAND rebuilds the current
 * playlist with tracks taken from four string-array resources and may then save it. CANCEL is
 * intercepted in onStartCommand on the main thread, so it can reach the file or builder that the
 * worker thread is using.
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

public class Audioplayer_1580494548_e64d8c5d2e_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX_ROOT =
            "com.belbedex.AbdulrahmanAlmasoudi.Audioplayer_1580494548_e64d8c5d2e.";

    public static final String ACTION_PREFIX = ACTION_PREFIX_ROOT + "PlaylistManager.";

    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    public static final String PRM_FILENAME = "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.FILENAME";
    /**
     * Maximum accepted age of the playlist file in milliseconds; zero or negative accepts a file
     * of any age, and an intent without this extra gets one day.
     */
    public static final String PRM_MAX_AGE = "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries PRM_FILENAME and PRM_PLAYLIST_ID, while BC_PLAYLIST_NOT_LOADED carries PRM_STATUS
     * and PRM_FILENAME.
     */
    public static final String BC_PLAYLIST_LOADED = "com.belbedex.AbdulrahmanAlmasoudi.Audioplayer_1580494548_e64d8c5d2e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BC_PLAYLIST_NOT_LOADED = "com.belbedex.AbdulrahmanAlmasoudi.Audioplayer_1580494548_e64d8c5d2e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String PRM_DESCRIPTIONS_RES_ID = "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PRM_TRACK_TYPES_RES_ID = "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BC_PLAYLIST_EXPANDED =
            ACTION_PREFIX_ROOT + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_SAVED = ACTION_PREFIX_ROOT + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status name, plus the filename and/or playlist id when the failing step knows
     * them.
     */
    private static final String BC_ERROR = ACTION_PREFIX_ROOT + "PlaylistManager.broadcast.ERROR";
    private static final String PRM_FILES_RES_ID =
            "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.FILES_RES_ID";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PRM_SAVE_AFTER_EXPANDING = "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PRM_TITLES_RES_ID = "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.TITLES_RES_ID";

    private static final String PRM_PLAYLIST_ID = "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.PLAYLIST_ID";

    public static final String PRM_STATUS = "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.STATUS";



    private static final String LOG_TAG = Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.class.getSimpleName();

    /**
     * The status is persisted in this preferences file under PREF_STATUS, so it outlives the
     * service instance and can be read from any ContextWrapper.
     */
    private static final String PREF_NAME = "com.belbedex.AbdulrahmanAlmasoudi.Audioplayer_1580494548_e64d8c5d2e.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the persisted status, which broadcastError and the not-loaded broadcast
     * read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audioplayer_1580494548_e64d8c5d2e_PlaylistManager() {
        super(LOG_TAG);
    }


    /**
     * The max age is set to 0 so that any saved file is accepted, however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.class);
        intent.putExtra(PRM_FILENAME, filename);
        intent.putExtra(PRM_MAX_AGE, 0L);
        return intent;
    }


    /**
     * Opens the file and reads it only when it is neither busy nor failed and is young enough. For
     * example, with a timestamp 1,800,000 ms before now and a max age of 86,400,000 ms, the file
     * is read and marked FRESH. A timestamp in the future gives a negative age, which is STALE
     * unless the max age is zero or less. Returns null when the file is stale, missing or
     * unreadable, and also when it is busy or failed, in which case the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stored in the field so that onStartCommand and onDestroy can request cancellation while
        // the file is being read.
        playlistFile = new Playlist.PlaylistFile();
        Playlist pls = null;
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isBusy() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        pls = playlistFile.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, and the caller only makes it
                        // current once the cancel checks have passed.
                        AudioService.setPlaylist(pls);
                    } else this.setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pls;
    }



    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come from putStatus as
     * enum names, so valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the current playlist is shared between service instances and callers; a
     * successful LOAD or EXPAND sets it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;


    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING at once; otherwise the
     * playlist is wrapped in a new PlaylistFile and written, ending in SAVED with a saved
     * broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the field means that a later onDestroy sees this file while the status is
            // SAVING, and so leaves the write alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, playlistFilename);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * The field and the preferences are updated together, so broadcasts and readStatus report the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent bc = new Intent();
        bc.setAction(BC_PLAYLIST_SAVED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.PRM_FILENAME,
                playlistFilename);
        broadcastManager.sendBroadcast(bc);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus before broadcasting.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent bc = new Intent();
        bc.setAction(BC_ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.PRM_STATUS,
                status.name());
        if (playlistFilename != null) {
            bc.putExtra(Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.PRM_FILENAME,
                    playlistFilename);
        }
        if (playlistId != null) {
            bc.putExtra(Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.PRM_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(bc);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving counts it as saving as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast methods can rely on this
        // field being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active or pending file operation is asked to cancel unless a save is in progress, so
        // a write already under way is allowed to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isActive() || playlistFile.isPending()) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCEL_REQUESTED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
               playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent bc;
        Playlist expandedPlaylist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(PRM_FILENAME);
                // Intents from createLoadIntent always carry 0 here, so the one-day default only
                // applies to intents built elsewhere.
                long maxAgeMilliSecs = intent.getLongExtra(PRM_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist pls = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // A CANCEL that arrived during the load, a file still busy, or a cancelled
                    // builder all turn the result into CANCELLED_LOADING, even when a playlist was
                    // read.
                    if (cancelled || (playlistFile != null && playlistFile.isBusy()) ||
                            (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (pls != null) {
                            if (pls != null) {
                                bc = new Intent();
                                bc.setAction(BC_PLAYLIST_LOADED);
                                bc.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is made current before the broadcast, so receivers
                                // can fetch it with getCurrentPlaylist.
                                Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.setCurrentPlaylist(pls);
                                bc.putExtra(PRM_FILENAME, playlistFilename);
                                bc.putExtra(PRM_PLAYLIST_ID, pls.id);
                                broadcastManager.sendBroadcast(bc);
                            }
                        } else {
                            bc = new Intent();
                            bc.setAction(BC_PLAYLIST_NOT_LOADED);
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the file had failed.
                            bc.putExtra(PRM_STATUS, status.name());
                            bc.putExtra(PRM_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(bc);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist pls = Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.currentPlaylist;
                if (pls != null) {
                    // The id is kept so the cancel and error broadcasts after the build can still
                    // name the playlist.
                    String plId = pls.id;
                    // Resource ids default to 0; getStringArray(0) throws
                    // Resources.NotFoundException, which ends the expansion in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(PRM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PRM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PRM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PRM_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(PRM_FILENAME);
                    // An empty filename turns saving off; a null filename passes through, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(playlistFilename) ? false :
                            intent.getBooleanExtra(PRM_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pls.id);
                        return;
                    } else if (pls != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before any work starts, so
                            // onStartCommand and onDestroy can cancel it.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(pls.id, pls.title);
                            Playlist.PlaylistBuilder builder = this.playlistBuilder;
                            if (builder != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Metadata is copied from the current playlist, while the
                                    // tracks come from the four parallel resource arrays.
                                    builder.description = pls.description;
                                    builder.author = pls.author;
                                    builder.category = pls.category;
                                    builder.imageUrl = pls.imageUrl;
                                    expandedPlaylist = builder.withTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // expandedPlaylist stays null here, which leads to
                                    // ERROR_EXPANDING below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Checked after build() so that a cancel arriving during withTracks is reported
                    // as CANCELLED_EXPANDING, not EXPANDED.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before it replaces the
                            // current one and is broadcast.
                            AudioService.expandPlaylist(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                bc = new Intent();
                                bc.setAction(BC_PLAYLIST_EXPANDED);
                                bc.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                bc.putExtra(PRM_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(bc);
                            }
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plId);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // no filename or id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current under the given filename; with no current
                // playlist or no filename the result is ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.currentPlaylist, intent.getStringExtra(PRM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
               // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, so a CANCEL
     * reaches the work that is running now instead of waiting behind it. The flag, the file state
     * and the builder are all set, and stopSelf is called; the CANCEL intent is still queued by
     * super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCEL_REQUESTED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
