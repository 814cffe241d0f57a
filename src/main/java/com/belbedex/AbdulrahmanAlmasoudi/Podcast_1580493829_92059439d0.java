/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it;
 * PlaylistManagerReceiver then adopts the new playlist, syncs it into the audio service and
 * refreshes the adapter. onStart binds both services and registers four local broadcast receivers,
 * and onStop unbinds and unregisters them, so the service fields are only dependable between those
 * two calls. Context menu items carry an action as group id and the track index as item id, and
 * onContextItemSelected dispatches on the group. PlaylistCacheTask reconciles cache entries with
 * files on disk and with the player's state in the background.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport buttons and the adapter's callback
 * for row taps and context menus, so the adapter always calls back into this instance's playlist
 * and service fields.
 */
public class Podcast_1580493829_92059439d0
    extends AndromoActivity 
    implements View.OnClickListener,
        PodcastAdapter.OnEpisodeClickListener, PodcastAdapter.ContextMenuProvider
{
	// background control
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set by audioServiceConnection from the binder's service reference; cleared only in
	 * onDestroy, not when onStop unbinds, so a non-null value alone does not show the binding is
	 * live.
	 */
	private AudioService audioService;
	/**
	 * Listens for state, position and error broadcasts from the audio service; lives between
	 * onStart and onStop like the other receivers.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SeekBar seekBar;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; saved in onSaveInstanceState,
     * applied in onPrepareDialog and reset to 0 each time showTrackInfo fills the dialog.
     */
    int trackInfoScrollY;

	/**
	 * The info fetch started for the progress dialog; cancelled by that dialog's cancel listener
	 * and by onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	InfoFetchTask currentTask;
	/**
	 * Compared by isNewUrl so a live stream whose URL equals it skips the network fetch; kept
	 * across recreation under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;
    /**
     * Looked up lazily by progressUpdater, the position broadcast and the blinker, since the view
     * may not exist when they first run.
     */
    private TextView currentTimeView;
    private View trackInfoView;
    /**
     * The trackInfo strings are the text of the track info dialog: showTrackInfo fills title,
     * trackInfoShoutcast and description and blanks artist, album and year, and onPrepareDialog
     * hides every section whose string is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Kept only when onCreateOptionsMenu runs with needRefreshAction set; showRefreshProgress and
	 * hideRefreshProgress swap its action view, and both tolerate null.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppLabel and the share paths use it for
	 * the fallback text.
	 */
	int appLabelResId = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Request codes 1 to 3 double as pendingPermissionType values and as the runtime permission
	 * request code, so onRequestPermissionsResult can map the code back to a ringtone,
	 * notification or alarm type.
	 */
	private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to retry the
	 * pending ringtone request.
	 */
	private static final int PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS = 50;
	/**
	 * Remember which ringtone action and which track index are waiting across dialogs and
	 * permission results; -1 in either means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	private int lastPositionX = -536870913;
	private int lastPositionY = -536870913;

	/**
	 * The "requested" flags are set when bindService is called and the "bound" flags when the
	 * connection arrives; onStop unbinds when either is set, so a bind still waiting for its
	 * connection is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist can be
	 * expanded, and kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the refresh item exists, so onCreateOptionsMenu
	 * starts the spinner once the item is created.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the playlist comes from the playlist manager's load and expand path rather than
	 * straight from resource arrays; it drives the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The playlist this screen shows; it may be replaced by the audio service's own instance when
	 * both describe the same playlist, so index and state changes are then shared with the player.
	 */
	private Playlist playlist;
	/**
	 * Set false in onCreate and consumed once by onServiceConnected or refreshList, which then
	 * play track 0.
	 */
	private boolean autoPlayFirst;
	/**
	 * The latest cache reconciliation task; a new one is started on each service connection and
	 * cache load, and onStop cancels it.
	 */
	private PlaylistCacheTask playlistCacheTask;
	/**
	 * These flags gate the ringtone, notification, alarm and share actions in the context menu and
	 * start false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean sharingEnabled = false;
	private boolean shareMenuVisible = false;
	/**
	 * True while the track info dialog should be open; cleared by the dialog's OK and cancel, and
	 * restored after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched for the progress dialog; saved under "GettingTrackInfo"
	 * so a recreated activity can resume the fetch.
	 */
	AudioItem pendingItem;
	
	// ui thread
	private final Handler handler = new Handler();

    /**
     * Static, so it is shared by every instance; gates the two download entries in the context
     * menu.
     */
    private static boolean downloadEnabled;
	/**
	 * Last text passed to setTrackTitle; saved as "StatusText" and reapplied in onCreate.
	 */
	private String statusText;
    private TextView trackTitleView;
	private AudioCacheController cacheInfo;
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private int toolbarColor;
   	/**
   	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
   	 * reset to -1 after one use.
   	 */
   	private int pendingAutoPlayTrack = -1;
    /**
     * Alternates on each blinker tick to flash the elapsed-time view.
     */
    private boolean timeBlinkVisible = false;
    
    private ServiceConnection audioServiceConnection = new ServiceConnection()
   	{
   		@Override
   		public final void onServiceConnected(ComponentName serviceName, IBinder binder)
   		{
   			// The binder is a ServiceBinder whose serviceReference yields the AudioService
   			// instance.
   			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
   			
			// Nothing is synced until both the playlist and the service exist; refreshList repeats
			// the auto-play checks for the case where the playlist arrives later.
			if (playlist != null && audioService != null)
			{
                // Check if the audio player is currently playing the same playlist
                // as the one we are showing.
    			final Playlist servicePlaylist = audioService.getPlaylist();
    			// If the service already holds a non-empty playlist, this playlist is swapped for
    			// the service's instance only when both are the same playlist; a different
    			// playlist in the service is left playing untouched.
    			if (servicePlaylist != null && servicePlaylist.size() != 0)
    			{
    				if (playlist.isSamePlaylist(servicePlaylist))
    				{
        				playlist = servicePlaylist; // use the audio service's playlist
        				// The value 2 is the player type used in every call and intent to the
        				// audio service in this class.
        				audioService.playerType = 2;
           				audioService.setActive(true);
           				
    	        		final PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
    					if (adapter != null)
    						adapter.setPlaylist(servicePlaylist);
					}
       			}
    			else
    			{
       				// A service with no playlist or an empty one gets this activity's playlist and
       				// becomes active for it.
       				audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
       				audioService.setActive(true);
    			}

   				// The reconciliation branches on whether audioService is set, so it is rerun now
   				// that the service is known.
   				playlistCacheTask = new PlaylistCacheTask();
   				if (playlistCacheTask != null)
   					playlistCacheTask.execute();
    			
				// Check if a particular track has been requested.
   				if (pendingAutoPlayTrack >= 0)
   				{
   					playTrackAt(pendingAutoPlayTrack);
   					pendingAutoPlayTrack = -1;
   					autoPlayFirst = false;
   				}
   				else if (autoPlayFirst)
   				{
   					playTrackAt(0);
   					autoPlayFirst = false;
   				}
   			}
			
			// onPrepareOptionsMenu needs the service to decide whether the go-to-current-track
			// item is visible, so the menu is rebuilt now.
			supportInvalidateOptionsMenu();
   		}

   		@Override
   		public final void onServiceDisconnected(ComponentName serviceName)
   		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
   		}
   	};
   	
   	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
   	{
   		@Override
   		public final void onServiceConnected(ComponentName serviceName, IBinder binder)
   		{
   			// Same binder pattern as the audio service; cacheBound tells onStop to unbind.
   			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
   			cacheBound = true;
   			
   			// The shared cache file is selected before the activity-specific file is merged into
   			// it; onStart repeats the same pair of calls when the service is already bound.
   			audioCacheService.switchToFile("audio_cache.dat");
   			audioCacheService.mergeAndDelete("Podcast_1580493829_92059439d0_cache.dat");

			// The audio service is reactivated only when it is playing this same playlist.
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}
			
	        // Gives the adapter the cache so rows can show download state; onServiceDisconnected
	        // and onStop take it away again.
	        final PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheController(audioCacheService);
		
			// Reruns the reconciliation because it needs audioCacheService and does nothing while
			// it is null.
			playlistCacheTask = new PlaylistCacheTask();
			if (playlistCacheTask != null)
				playlistCacheTask.execute();
   		}

   		@Override
   		public final void onServiceDisconnected(ComponentName serviceName)
   		{
   			// The adapter loses its cache controller so rows stop reading a disconnected service;
   			// audioCacheService itself is cleared only in onStop.
   			cacheBound = false;
			cacheInfo = null;

			final PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheController(null);
   		}
   	};
	
    /**
     * Each tick flips the elapsed-time view between visible and invisible, using timeBlinkVisible
     * to remember the last state.
     */
    private TimeBlinker blinker = new TimeBlinker(new Runnable()
    {
	    @Override
	    public final void run()
	    {
	        if (currentTimeView != null)
	        {
	        	currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
	        }
	    }
    });
	
	// Updates the seek position indicator
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Needs both the service and the seek bar; without either the updater ends without
			// rescheduling.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 means the service has no position, and the time view then
					// shows "0:00" instead of a formatted time.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						if (currentTimeView == null)
							currentTimeView = findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(FormatUtils.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						if (currentTimeView == null)
							currentTimeView = findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}
					
					// Reschedules itself every 1000 ms through the seek bar only while playing, so
					// the loop ends by itself when playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Create an intent that can be used to start the audio player with
	// the features and behavior that we want for this playlist.
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String statusText, int requestCode)
	{
		// Used for download-and-play; the cache service fires it after the download so playback
		// starts at trackIndex. Callers pass RequestCodes.next() because pending intents that
		// differ only in extras would otherwise be treated as the same one.
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, statusText), 0);
	}
	
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String statusText)
	{
		// Addresses AudioService with the PLAY action; the service receives the playlist id rather
		// than the playlist, and the same player type 2 used elsewhere.
		Intent intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1580493829_92059439d0_PlaylistManager.getActionPrefix());
		// A null or empty title is left out instead of being sent as an extra.
		if (statusText != null && !statusText.isEmpty())
			intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TITLE", statusText);
    	// Attaches a PendingIntent to the playlist manager's load action for the default playlist
    	// file, with its own request code so it is not merged with other pending intents.
    	Intent loadIntent = Podcast_1580493829_92059439d0_PlaylistManager.createLoadIntent(context, "Podcast_1580493829_92059439d0_playlist.json"); // default filename
    	PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    	intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent; 
	}

	/**
	 * Builds the share text: the title, then in parentheses whichever of subtitle, author and
	 * formatted publication date exist, separated by commas, then a space and the URL. For title
	 * "Ep 1", subtitle "Show" and author "Ann" with no date the text is "Ep 1 (Show, Ann)" plus
	 * the URL; with no title only the URL is used, and with neither the empty text is still
	 * wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.subtitle;
				String artist = item.author;
				String pubDate = item.pubDate;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
				if (hasAlbum || hasArtist || hasPubDate)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						// Dates go through DateParser and are shown as a date with abbreviated
						// month.
						if (hasPubDate)
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasPubDate)
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					else if (hasPubDate)
						title += DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					title += ")";
				}
				
				// The title is non-empty here, so the URL is always separated by a space.
				if (title.length() > 0)
					title += " ";
				title += item.url;

				text = title;
			}
			else // There is no title
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					text = item.url;
			}
		}
		
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the pending type and track first, because the rationale dialog listener and
	 * onRequestPermissionsResult read them later. If storage access is already granted the
	 * ringtone is set at once and the pending values cleared; otherwise the system request or the
	 * rationale dialog follows.
	 */
	private void requestRingtonePermission(int requestType, int trackIndex)
	{
		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the system request is made only after OK in the dialog;
			// Cancel, any other button or dismissing the dialog drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int id)
						{
	                        switch (id)
	                        {
	                            case DialogInterface.BUTTON_POSITIVE:
	                                // The pending type doubles as the request code so
	                                // onRequestPermissionsResult knows which ringtone type to
	                                // apply.
	                                ActivityCompat.requestPermissions(Podcast_1580493829_92059439d0.this,
	                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                    pendingPermissionType);
	                                return;

	                            case DialogInterface.BUTTON_NEGATIVE:
	                                pendingPermissionType = -1;
	                                pendingPermissionTrack = -1;
	                                return;

	                            default:
	                                pendingPermissionType = -1;
	                                pendingPermissionTrack = -1;
	                                return;
	                        }
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
						}
					}
				);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
		}
		else
		{
	        // Maps the request constant to the RingtoneManager type; an unknown requestType sets
	        // nothing but still clears the pending values.
	        switch (requestType)
	    	{
		    	case PERMISSION_REQUEST_WRITE_RINGTONE:
		    		setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
		        	break;
		        	
		    	case PERMISSION_REQUEST_WRITE_NOTIFICATION:
		    		setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        	break;
		        	
		    	case PERMISSION_REQUEST_WRITE_ALARM:
		    		setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
		        	break;
	    	}
	        pendingPermissionType = -1;
	        pendingPermissionTrack = -1;
		}
	}
	
	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager service to load the saved playlist file, passing the maximum
		// age in milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.action.LOAD", null, this, Podcast_1580493829_92059439d0_PlaylistManager.class);
		loadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.FILENAME", "Podcast_1580493829_92059439d0_playlist.json");
		loadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	private void showTrackInfo(final AudioItem item, final StreamTrackInfo trackInfo)
	{
		// Clears the fetch bookkeeping first, so a cancel arriving after the result finds no task
		// to cancel.
		currentTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			// The work is posted to the UI-thread handler so the dialogs and fields are changed on
			// the main thread even if the listener runs elsewhere.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Removes the progress dialog before the info dialog (id 2) is shown;
					// onPrepareDialog then fills that dialog from the fields set below.
					removeDialog(3);
					
					String title;
					String shoutcast;
					
					// The empty info is recognised by identity with StreamTrackInfo.empty(), so
					// only real stream data adds the stream section.
					if (trackInfo != null && trackInfo != StreamTrackInfo.empty())
					{
						// We have track/listener information from Icecast or Shoutcast.
						final String newline = System.getProperty("line.separator");
						final String streamTitle = trackInfo.getStreamTitle();
						// With a stream title the dialog title becomes the item title, a blank
						// line, then the stream title; an empty stream title leaves the item title
						// alone.
						title = streamTitle.length() > 0 ? item.title + newline + newline + streamTitle : item.title;
						
						// Builds the trackInfoShoutcast text: online or offline status (non-zero
						// status means online), then current and unique listeners, peak, maximum
						// and bitrate, one per line.
						shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, trackInfo.listeners, trackInfo.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}
					
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;			
			    	showDialog(2);
			    	
					isNewUrl(item.url);
				}
			});
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel and tells them apart by the button id it
		// receives; the cancel listener covers back and outside taps.
		final Dialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}
	
	/**
	 * True when url is non-null and differs from lastBadUrl. A null lastBadUrl therefore lets
	 * any non-null URL through.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null && !url.equals(lastBadUrl));
	}
	
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName)
	{
		// False for a null service or a null or empty file name; otherwise checks the file at the
		// path the cache service builds for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		// Stores the pending request so onActivityResult can retry it after the user returns from
		// the system settings screen.
		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;

		showPermissionDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int id)
				{
                    switch (id)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
        					// Opens the system page where the user allows this package to change
        					// system settings, using request code 50.
        					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        					intent.setData(Uri.parse("package:com.belbedex.AbdulrahmanAlmasoudi"));
        					startActivityForResult(intent, PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS);
        					// onActivityResult retries the pending request.
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            return;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            return;
                    }
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
				}
			}
		);
	}

	private void syncService(Playlist newPlaylist)
	{
		// Hands a freshly loaded playlist to the audio service while keeping the current track. If
		// the service's playlist has the same content as this one, only state is copied; otherwise
		// the track index is carried over only when the service's playlist is the same playlist as
		// newPlaylist, and a different playlist makes the method return without touching the
		// service.
		final AudioService service = audioService;
		if (service != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.equalsPlaylist(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service is
					// playing; otherwise that item is searched in the new list by item, then by
					// URL. For example an index of -1 while playing an item at position 5 of the
					// new list sets index 5.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), service.getCurrentItem()))
					{
						// The track index is not set or points to the wrong track,
						// so we use the current item as a search pattern.
						AudioItem currentItem = service.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(currentItem.url);
						}
						else
							trackIndex = -1;
					}
					// An index that cannot be found stays -1 and is not applied.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist takes over the service's playback state so row and menu state
				// match the player.
				newPlaylist.state = service.getState();
			}
			// Reached also when the service has no playlist, in which case the new playlist is
			// simply handed over.
			service.setPlaylist(newPlaylist);
			service.playerType = 2;
		}
	}

	private void setTrackTitle(String text)
	{
		// The text is stored even when the view is missing, so it can be saved and reapplied after
		// recreation.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void playTrackAt(int trackIndex)
	{
		// The playlist index is moved even when no service is bound yet, so the list still
		// highlights the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		final PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter; without an adapter, item or service nothing is
		// started.
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TRACK_INDEX", trackIndex);
			
			// Resumes from the position the cache service remembers for this URL; a negative value
			// means none, and playback then starts from the beginning.
			if (audioCacheService != null)
			{
				int position = audioCacheService.getProgress(item.url);
				if (position >= 0)
				{
					intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			
			// The title view is looked up again on the next setTrackTitle.
			trackTitleView = null; // look the title view up again next time
			
			// After an interruption, we may need to restart the binding to the service.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				// Binds with the same play intent when the binding has been lost, so
				// onServiceConnected runs again and refreshes the service reference.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Refuses live streams, and refuses the RINGTONE type when hasTelephony() returns false.
	 * Every failure shows a long toast. Success hands the work to SetRingtoneService, which
	 * reports back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, then telephony for the RINGTONE type.
		if (isExternalStorageMounted())
		{
        	if (playlist != null)
        	{
        		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
           		if (item != null)
        		{
        			if (item.trackType.isLiveStream())
        			{
        				String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
        				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        			}
        			else
        			{
        				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        				{
        					// A device without telephony cannot use a ringtone.
        					String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
            				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        				}
        				else
        				{
        					Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        					intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        					startService(intent);
        				}
        			}
        		}
        		else
        		{
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	}
        	else
        	{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
		}
		else
		{
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Every shown caller passes one of the three RingtoneManager types, so the exception
		// branch is reached only by a new caller with another value.
		String ringtoneTypeStr = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeStr = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeStr = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeStr = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
		}
		
		return ringtoneTypeStr;
	}
	
    // Returns the event name for analytics.
	private static String getEventName()
	{
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private void loadExpandedPlaylist()
	{
        // Asks the playlist manager service to rebuild the playlist from the resource arrays and
        // save it. An empty playlist with the usual id, sort order, current play order and detail
        // class is published first as the manager's current playlist; the spinner shown here is
        // hidden when PLAYLIST_EXPANDED or an expand error arrives.
        Intent expandIntent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1580493829_92059439d0_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1580493829_92059439d0/podcast_playlist_1"; // playlist id
        builder.sortOrder = Playlist.SortOrder.MANUAL;
        // Keeps the current shuffle setting through getPlaybackOrder.
        builder.playOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailClassName = "com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0_Episode";
        Playlist playlist = builder.build();
        Podcast_1580493829_92059439d0_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1580493829_92059439d0_track_files);
        expandIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1580493829_92059439d0_track_titles);
        expandIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1580493829_92059439d0_track_descriptions);
        expandIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1580493829_92059439d0_track_types);
        expandIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.FILENAME", "Podcast_1580493829_92059439d0_playlist.json");
        expandIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
	}

	private void refreshList()
	{
		// Creates the adapter on first use and afterwards only swaps its playlist, so scroll state
		// and view holders are kept; then restores the saved scroll position and runs any pending
		// auto-play.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed in three roles, alongside the playlist and whatever cache
			// service is bound at this moment, which may be null.
			recyclerView.setAdapter(new PodcastAdapter(
				this,
				this,
				this,
				playlist,
				audioCacheService));
		}
		else
		{
			final PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				// A null cache service is not pushed into an existing adapter here; the disconnect
				// handlers and onStop clear it explicitly.
				if (audioCacheService != null)
					adapter.setCacheController(audioCacheService);
			}
		}
		
    	restoreScrollPosition();
    	
    	// Handle tasks that must wait until we know what's in the playlist.
		if (playlist == null || audioService == null)
			return;
    	
		if (pendingAutoPlayTrack >= 0)
		{
			final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			// Starts the requested track only if the service is stopped, or paused on another
			// playlist, so ongoing playback is not interrupted; the request is dropped either way.
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				playTrackAt(pendingAutoPlayTrack);
			pendingAutoPlayTrack = -1;
			autoPlayFirst = false;
			return;
		}
		
		// Auto-play of the first track follows the same rule and is also used at most once.
		if (!autoPlayFirst)
			return;
		
		final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
		if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
			playTrackAt(0);
		
		autoPlayFirst = false;
	}

	private Playlist.PlayOrder getPlaybackOrder()
	{
		// Picks the order from the playlist, else from the service, else SEQUENTIAL.
		Playlist.PlayOrder playOrder = null;
		if (playOrder == null)
		{
			if (playlist != null)
				playOrder = playlist.playOrder;
			else if (audioService != null)
				playOrder = audioService.getPlayOrder();
			else
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
		}
		return playOrder;
	}

	private void restoreScrollPosition()
	{
		// Reads the index saved under "listIndex" in this activity's own preferences, defaulting
		// to 0.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			final int scrollPos = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollPos);
		}
	}

	// Saves the current scroll position and other state data
	// that we store for this activity.
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is fully visible; the playlist's
			// state name and current index are added when a playlist exists. commit writes
			// synchronously, so the values are on disk before onPause returns.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
				firstVisibleIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleIndex);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is known and holds the same playlist as this screen.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 (M) writing system settings needs no runtime grant, so it is treated as
		// allowed.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
				canWrite = false;
		}
		
		return canWrite;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
		// blocks ringtones.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted()
  	{
  	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  	}

	@Override
    public final void openEpisode(int position)
    {
    	// Negative positions, such as a row without an adapter position, are ignored.
    	if (position < 0)
    		return;
    	
        Intent intent = new Intent(this, Podcast_1580493829_92059439d0_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        
        // The episode screen reads the playlist from the manager's shared current playlist rather
        // than from the intent.
        Podcast_1580493829_92059439d0_PlaylistManager.setCurrentPlaylist(playlist);
        
        final AndromoIntent andromoIntent = new AndromoIntent(this, intent);
    	// The launch goes through AdHelper with the wrapped intent instead of startActivity
    	// directly.
    	AdHelper.startActivity(this, andromoIntent);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
    	Playlist playlist = this.playlist;
    	// An invalid position leaves the menu empty.
    	if (playlist != null && playlist.isValidIndex(position))
        {
    		AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			AudioCacheService audioCacheService = this.audioCacheService;
			if (audioCacheService != null)
			{
				CacheItem.State state;
				if (item != null && item.isRemote() && !item.isLocalFile() &&
					!audioCacheService.isCached(item.url))
				{
					// Download entries appear only when downloading is enabled and the item is not
					// queued, downloading, downloaded or playing; "download and play" is also left
					// out while streaming.
					if (downloadEnabled)
    				{
	                	if (audioCacheService != null &&
		           			(state = audioCacheService.getState(item.url)) != CacheItem.State.QUEUED &&
		           			state != CacheItem.State.DOWNLOADING &&
		           			state != CacheItem.State.DOWNLOADED &&
		           			state != CacheItem.State.PLAYING)
		           		{
	               			if (audioCacheService.getState(item.url) != CacheItem.State.STREAMING)
    	                		menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
	                		menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download); // Download Only
	                	}
    				}
	                
        		   	// Cancel is offered only while the item is downloading.
        		   	if (audioCacheService != null &&
           				audioCacheService.getState(item.url) == CacheItem.State.DOWNLOADING)
		           	{
                		menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
		           	}

		           	// Stream is offered unless the item is already streaming, downloading,
		           	// downloaded or playing.
		           	if (audioCacheService != null &&
           				(state = audioCacheService.getState(item.url)) != CacheItem.State.STREAMING &&
           				state != CacheItem.State.DOWNLOADING &&
           				state != CacheItem.State.DOWNLOADED &&
           				state != CacheItem.State.PLAYING)
		           	{
            			menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
		           	}
		           	
					final AudioService audioService = this.audioService;
					// A row is the current track only if the service holds this same playlist and
					// the row is its current index.
					final boolean isCurrentTrack = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					// Stop appears while the current track plays or is paused, rewind when its
					// position is above 0; for another row rewind appears when the cache remembers
					// progress above 0.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.url) > 0)
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
				else
				{
					final AudioService audioService = this.audioService;
					final boolean isCurrentTrack = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
					// Uses the state stored on the playlist, which syncService copies from the
					// service, instead of asking the service.
					AudioService.PlaybackState playerState = playlist.state; 
					// Play is offered for every row except the current track while it is playing.
					if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing)
        	    		menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);

					if (isCurrentTrack)
					{
						// Preparing counts as playing for pause; stop appears in every state but
						// Stopped.
						if (playerState == AudioService.PlaybackState.Playing ||
							playerState == AudioService.PlaybackState.Preparing)
        	    	    {
            				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        	    	    }
						if (playerState != AudioService.PlaybackState.Stopped)
							menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.url) > 0)
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);

					// Delete is offered only for items the cache holds.
					if (item != null && audioCacheService.isCached(item.url))
	               		menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
			// Share is added in either branch, including when no cache service is bound.
			if (sharingEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1580493829_92059439d0_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

    @Override
	protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }

    @Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
    @Override
	protected boolean isDetailActivity()
    {
    	return false;
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
	protected boolean isParentReachable()
    {
    	return parentChecker.isReachable(this, "material");
    }

    @Override
	protected boolean isToolbarEnabled()
    {
    	return true;
    }

    @Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
    	// Only the write-settings request code is handled here; every result still reaches the
    	// superclass.
    	switch (requestCode)
    	{
    		case PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS:
    			// After the user returns from the system screen, a granted permission retries the
    			// stored request, which may next ask for storage access; a refusal drops it.
    			if (canWriteSettings())
    			{
    				// Permission was granted. Retry the operation that failed before.
    				if (pendingPermissionType != -1 &&
        				pendingPermissionTrack != -1)
    					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
    			}
    			else
    			{
    				// Permission was denied. Do not retry.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
    			}
    	}
    	
    	super.onActivityResult(requestCode, responseCode, intent);
    }
    
    @Override 
	public void onBackPressed()
    {        
        super.onBackPressed();
    }

	@Override
	public void onClick(View view)
	{
		// Transport buttons act through the audio service; prev and next fall back to moving the
		// list's own index when the service is not playing this playlist.
		if (view == null)
			return;

		final int id = view.getId();
       	// Sends the playlist's current index, or 0 without a playlist, after handing this playlist
       	// to the service.
       	if (id == R.id.play)
        {
            if (audioService != null)
            {
	   	       	audioService.setPlaylist(playlist);
	           	audioService.playerType = 2;
       	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
       	    	intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    	        intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYER_TYPE", 2);
       	    	startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
            }
       	}
       	else if (id == R.id.pause)
       	{
            if (audioService != null)
       		{
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
       		}
       	}
       	else if (id == R.id.stop)
       	{
            if (audioService != null)
       		{
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
       		}
       	}
       	else if (id == R.id.prev)
        {
        	// When the service plays this playlist it handles previous itself; otherwise only the
        	// highlighted row moves.
        	if (isPlayingThisPlaylist())
       		{
       			Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
       		}
            else
            {
                if (playlist != null)
                {
        			playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null)
    					adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Podcast_1580493829_92059439d0.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
        	if (isPlayingThisPlaylist())
       		{
        		Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
       		}
            else
            {
                if (playlist != null)
                {
        			// A manual advance, passed as AdvanceMode.MANUAL.
        			playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null)
    					adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Podcast_1580493829_92059439d0.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
        	// Toggles between SHUFFLE and SEQUENTIAL; any order other than SEQUENTIAL switches to
        	// SEQUENTIAL.
        	if (getPlaybackOrder() == Playlist.PlayOrder.SEQUENTIAL)
    		{
        		applyPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		}
        	else
        	{
        		applyPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
        }
        else if (id == R.id.indicator_repeat)
        {
        	// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the mode
        	// counts as OFF, so the first press selects ONE_TRACK.
        	Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        	switch (repeatMode)
        	{
        		case OFF:
            		repeatMode = Playlist.RepeatMode.ONE_TRACK;
    				applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
        			break;

        		case ONE_TRACK:
            		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    				applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            		return;

        		case ALL_TRACKS:
            		repeatMode = Playlist.RepeatMode.OFF;
    				applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
        			break;

        		default:
        			break;
        	}
        }
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
	    // The item id is the track index put there by populateContextMenu; -1 goes to the
	    // superclass.
	    final int id = item.getItemId();
        if (id != -1)
        {
		    final int group = item.getGroupId();
		    boolean logEvent = false;
		    switch (group)
		    {
	    	    // Ringtone, notification and alarm first need the system write-settings grant and
	    	    // then storage access; each path stores the pending request so the later callbacks
	    	    // can finish it.
	    	    case 1: // ringtone
	    	    	if (ringtoneEnabled)
		    	    {
		    	    	if (canWriteSettings())
			    		    requestRingtonePermission(PERMISSION_REQUEST_WRITE_RINGTONE, id);
		    	    	else
		    	    		requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, id);
		    	    }
		        	break;

	    	    case 2: // notification
		    	    if (notificationEnabled)
		    	    {
		    	    	if (canWriteSettings())
			    		    requestRingtonePermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, id);
		    	    	else
		    	    		requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, id);
		    	    }
		       	    break;

	    	    case 3: // alarm
	    		    if (alarmEnabled)
	    		    {
		    	    	if (canWriteSettings())
		    		    	requestRingtonePermission(PERMISSION_REQUEST_WRITE_ALARM, id);
			    		else
			    			requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM, id);
	    		    }
		        	break;
		        	
				case 4: // share
	    	    	if (sharingEnabled)
	    	    	{
	    	    		// Shares the item's now-playing text through ACTION_SEND, falling back to
	    	    		// the app label when the text is empty; errors show a toast instead.
	    	    		Intent intent = null;
    			    	final Playlist playlist = this.playlist;
    			    	if (playlist != null)
    			    	{
    			    		final AudioItem audioItem = playlist.getItem(id);
    			    		if (audioItem != null)
    			    		{
    	                		String nowPlayingText = buildNowPlayingText(audioItem);
	    						if (nowPlayingText.length() == 0)
	    							nowPlayingText = getString(R.string.listening_to,
	    								AppLabel.getText(this, appLabelResId));
	    					    intent = new Intent(Intent.ACTION_SEND);
	    				        intent.setType("text/plain");
	    				        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
    			    		}
    			    		else
    			    		{
    			                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			    		}
    			    	}
				    	else
				    	{
    			            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    	}
    					
    					if (intent != null)
    						startActivity(intent);
   				}
		        break;

	   			case 6: // track info
	   				if (playlist != null)
	   				{
		   				AudioItem audioItem = playlist.getItem(id);
		   				if (audioItem != null)
		   				{
	    					// Stores the item, then shows the progress dialog (id 3) whose
	    					// onPrepareDialog starts the fetch for it.
	    					pendingItem = audioItem;
							showDialog(3);
		   				}
	   				}
	   				break;

	           case 11: // download and play
	   				{
	   				 	// Only remote, non-live items can be downloaded. The play pending intent
	   				 	// is handed to the cache service, directly when bound or through a
	   				 	// DOWNLOAD intent with AUTOPLAY set when not, so playback starts after the
	   				 	// file arrives.
	   				 	Playlist playlist = this.playlist;
			           	if (playlist != null)
			            {
	           				AudioItem audioItem = playlist.getItem(id);
				           	if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
				           	{
			    		    	final int requestCode = RequestCodes.next();
	             				final PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
	             				if (pendingIntent != null)
	             				{
	        						if (audioCacheService != null)
	        						{
	        							audioCacheService.downloadFile(audioItem.url, false, true, pendingIntent);
	        						}
	        						else
	        						{
	           			    			Intent intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	           			    			intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", audioItem.url);
	           			    			intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY", true);
	           			    			intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY_INTENT", pendingIntent);
			             				startService(intent);
	        						}
	        						logEvent = true;
	             				}
	             				else
	             				{
	    			                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	             				}
				           	}
			           	}
	   				}
	   				break;
   
		       case 12:  // download only
		       		{
			    		// Same checks as download-and-play but without a play intent; AUTOPLAY is
			    		// false on the fallback intent.
			    		Playlist playlist = this.playlist;
			   	    	if (playlist != null)
			            {
			    			AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
							{
								if (audioCacheService != null)
								{
					    			audioCacheService.download(audioItem.url, false);
								}
								else
								{
			    			    	Intent intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    			    		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", audioItem.url);
		    			    		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY", false);
		    			    		startService(intent);
								}
							}
			            }
		       		}
		       		break;
				
            	case 13: // cancel download
             		{
            			Playlist playlist = this.playlist;
             			// Cancelling needs a bound cache service; without one the action is
             			// ignored.
             			if (playlist != null && audioCacheService != null)
             			{
        					AudioItem audioItem = playlist.getItem(id);
        	           		if (audioItem != null)
        					{
			        	    	audioCacheService.cancelDownload(audioItem.url);
							}
             			}
             		}
            		break;

	           // Stream and play share the same path; playTrackAt lets the service decide how to
	           // play the URL.
	           case 14: // stream
	           case 15: // play
	               playTrackAt(id);
	               logEvent = true;
	               break;
	
		       case 16: // pause
		           {
			           AudioService audioService = this.audioService;
			           Playlist playlist = this.playlist;
			           // Pause and stop act only when the row is the service's current track in
			           // this same playlist.
			           if (audioService != null && playlist != null
			           	&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
			           {
			               audioService.playerType = 2;
			               audioService.setActive(true);
			               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			               startService(intent);
			           }
		           }
		           break;
		
		       case 17: // stop
		           {		
			           AudioService audioService = this.audioService;
			           Playlist playlist = this.playlist;
			           if (audioService != null && playlist != null
			           	&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
			           {
			               audioService.playerType = 2;
			               audioService.setActive(true);
					       Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			               startService(intent);
			           }
		           }
		           break;
		       
		       case 18:  // rewind to beginning
				   {
					   AudioService audioService = this.audioService;
					   Playlist playlist = this.playlist;
					   // For the current track the player seeks to 0 and the stored progress is
					   // reset; for any other row only the stored progress is reset. The list is
					   // redrawn so the row drops its progress.
					   if (audioService != null && playlist != null)
					   {
						   boolean listChanged = false;
						   if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						   {
							   audioService.playerType = 2;
							   audioService.setActive(true);
							   audioService.seekTo(0);
							   if (audioCacheService != null)
								   audioCacheService.setProgress(playlist.getUrl(id), 0);
							   listChanged = true;
						   }
						   else if (audioCacheService != null)
						   {
							   audioCacheService.setProgress(playlist.getUrl(id), 0);
							   listChanged = true;
						   }
					
						   if (listChanged)
						   {
			                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
			                   if (adapter != null)
			                   	adapter.notifyDataSetChanged();
						   }
					   }
				   }
				   break;
					
	   			case 19: // delete
					{
	           			Playlist playlist = this.playlist;
		   	    	    if (playlist != null)
	           			{
		   	    	    	AudioItem audioItem = playlist.getItem(id);
		   	    	    	if (audioItem != null)
			    			{
								// Deletes through the bound cache service, or starts it with a
								// DELETE intent when not bound.
								if (audioCacheService != null)
								{
				    				// The activity has bound to the service.
       	    		                audioCacheService.deleteFile(audioItem.url);
					    		}
					    		else
					    		{
					       		    // The service is not yet running; we must start it first.
	       		    				Intent intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	       		    				intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", audioItem.url);
	       		    				startService(intent);
					    		}
		   	    	    	}
	           			}
	   	    		}
					break;

	   			default:
	   				return super.onContextItemSelected(item);
		    }

		    // Only download-and-play, stream and play mark an analytics event.
		    if (logEvent)
		    {
	            getEventName();
	            getActivityTitleForAnalytics();
		    }
			return true;
        }
	    
		return super.onContextItemSelected(item);
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	setToolbarTitle(R.string.Podcast_1580493829_92059439d0_activity_title);

        // The list and its layout manager are created before anything else because refreshList and
        // restoreScrollPosition depend on them.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
       	
    	// -1 means the label has not been resolved yet.
    	if (appLabelResId == -1)
    		appLabelResId = AppLabel.getResId(this);

		boolean trackInfoChanged = false;
		// Restores the dialog, title and refresh state written by onSaveInstanceState, using the
		// same keys.
		if (savedInstanceState != null)
		{
   	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
   	    	lastBadUrl = savedInstanceState.getString("LastBad7Html");
   	    	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
       	   	
       	   	// A fetch in progress when the activity was destroyed counts as changed track info and
       	   	// forces a fresh playlist load below.
       	   	trackInfoChanged = pendingItem != null;
       	   	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
       	   	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
       	   	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
       	   	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
       	   	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
       	   	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
				setTrackTitle(statusText);
       	   	
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null)
		{
			// A track requested by the launcher is kept until the playlist and service are both
			// ready.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the playlist manager is idle, an expandable playlist is loaded through it and
		// arrives later via PlaylistManagerReceiver; otherwise the playlist is built straight from
		// the resource arrays and shown at once.
		if (!Podcast_1580493829_92059439d0_PlaylistManager.isLoading(this))
		{
			// The playlist manager is not currently loading the playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1580493829_92059439d0_track_types, R.array.Podcast_1580493829_92059439d0_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true; // ensure onCreateOptionsMenu saves reference
   		    	// The maximum age is 0 ms when track info was showing or being fetched, otherwise
   		    	// 60*60*1000*24 = 86,400,000 ms, which still fits in an int.
   		    	loadPlaylist(showingTrackInfo || trackInfoChanged ? 0 : (60 * 60 * 1000 * 24)); // 24 hours in milliseconds
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
   		    	builder.id = "Podcast_1580493829_92059439d0/podcast_playlist_1"; // playlist id
				builder = builder.fromResources(this, R.array.Podcast_1580493829_92059439d0_track_files,
					R.array.Podcast_1580493829_92059439d0_track_titles,
					R.array.Podcast_1580493829_92059439d0_track_descriptions,
					R.array.Podcast_1580493829_92059439d0_track_types);
				builder.sortOrder = Playlist.SortOrder.MANUAL;
				builder.playOrder = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailClassName = "com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0_Episode";
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is already busy, the expandable flag is recomputed only on a fresh
			// start, since a restored state carries it.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1580493829_92059439d0_track_types, R.array.Podcast_1580493829_92059439d0_track_files);
			}
			
			// While the playlist manager is expanding the playlist, show the spinner.
			if (Podcast_1580493829_92059439d0_PlaylistManager.isExpanding(this))
           		showRefreshProgress();
		}
		
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads in the main content area.
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
	    final Dialog dialog;
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
        // fetched; both are filled or started in onPrepareDialog.
        switch (id)
        {
        	case 2:
        	{
        		LayoutInflater inflater = LayoutInflater.from(this);
        		// The inflated view is kept in trackInfoView so onPrepareDialog and
        		// onSaveInstanceState can reach its fields and scroll view.
        		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        		
        		dialog = new AlertDialog.Builder(this)
        			.setTitle(R.string.track_info_dialog_title)
        			.setView(trackInfoView) // custom view
        			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        			{
        				@Override
        	            public final void onClick(DialogInterface dialog, int id)
        	            {
        	            	showingTrackInfo = false;
        	            }
        			})
	                .setOnCancelListener(new DialogInterface.OnCancelListener()
	                {
	                	@Override
	                	public final void onCancel(DialogInterface dialog)
	                	{
	                		showingTrackInfo = false;
	                	}
	                })
        			.create();
        		break;
        	}
        	case 3:
        	{
        		final ProgressDialog progressDialog = new ProgressDialog(this);
        		progressDialog.setMessage(getString(R.string.getting_track_info));
        		progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
	            	@Override
	            	public final void onCancel(DialogInterface dialog)
	            	{
	            		// Cancelling the progress dialog stops the running fetch and removes the
	            		// dialog; with no task running, the dialog is left to close by itself.
	            		if (currentTask != null)
	            		{
	            			currentTask.cancel(true);
	            			currentTask = null;
	            			pendingItem = null;
	            			removeDialog(3);
	            		}
	            	}
	            });
	            dialog = progressDialog;
        		break;
        	}
        	default:
        		dialog = super.onCreateDialog(id);
        }
        return dialog;
	}	 

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
 
		// The share item is pinned as an action with its icon when shareMenuVisible, and removed
		// otherwise.
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// item existed is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
 
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
		
	@Override
	public void onDelayedAdLoad()
	{	
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy()
	{
        // Cancelling with true may interrupt the fetch thread; the service reference is dropped
        // here.
        if (currentTask != null)
        {
        	currentTask.cancel(true);
        	currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
	}
	
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
    	boolean result = false;
        Intent intent;
        switch (item.getItemId ())
        {
            case R.id.stop:
                if (audioService != null)
           		{
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
           		}
            	result = true;
                break;

            case R.id.goto_current_track:
            	// Opens the episode screen for the current track only if the service holds this
            	// same playlist with a valid index; otherwise a toast says there is no current
            	// track.
            	if (playlist != null && audioService != null)
        		{
        			boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        			int trackIndex = playlist.getCurrentIndex();
        			if (isPlayingThisPlaylist &&
        				trackIndex != -1)
        			{
        		        intent = new Intent(this, Podcast_1580493829_92059439d0_Episode.class);
        		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		        intent.putExtra("TRACK_INDEX", trackIndex);
        		        
        		        Podcast_1580493829_92059439d0_PlaylistManager.setCurrentPlaylist(playlist);
        		        startActivity(intent);
        		        
        				result = true;
        		        // This break skips the toast that follows.
        		        break;
        			}
        		}
            	
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	result = true;
            	break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;

            case R.id.refresh:
            	// The scroll position is saved first because the expanded playlist calls
            	// refreshList, which restores it.
            	savePlaybackState();
            	loadExpandedPlaylist();
            	
            	getEventName();
            	getActivityTitleForAnalytics();

            	result = true;
            	break;

            case R.id.shuffle_mode_on:
            	{
            		// Menu items pass null info, so no toast is shown, unlike the toolbar buttons.
            		applyPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
            		result = true;
            	}
            	break;

            case R.id.shuffle_mode_off:
            	{
            		applyPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
            		result = true;
            	}
            	break;
            	
            case R.id.repeat_mode_single:
            	if (playlist != null)
            	{
             		applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            		result = true;
            	}
            	break;

            case R.id.repeat_mode_all:
            	if (playlist != null)
            	{
            		applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            		result = true;
            	}
            	break;

            case R.id.repeat_mode_off:
            	if (playlist != null)
            	{
            		applyRepeatMode(Playlist.RepeatMode.OFF, null);
            		result = true;
            	}
            	break;
            	
            case R.id.share:
            {
                String nowPlayingText = "";
                
            	AudioService audioService = this.audioService;
                // Prefers the service's now-playing text, unless it equals the no_track string,
                // followed by the item URL; otherwise the playlist's current item is used, and
                // finally the app label.
                if (audioService != null &&
                	audioService.hasCurrentTrack())
                {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                    	!title.equals(getString(R.string.no_track)))
                    {
						nowPlayingText = getString(R.string.listening_to, title);
                    }

					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += audioItem.url;
					}
               	}
               	else if (playlist != null && playlist.getCurrentIndex() != -1)
               	{
               		nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
               	}
            	
				nowPlayingText = nowPlayingText.length() == 0
					? getString(R.string.listening_to, AppLabel.getText(this, appLabelResId))
					: nowPlayingText;
		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
		        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		        startActivity(shareIntent);
                
            	result = true;
            	break;
            }
        }

    	// Items not handled here fall through to the superclass.
    	return result || super.onOptionsItemSelected (item);
    }
    
	@Override
	public void onPause()
	{
	    super.onPause();
	    
	    // Save our last-saved scroll position.
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	    // For dialog 2 each section is filled from the trackInfo fields, and its heading, divider
	    // and text are hidden when the value is empty. For dialog 3 the fetch for pendingItem
	    // starts: StreamInfoTask for live streams, AssetInfoTask for bundled assets,
	    // RemoteInfoTask otherwise.
	    super.onPrepareDialog(id, dialog);

	    switch (id)
	    {
	    	case 2:
	    		if (showingTrackInfo && trackInfoView != null)
	    		{
			    	String title = null;
			    	TextView titleView = trackInfoView.findViewById(R.id.title_text);
			    	if (titleView != null)
			    	{
			    		// An empty or missing title shows the track_has_no_title text.
			    		title = "";
			    		if (trackInfoTitle != null && trackInfoTitle.length() > 0)
			    			title = trackInfoTitle;
			    		else
			    			title = getString(R.string.track_has_no_title);
			    		titleView.setText(title);
			    	}
			    	
			    	View headingView;
			    	View lineView;
	    			TextView textView;
	    			
	    			headingView = trackInfoView.findViewById(R.id.artist_heading);
	    			lineView = trackInfoView.findViewById(R.id.artist_line);
			    	textView = trackInfoView.findViewById(R.id.artist_text);
	    			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	    			{
		    			if (headingView != null)
		    				headingView.setVisibility(View.VISIBLE);
		    			if (lineView != null)
		    				lineView.setVisibility(View.VISIBLE);
		    			if (textView != null)
		    			{
		    				textView.setText(trackInfoArtist);
			    			textView.setVisibility(View.VISIBLE);
		    			}
	    			}
	    			else
	    			{
		    			if (headingView != null)
		    				headingView.setVisibility(View.GONE);
		    			if (lineView != null)
		    				lineView.setVisibility(View.GONE);
		    			if (textView != null)
		    			{
			    			textView.setVisibility(View.GONE);
		    			}
	    			}

	    			headingView = trackInfoView.findViewById(R.id.album_heading);
	    			lineView = trackInfoView.findViewById(R.id.album_line);
			    	textView = trackInfoView.findViewById(R.id.album_text);
	    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	    			{
		    			if (headingView != null)
		    				headingView.setVisibility(View.VISIBLE);
		    			if (lineView != null)
		    				lineView.setVisibility(View.VISIBLE);
		    			if (textView != null)
		    			{
		    				textView.setText(trackInfoAlbum);
			    			textView.setVisibility(View.VISIBLE);
		    			}
	    			}
	    			else
	    			{
		    			if (headingView != null)
		    				headingView.setVisibility(View.GONE);
		    			if (lineView != null)
		    				lineView.setVisibility(View.GONE);
		    			if (textView != null)
		    			{
			    			textView.setVisibility(View.GONE);
		    			}
	    			}

	    			headingView = trackInfoView.findViewById(R.id.year_heading);
	    			lineView = trackInfoView.findViewById(R.id.year_line);
			    	textView = trackInfoView.findViewById(R.id.year_text);
	    			if (trackInfoYear != null && trackInfoYear.length() > 0)
	    			{
		    			if (headingView != null)
		    				headingView.setVisibility(View.VISIBLE);
		    			if (lineView != null)
		    				lineView.setVisibility(View.VISIBLE);
		    			if (textView != null)
		    			{
		    				textView.setText(trackInfoYear);
			    			textView.setVisibility(View.VISIBLE);
		    			}
	    			}
	    			else
	    			{
		    			if (headingView != null)
		    				headingView.setVisibility(View.GONE);
		    			if (lineView != null)
		    				lineView.setVisibility(View.GONE);
		    			if (textView != null)
		    			{
			    			textView.setVisibility(View.GONE);
		    			}
	    			}

	    			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	    			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			    	textView = trackInfoView.findViewById(R.id.shoutcast_text);
	    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	    			{
		    			if (headingView != null)
		    				headingView.setVisibility(View.VISIBLE);
		    			if (lineView != null)
		    				lineView.setVisibility(View.VISIBLE);
		    			if (textView != null)
		    			{
		    				textView.setText(trackInfoShoutcast);
			    			textView.setVisibility(View.VISIBLE);
		    			}
	    			}
	    			else
	    			{
		    			if (headingView != null)
		    				headingView.setVisibility(View.GONE);
		    			if (lineView != null)
		    				lineView.setVisibility(View.GONE);
		    			if (textView != null)
		    			{
			    			textView.setVisibility(View.GONE);
		    			}
	    			}

	    			headingView = trackInfoView.findViewById(R.id.description_heading);
	    			lineView = trackInfoView.findViewById(R.id.description_line);
			    	textView = trackInfoView.findViewById(R.id.description_text);
	    			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	    			{
		    			if (headingView != null)
		    				headingView.setVisibility(View.VISIBLE);
		    			if (lineView != null)
		    				lineView.setVisibility(View.VISIBLE);
		    			if (textView != null)
		    			{
		    				textView.setText(trackInfoDescription);
			    			textView.setVisibility(View.VISIBLE);
			    	    	final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
			    	    	if (scrollView != null)
			    	    	{
			    	    		// The scroll is posted so it happens after the text has been laid
			    	    		// out; trackInfoScrollY comes from saved state or 0.
			    	    		scrollView.post(new Runnable()
			    	    		{
			    	    			@Override
			    	    			public final void run()
			    	    			{
			    	                    scrollView.scrollTo(0, trackInfoScrollY);
			    	    			}
			    	    		});
			    	    	}
		    			}
	    			}
	    			else
	    			{
		    			if (headingView != null)
		    				headingView.setVisibility(View.GONE);
		    			if (lineView != null)
		    				lineView.setVisibility(View.GONE);
		    			if (textView != null)
		    			{
			    			textView.setVisibility(View.GONE);
		    			}
	    			}
	    		}
	    		break;
	    		
	    	case 3:
	        	final AudioItem pendingItem = this.pendingItem;
	        	if (pendingItem != null)
	        	{
            		if (pendingItem.trackType.isLiveStream())
            		{
            			// URLs equal to lastBadUrl skip the network fetch and show empty stream
            			// info.
            			if (isNewUrl(pendingItem.url))
            			{
    						// Remembered again so the fetch survives recreation through
    						// onSaveInstanceState.
    						this.pendingItem = pendingItem;
    						
        					final StreamInfoTask task = new StreamInfoTask(new InfoFetchTask.Listener()
        					{
        						@Override
        		            	public final void onResult(Object result)
        		            	{
        		            		// Any result that is not a StreamTrackInfo is shown as empty
        		            		// stream info.
        		            		showTrackInfo(pendingItem, result instanceof StreamTrackInfo
        		            			? (StreamTrackInfo)result : StreamTrackInfo.empty());
        		            	}
        					});
        					currentTask = task;
        					task.execute(new String[]{pendingItem.url});
            			}
            			else
            			{
            				showTrackInfo(pendingItem, StreamTrackInfo.empty());
            			}
            		}
            		else
            		{
						this.pendingItem = pendingItem;
						final InfoFetchTask.Listener listener = new InfoFetchTask.Listener()
						{
		            		@Override
							public final void onResult(Object result)
		            		{
		            			// Non-stream fetches ignore their result and show the dialog
		            			// without stream data.
		            			showTrackInfo(pendingItem, null);
		            		}
						};
					
						if (pendingItem.isAssetFile())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							currentTask = task;
			            	try
			            	{
			            		// The asset path is the playlist folder plus "/" plus the item
			            		// URL, or the URL alone when the folder is null or empty; for
			            		// example folder "audio" and URL "ep1.mp3" open "audio/ep1.mp3".
			            		final String assetPath = playlist.folder;
			            		final String filePath = (assetPath != null && !"".equals(assetPath))
			            			? (assetPath + "/" + pendingItem.url)
			            			: pendingItem.url;
			   	    			task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
			            	}
			            	catch (IOException ex)
			            	{
			            		ex.printStackTrace();
								
								// When the asset cannot be opened, the fetch state is cleared and
								// the progress dialog removed.
								currentTask = null;
								this.pendingItem = null;

								if (handler != null)
								{
									// The removal is posted so it runs after showDialog has
									// finished showing the dialog being prepared.
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
				 			    			removeDialog(3);
										}
				 		    		});
								}
			            	}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							currentTask = task;
							task.execute(new String[]{pendingItem.url});
						}
            		}
	        	}
	        	else
	        	{
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed in the same posted way.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
				    			removeDialog(3);
							}
				    	});
					}
	        	}
	    		break;
	    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
    	MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    	if (menuItem != null)
    	{
    		boolean visible = false;
    		// Same rule as the go-to-current-track handler: visible only when the service holds
    		// this same playlist with a valid current index.
    		if (playlist != null && audioService != null)
    		{
   	    		boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
   	    		int trackIndex = playlist.getCurrentIndex();
   	    		if (isPlayingThisPlaylist &&
   	    			trackIndex != -1)
   	    		{
   	    			visible = true;
   	    		}
    		}
    		menuItem.setVisible(visible);
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        // The request code picks the ringtone type and the track comes from
        // pendingPermissionTrack; an empty grantResults, such as an interrupted request, counts as
        // denied.
        switch (requestCode)
    	{
	    	case PERMISSION_REQUEST_WRITE_RINGTONE:
	    	{
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	        		setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
	            break;
	    	}
	
	    	case PERMISSION_REQUEST_WRITE_NOTIFICATION:
	    	{
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	        		setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
	            break;
	    	}
	
	    	case PERMISSION_REQUEST_WRITE_ALARM:
	    	{
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	        		setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
	            break;
	    	}
	
	    	default:
	    	{
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	}
    	}
    	
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On return to a stopped activity, an expandable playlist is checked: EXPANDED restarts
		// the expand path, SAVED reloads the file with a 24-hour maximum age, and other statuses
		// leave it alone.
		if (playlistExpandable)
		{
			AdHelper.reset();
			
			// Check if the playlist is ready. If it isn't, restart the
			// expanding/loading process.
            PlaylistStatus status = Podcast_1580493829_92059439d0_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
            	loadExpandedPlaylist();
            	return;
            }
            if (status == PlaylistStatus.SAVED)
            {
            	// PlaylistManagerReceiver calls refreshList when the load finishes.
            	loadPlaylist(60 * 60 * 1000 * 24); // 24 hours in milliseconds

            	// Don't call refreshList here. Wait for PlaylistManagerReceiver to call refreshList.
            }
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated with retained state; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved under the same keys onCreate reads back; the scroll offset is written only while
		// the dialog is showing and its scroll view exists, otherwise onCreate falls back to 0.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadUrl);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
	    		trackInfoScrollY = view.getScrollY();
	        	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
       	outState.putString("TrackInfoTitle", trackInfoTitle);
       	outState.putString("TrackInfoAlbum", trackInfoAlbum);
       	outState.putString("TrackInfoArtist", trackInfoArtist);
       	outState.putString("TrackInfoYear", trackInfoYear);
       	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
       	outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
    	// The play mode preference is reread on every start.
    	playerType = PodcastPreferences.getPlayMode(this);
		
		// BIND_AUTO_CREATE creates the audio service if needed; the START action and player type
		// travel in the bind intent.
		if (!serviceBound && !serviceBindRequested)
   		{
   			serviceBindRequested = true;
       		Intent intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.audio.action.START", null, this, AudioService.class);
       		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYER_TYPE", 2);
       		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
   		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheBound && audioCacheService != null)
		{
   			// When the binding survived, the cache file switch and merge are repeated, as
   			// onServiceConnected does on a fresh bind.
   			audioCacheService.switchToFile("audio_cache.dat");
   			audioCacheService.mergeAndDelete("Podcast_1580493829_92059439d0_cache.dat");
		}
		
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so starts and stops stay paired.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DELETED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.LOADED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belbedex.AbdulrahmanAlmasoudi.broadcast.STATE_CHANGED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.broadcast.POSITION_CHANGED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.broadcast.TRACK_CHANGED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belbedex.AbdulrahmanAlmasoudi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			// The playlist manager's results (loaded, not loaded, saved, expanded, error) all
			// arrive through local broadcasts.
			IntentFilter filter = new IntentFilter("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Make sure the manager saves the expanded playlist.
		if (playlistExpandable &&
			!Podcast_1580493829_92059439d0_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (playlistCacheTask != null)
		{
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		
   		// Unbinds when bound or when a bind is still pending; the audioService reference itself is
   		// kept.
   		if (serviceBound || serviceBindRequested)
   		{
   			unbindService(audioServiceConnection);
   			serviceBound = false;
   			serviceBindRequested = false;
   		}
   		
		// Detaches the cache from the adapter before the service is unbound.
		PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheController(null);
		
		// Saving is requested while audioCacheService is still set, since it is cleared just
		// below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		
		if (cacheBound || cacheBindRequested)
   		{
   			unbindService(audioCacheServiceConnection);
   			cacheBound = false;
   			cacheBindRequested = false;
   			audioCacheService = null;
   		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Drops view references so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		
    	hideRefreshProgress();
	}
	
	@Override
    protected void onToolbarSwatchReady(int color, int darkColor)
	{
    	// -1 means no color was found, and the previous toolbar color is kept.
    	if (color != -1)
    		toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint()
    {
	}

	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_main);
	}
	
	/**
	 * Replaces the refresh item's action view with a ProgressBar; when the item does not exist
	 * yet, progressWhenReady makes onCreateOptionsMenu do it later.
	 */
	private void showRefreshProgress()
	{
		// If the Refresh menu item isn't available yet, onCreateOptionsMenu
		// starts the progress once it is.
		boolean startProgressWhenReady = true;
		if (refreshMenuItem != null)
		{
        	MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		}
		progressWhenReady = startProgressWhenReady;
	}
	
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			// Restores the normal refresh icon and cancels any deferred spinner.
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}
	
	private void savePlaylist()
	{
        Intent saveIntent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.action.SAVE", null, this, Podcast_1580493829_92059439d0_PlaylistManager.class);
        saveIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.FILENAME", "Podcast_1580493829_92059439d0_playlist.json");
        // The playlist travels through the manager's shared current playlist; the intent carries
        // only the file name.
        Podcast_1580493829_92059439d0_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}
    
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String info)
    {
    	// Applies the mode to the service, the playlist and the shared preferences file under
    	// "REPEAT_MODE" (the enum name), then shows info when given.
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
    	if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getSharedPreferences("com.belbedex.AbdulrahmanAlmasoudi.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		showInfo(info);
    }

    /** Applies the order to the playlist, which the service plays, and shows the info as the repeat mode does. */
    private void applyPlayOrder(Playlist.PlayOrder playOrder, String info)
    {
    	// Only the playlist's field is changed here.
    	if (playlist != null)
			playlist.playOrder = playOrder;
		showInfo(info);
    }

    private void showInfo(String info)
    {
		// Null or empty info shows nothing; one Toast instance is reused so repeated presses
		// update its text.
		if (info != null && info.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(info);
				toast.show();
			}
		}
    }

	/**
	 * Reconciles the cache entries for this playlist's URLs in the background and returns Boolean
	 * true when any entry changed, so onPostExecute can redraw the list.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			final Playlist playlist = Podcast_1580493829_92059439d0.this.playlist;
			// Held here because onStop and onDestroy clear the fields while this runs.
			final AudioCacheService audioCacheService = Podcast_1580493829_92059439d0.this.audioCacheService;
			final AudioService audioService = Podcast_1580493829_92059439d0.this.audioService;
			boolean writeToCache = false;
			// Nothing happens without a playlist and a bound cache; the result is then false.
			if (playlist != null && audioCacheService != null)
			{
				// Files are checked only when the storage that holds them is there. Otherwise
				// pinned entries are unpinned and downloaded ones reset to NONE, because the check
				// is skipped.
				boolean verifyCachedFiles = StorageUtils.isExternalStorageAvailable();
				// Queued downloads are resumed only when the network is available.
				boolean resumeQueuedFiles = NetworkUtils.isAvailable();

				if (audioService != null)
				{
					final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist a placeholder item is compared
					// instead, so stale playing marks are cleared below.
					final AudioItem currentPlayingItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int playlistSize = playlist.size();
					// Each loop checks isCancelled so onStop can end the work between items.
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							final boolean isPlayingThisTrack = item.isSameAs(currentPlayingItem);
							if (audioCacheService.hasEntry(url))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								// A pinned entry whose file cannot be confirmed is unpinned; a
								// downloaded, unpinned entry is pinned when its file exists and
								// reset to NONE when it does not.
								if (cacheItem.pinned)
								{
									if (!(verifyCachedFiles && cachedFileExists(audioCacheService, cacheItem.fileName)))
									{
										audioCacheService.setPinned(url, false);
										writeToCache = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									if (verifyCachedFiles && cachedFileExists(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setPinned(url, true);
									}
									else
									{
										audioCacheService.setState(url, CacheItem.State.NONE);
									}
									
									writeToCache = true;
								}
								
								// The state taken from the entry read above decides the follow-up
								// steps.
								CacheItem.State newState = cacheItem.state;
									
								// Resume downloading of queued files.
								if (resumeQueuedFiles && newState == CacheItem.State.QUEUED)
								{
									// Only remote, non-live items are downloaded again.
									if (item.isRemote() && !item.trackType.isLiveStream())
										audioCacheService.download(item.url, false);
								}
								else if ((newState == CacheItem.State.PLAYING || newState == CacheItem.State.STREAMING) &&
									(!isPlayingThisPlaylist || !isPlayingThisTrack))
								{
									audioCacheService.setState(url, CacheItem.State.STOPPED);
									writeToCache = true;
								}
							}
							
							// The track the service is playing gets STREAMING or PLAYING from the
							// service's own state, or PAUSED when paused.
							if (isPlayingThisPlaylist && isPlayingThisTrack)
							{
								if (audioService.isPlaying())
								{
									audioCacheService.setState(url, audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
									writeToCache = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(url, CacheItem.State.PAUSED);
									writeToCache = true;
								}
							}
						}
					}
				}
				else // audioService is not running
				{
					// Without the audio service only pinning is reconciled; unchanged entries hit
					// continue, so writeToCache is set only when something changed.
					final int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (audioCacheService.hasEntry(url))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								if (cacheItem.pinned)
								{
									if (verifyCachedFiles && cachedFileExists(audioCacheService, cacheItem.fileName))
										continue;
									audioCacheService.setPinned(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.State.DOWNLOADED)
										continue;
									if (verifyCachedFiles && cachedFileExists(audioCacheService, cacheItem.fileName))
										audioCacheService.setPinned(url, true);
									else
										audioCacheService.setState(url, CacheItem.State.NONE);
								}
								
								writeToCache = true;
							}
						}
					}
				}
			}
			return writeToCache;
		}
		
	    @Override
	    protected final void onPostExecute(Object result)
	    {
	        // A cancelled task does not redraw; a true result redraws the whole list.
	        if (!isCancelled())
	        {
	        	boolean refreshView = (Boolean)result;
				if (refreshView && recyclerView != null)
				{
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    	adapter.notifyDataSetChanged();
				}
	        }
	    }
	    
	    @Override
	    protected final void onCancelled()
		{
	    }
	}
	
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	@Override
	    public void onReceive(Context context, Intent intent)
	    {
    		final String action = intent.getAction();

    		// Broadcasts are ignored unless the service is playing this screen's playlist.
    		if (!isPlayingThisPlaylist())
    			return;

    		if ("com.belbedex.AbdulrahmanAlmasoudi.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.STATE");
	    		intent.getIntExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYER_TYPE", 0);
	    		
	            // A state change redraws the rows, which show the playing state.
	            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	    	}
            else if ("com.belbedex.AbdulrahmanAlmasoudi.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
    	    		// A missing position extra reads as 0.
    	    		int position = intent.getIntExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(position);
					if (currentTimeView == null)
						currentTimeView = findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(FormatUtils.formatTime(position));
                }
            }
	    	else if ("com.belbedex.AbdulrahmanAlmasoudi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("com.belbedex.AbdulrahmanAlmasoudi.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("com.belbedex.AbdulrahmanAlmasoudi.broadcast.ERROR".equals(action))
	    	{
	    		// Service errors replace the track title text, which is also stored for saved
	    		// state.
	    		String errorMessage = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ERROR_MESSAGE");
	    		if (errorMessage != null)
	    			setTrackTitle(errorMessage);
	    	}
	    }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	// Status changes redraw the list; DELETED shows a toast only for URLs in this
	    	// playlist; LOADED of either cache file reruns the reconciliation; errors with text
	    	// become a toast.
	    	if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	    	{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	    	}
	    	else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DOWNLOADED".equals(action))
	    	{
	    		handleDownloaded(intent);
	    	}
	    	else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	    	{
	    		// In this case, we treat the file as having been downloaded.
	    		handleDownloaded(intent);
	    	}
	    	else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DELETED".equals(action))
	    	{
	    		String url = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");
	    		if (url != null && url.length() > 0)
	    		{
	    			if (playlist != null && playlist.indexOf(url) != -1)
	    			{
	    		        Toast.makeText(Podcast_1580493829_92059439d0.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    	}
	    	else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.LOADED".equals(action))
	    	{
	    		String loadedFile = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
	    		if (loadedFile != null &&
	    			(loadedFile.equals("audio_cache.dat") ||
	    			loadedFile.equals("Podcast_1580493829_92059439d0_cache.dat")))
	    		{
					playlistCacheTask = new PlaylistCacheTask();
					if (playlistCacheTask != null)
						playlistCacheTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
	    		}
	    	}
	    	else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ERROR".equals(action))
	    	{
	    		String errorMessage = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ERROR_MESSAGE");
	    		if (errorMessage != null && errorMessage.length() > 0)
	    	    	Toast.makeText(Podcast_1580493829_92059439d0.this, errorMessage, Toast.LENGTH_LONG).show();
	    	}
	    }
	    
	    private void handleDownloaded(Intent intent)
        {
	    	String url = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");
	    	if (url != null && url.length() > 0 && playlist != null)
	    	{
				playlist.indexOf(url);
	    	}
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if (!"com.belbedex.AbdulrahmanAlmasoudi.SetRingtoneService.RINGTONE_SET".equals(action))
	    	{
	    		"com.belbedex.AbdulrahmanAlmasoudi.SetRingtoneService.ERROR".equals(action);
	    	}
	    }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
            if ("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            	// Computed before the playlist is replaced, since afterwards the comparison would
            	// be against the new list; a service with no playlist counts as playing this one.
            	final boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	    		Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.PlayOrder oldPlayingOrder = getPlaybackOrder();
				
	    		final Playlist newPlaylist = Podcast_1580493829_92059439d0_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The old repeat mode and play order are copied over so a reload keeps the
					// user's choices.
					playlist.repeatMode = oldRepeatMode;
					playlist.playOrder = oldPlayingOrder;
					
					// The service's track and state are carried into the new playlist before the
					// list is redrawn from it.
					syncService(playlist);
					
            		refreshList();
			    	// A loaded playlist is written back to its file right away.
			    	savePlaylist();
            		
                	if (playlistWasPlaying)
                	{
   						// When the service was on this playlist, it now gets the new instance.
   						audioService.setPlaylist(playlist);
       	            	audioService.playerType = 2;
                	}

                	supportInvalidateOptionsMenu();
				}
				return;
            }
            
            if ("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
	    		loadExpandedPlaylist();
				return;
            }
            
            if ("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            	final boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	    		Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	    		final Playlist.PlayOrder oldPlayingOrder = getPlaybackOrder();
				
	    		final Playlist newPlaylist = Podcast_1580493829_92059439d0_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.playOrder = oldPlayingOrder;

					syncService(playlist);
					
            		refreshList();
			    	// Unlike a loaded playlist, the expanded playlist is not saved here.
                	if (playlistWasPlaying)
                	{
   						audioService.setPlaylist(playlist);
       	            	audioService.playerType = 2;
                	}
                	
                	supportInvalidateOptionsMenu();
				}
            	
				hideRefreshProgress();
			    return;
            }

            // Only the ERROR action passes this test; its STATUS extra names a PlaylistStatus
            // constant, and a missing extra ends handling.
            if (!"com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            	&& "com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	String statusName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.STATUS");
            	if (statusName == null)
            		return;
            	
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status)
				{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
				}
            }
	    }
	}
}
