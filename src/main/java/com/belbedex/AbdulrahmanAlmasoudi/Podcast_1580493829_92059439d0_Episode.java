/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart takes the playlist from the playlist manager, picks the
 * track index, renders it with showTrack, binds the audio service and the cache service, and
 * registers three local broadcast receivers; onStop saves the cache and undoes all of it. User
 * actions from the play and pause buttons, the options menu and the context menu go out as direct
 * service calls when a service is bound, or as intents otherwise. Service replies arrive as local
 * broadcasts that update the seek bar, status text, buttons and menu items. Most checks first ask
 * whether the service holds this playlist and sits on trackIndex, so one episode screen does not
 * drive another episode's playback.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1580493829_92059439d0_Episode extends AndromoActivity
{
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Main-thread handler, used only to post the delayed status refresh after a cached file is
	 * deleted.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The three receivers are created and registered in onStart, then unregistered and nulled in
	 * onStop; a null field means not registered, which keeps onStart from registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Position of the podcast list activity in the parent class array, found once in onCreate;
	 * stays -1 when no entry matches.
	 */
	int parentIndex = -1;
	/**
	 * Index in playlist of the episode on screen; -1 until showTrack accepts an index. Saved under
	 * "Track" across recreation.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Mode used by the Play button and the Play context item; refreshed from the podcast
	 * preferences on each onStart, while the Stream context item always passes STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Either the instance from the playlist manager or, after the audio service connects, the
	 * service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * These views are looked up lazily on first use; seekBar and statusText are nulled in onStop
	 * so they are found again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsContainer;
	private ProgressBar downloadProgress;

	/**
	 * Tint for the controls and the time texts; applyAccentColor replaces it with a theme or
	 * swatch color whenever one can be resolved.
	 */
	private int accentColor = -536870913;
	/**
	 * Light swatch color from onToolbarSwatchReady, painted behind the controls and the episode
	 * header.
	 */
	private int toolbarSwatchColor;

	/**
	 * One instance each, swapped onto the buttons container by updatePlayPauseButtons so a click
	 * on the container follows the visible button.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Options menu items, set in onCreateOptionsMenu and null before it runs, so every method that
	 * updates them checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Static, so one value is shared by all instances; it gates the options menu download actions
	 * and the Download and Download-and-play context items.
	 */
	private static boolean showDownloadActions;

	/**
	 * audioBindRequested is set before bindService so a second onStart does not bind again while
	 * the connection is pending; audioServiceConnected is set only once a usable service reference
	 * arrives.
	 */
	private boolean audioBindRequested;
	private boolean audioServiceConnected;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Adopts or hands over a playlist. With a local playlist, an empty service takes ours, a
		// service on the same playlist gives us its instance, and a service holding another
		// playlist takes ours only if it is not preparing, playing or paused, so a running episode
		// elsewhere is not replaced. Without a local playlist, the service's playlist is shown if
		// it was set with this player type and names this activity.
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; if it yields null the connection is
			// ignored and audioServiceConnected stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			if (audioService == null)
			{
				return;
			}

			audioServiceConnected = true;

			// Runs before the playlists are reconciled, so the bar reflects the service as it
			// stood when the connection arrived.
			setupSeekBar();

			if (playlist != null)
			{
				final Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					// The playlist and playerType are set together here and in startAudioService;
					// playerType carries the same value as the PLAYER_TYPE extra of every play
					// intent from this screen.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else // audio service playlist not empty - check if this playlist
				{
					// or different playlist
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						// This is the same playlist
						playlist = audioServicePlaylist;
					}
					else if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing && audioServicePlaylist.state != AudioService.PlaybackState.Playing && audioServicePlaylist.state != AudioService.PlaybackState.Paused)
					{
						// Different playlist is not in playing state
						// replace update the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Menu visibility depends on whether the playlists match, which may just have
				// changed.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// When the service is paused on this very episode, the blinking current-time
					// text is stopped.
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
							{
								stopTimeBlink();
							}
						}
					}
				}
			}
			else // activity does not have playlist, but the audio service has one
			{
				// use audio service playlist
				final Playlist audioServicePlaylist = audioService.getPlaylist();

				// Only a non-empty playlist with the same player type is considered, and then only
				// if its recorded activity class equals ours or our name contains its suffix, so
				// playlists from other podcast screens are left alone.
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// Check that the existing playlist belongs to this activity
					String activityClass = Podcast_1580493829_92059439d0_Episode.this.getClass().getName();

					if (activityClass.equals(audioServicePlaylist.activityClassName) || activityClass.contains(audioServicePlaylist.activityNameSuffix))
					{
						playlist = audioServicePlaylist;

						// Shows the track the service is on, which also sets trackIndex.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the service's process goes away; the binding itself stays requested, so
		// audioBindRequested is left set and onStop still unbinds.
		public final void onServiceDisconnected(ComponentName name)
		{
			audioServiceConnected = false;
			audioService = null;
		}

	};

	/**
	 * Sends the intent with startService so the service keeps running after this screen unbinds,
	 * then binds with the same intent only if not connected yet; when already connected the seek
	 * bar is refreshed at once, since no onServiceConnected will follow.
	 */
	private void startAndBindAudioService(Intent intent)
	{
		startService(intent);

		if (!audioServiceConnected)
		{
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	/**
	 * Returns the bar's position, or 0 when the layout has no seek bar; used as the SEEK_TO start
	 * of every play request.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * Looks the bar up only when the cached reference is null, for example after onStop cleared
	 * it.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Syncs the bar, time texts, seek listener and play/pause buttons with the service. Live
	 * position and duration are shown only when the service is prepared on this playlist and this
	 * track; otherwise the bar shows the progress saved in the cache for this episode, or 0. Does
	 * nothing until the audio service is bound.
	 */
	private void setupSeekBar()
	{
		// Always looked up afresh here rather than through getSeekBar.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean currentTrack = (audioService.trackIndex == trackIndex);

				if (audioService.isPrepared() && samePlaylist && currentTrack)
				{
					// The maximum comes from the service, so positions it reports fit the bar; a
					// duration of 0 leaves the maximum at 0 and the total text at 0:00.
					seekBar.setMax(audioService.getDuration());

					int pos = audioService.getPosition();
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(FormatUtils.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration > 0)
					{
						setTotalTimeText(FormatUtils.formatTime(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Starts the once-per-second updater only while playing; after that the
						// updater reschedules itself.
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else
				{
					AudioItem currentItem = null;

					if (playlist != null)
					{
						currentItem = playlist.getItem(trackIndex);
					}

					// Without the cache service or an item only the bar is reset, and the time
					// texts keep their previous values.
					if (audioCacheService != null && currentItem != null)
					{
						int cachePos = audioCacheService.getProgress(currentItem.url);
						if (cachePos > 0)
						{
							seekBar.setProgress(cachePos);
							setCurrentTimeText(FormatUtils.formatTime(cachePos));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}

				// The listener is replaced on every call, so only one is ever attached.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act; setProgress calls made by the updates in this class
						// arrive with fromUser false, so they never seek the player back onto
						// itself.
						if (fromUser && audioService != null)
						{
							boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
							boolean currentTrack = (audioService.trackIndex == trackIndex);

							// Seeks the service only when it is on this episode; otherwise the new
							// position is just stored in the cache and shown, and a later play
							// starts there because getSeekPosition reads the bar.
							if (samePlaylist && currentTrack)
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(FormatUtils.formatTime(progress));

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentFileUrl(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Pause is shown only when the service is playing this exact episode of this
				// playlist.
				updatePlayPauseButtons(audioService.isPlaying() && samePlaylist && currentTrack);
			}
		}
	}

	/**
	 * On connect, switches the cache service to the shared cache file and merges this podcast's
	 * own cache file into it, then shows the cached state and saved progress for the episode on
	 * screen.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			// Set even when the reference comes back null, so onStop still unbinds this
			// connection.
			cacheBound = true;

			if (audioCacheService != null)
			{
				// The same two calls run in onStart when already bound; a LOADED broadcast for
				// either file name refreshes the menu items.
				audioCacheService.switchToFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast_1580493829_92059439d0_cache.dat");

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						updateCacheStatus(currentItem.url);

						boolean serviceOnThisTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
						// The saved progress is restored only when the audio service is not on
						// this track; otherwise the bar keeps the live position that setupSeekBar
						// put there.
						if (!serviceOnThisTrack)
						{
							restorePlaybackProgress(currentItem.url);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Makes index the current episode and renders it: title, position in the playlist, publication
	 * date, description, cache status, saved progress, duration, menu items and playback state. An
	 * index with no item leaves everything, trackIndex included, unchanged.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String pubDate = "";

				if (item.pubDate != null && item.pubDate.length() > 0)
				{
					// A parseable date becomes a relative span measured at minute resolution with
					// abbreviated units; an unparseable one is shown as the raw feed text.
					Date pubDateValue = DateParser.parse(item.pubDate);
					Date now = new Date();

					if (pubDateValue != null)
					{
						int flags = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH;
						pubDate = DateUtils.getRelativeTimeSpanString(pubDateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, flags).toString();
					}
					else
					{
						pubDate = item.pubDate;
					}
				}

				TextView textView;

				textView = findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(title);
				}

				textView = findViewById(R.id.track_text);

				if (trackIndex != -1 && playlist != null)
				{
					// trackIndex is zero-based, so index 2 in a playlist of 5 passes 3 and 5 to
					// the format string.
					String trackFormatted = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null)
					{
						textView.setText(trackFormatted);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				textView = findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(pubDate);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				textView = findViewById(R.id.description_text);
				if (textView != null)
				{
					// Falls back to a placeholder string when the feed gives no description.
					textView.setText((description != null) ? description : getString(R.string.no_description));
				}

				TextView artistNameHeading = findViewById(R.id.artist_heading);
				View artistNameLine = findViewById(R.id.artist_line);
				TextView artistName = findViewById(R.id.artist_text);

				if ("" != null && "".length() > 0)
				{
					if (artistNameHeading != null)
					{
						artistNameHeading.setVisibility(View.VISIBLE);
					}

					if (artistNameLine != null)
					{
						artistNameLine.setVisibility(View.VISIBLE);
					}

					if (artistName != null)
					{
						artistName.setText("");
						artistName.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistNameHeading != null)
					{
						artistNameHeading.setVisibility(View.GONE);
					}

					if (artistNameLine != null)
					{
						artistNameLine.setVisibility(View.GONE);
					}

					if (artistName != null)
					{
						artistName.setVisibility(View.GONE);
					}
				}

				// Update the time and seek bar
				updateCacheStatus(item.url);

				// Clear the download progress bar
				if (getCacheStatus(item.url) != CacheItem.State.DOWNLOADING)
				{
					// A download in progress keeps its bar; any other state, including NONE when
					// the cache service is not bound, hides it.
					hideDownloadProgress();
				}

				// Puts the saved position for this episode on the bar when the cache service is
				// bound and holds a value above 0.
				restorePlaybackProgress(item.url);

				if (item.duration > 0)
				{
					// The feed duration is multiplied by 1000 for the bar maximum, so 90 becomes
					// 90000; an item without a duration keeps the previous maximum and total text.
					setTotalTimeText(FormatUtils.formatDuration(item.duration));

					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateMenuItems();

				// Last, so the buttons and status text reflect the service after the cache status
				// above has been shown.
				refreshPlaybackState();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityUtils.getName(this, parentIndex)).append(")");
			}
		}
	}

	/**
	 * Maps the service's playback state onto the buttons, the blinking time text and the status
	 * text; AudioServiceReceiver applies the same mapping to STATE_CHANGED broadcasts. It reads
	 * the service state without comparing the service's track with trackIndex.
	 */
	private void refreshPlaybackState()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			if (audioService.getState() == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();

				startTimeBlink();

				// A cache state other than NONE, such as DOWNLOADING, is shown instead of the
				// generic PLAYING label.
				CacheItem.State cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.State.PLAYING);
				showCacheStatus(cacheStatus);
			}
			else if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				stopTimeBlink();
				showCacheStatus(CacheItem.State.PAUSED);
			}
			else if (audioService.getState() == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();

				startTimeBlink();
				CacheItem.State cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.State.STOPPED);
				showCacheStatus(cacheStatus);
			}
			else if (audioService.getState() == AudioService.PlaybackState.Preparing)
			{
				startTimeBlink();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					// Buffering is shown only for a downloadable episode not yet in the cache;
					// with no cache service bound the file counts as not cached.
					if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.url)))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Returns the cache service's state for the url unless the service is unbound or reports NONE,
	 * in which case the given fallback is returned; for example DOWNLOADED with fallback PLAYING
	 * gives DOWNLOADED, and NONE with fallback STOPPED gives STOPPED.
	 */
	private CacheItem.State resolveCacheStatus(String audioUrl, CacheItem.State currentPlayerCacheStatus)
	{
		CacheItem.State audioCacheStatus = CacheItem.State.NONE;
		if (audioCacheService != null)
		{
			audioCacheStatus = audioCacheService.getState(audioUrl);
		}

		return (audioCacheStatus != CacheItem.State.NONE) ? audioCacheStatus : currentPlayerCacheStatus;
	}

	/**
	 * Clears the bar and the current time without touching the progress stored in the cache.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * showPause is true while playing, so the pause button is shown. The container click then pauses
	 * instead of playing.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		// Each view is looked up once and reused on later calls; a missing view is simply skipped.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (buttonsContainer == null)
		{
			buttonsContainer = findViewById(R.id.buttons);
		}

		if (buttonsContainer != null)
		{
			buttonsContainer.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The goto item is wanted when the service is bound, an episode is on screen, the service
	 * holds this playlist and that playlist's current index differs from trackIndex; the menu is
	 * invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean gotoCurrentVisible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isPlaylistAtTrack());

			if (gotoCurrentVisible != shouldBeVisible)
			{
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Keeps the Download, Cancel and Delete items in step with the cache after a cache event. Each
	 * item's wanted visibility is compared with its current one, and the menu is invalidated once,
	 * only if something changed; onPrepareOptionsMenu then recomputes the items by its own rules.
	 * Cancel here follows DOWNLOADING alone.
	 */
	private void updateMenuItems()
	{
		if (audioCacheService != null && playlist != null)
		{
			String currentFileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isCached(currentFileUrl));
			boolean menuUpdated = false;

			if (downloadItem != null)
			{
				boolean downloadVisible = downloadItem.isVisible();
				boolean shouldBeVisible = (isDownloadable && canStartDownload(currentFileUrl));

				if (downloadVisible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					menuUpdated = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean menuItemVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = (isDownloadable && isDownloading(currentFileUrl));

				if (menuItemVisible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					menuUpdated = true;
				}
			}

			if (deleteItem != null)
			{
				boolean menuItemVisible = deleteItem.isVisible();
				boolean shouldBeVisible = (isDownloadable && audioCacheService.isCached(getCurrentFileUrl()));

				if (menuItemVisible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					menuUpdated = true;
				}
			}

			if (menuUpdated)
			{
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			// Without the cache service or a playlist the cache state cannot be known, so all
			// three items are hidden.
			boolean menuUpdated = false;

			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuUpdated = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuUpdated = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuUpdated = true;
			}

			if (menuUpdated)
			{
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Lazy lookup; a layout without the view makes this a no-op.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	/**
	 * A null or empty url never matches, whatever getCurrentFileUrl returns.
	 */
	private boolean isCurrentTrack(String fileUrl)
	{
		return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
	}

	/**
	 * True for QUEUED or DOWNLOADING; false whenever the cache service is not bound.
	 */
	private boolean isQueuedOrDownloading(String fileUrl)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.State status = audioCacheService.getState(fileUrl);
		return status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING;
	}

	/**
	 * True only for DOWNLOADING; QUEUED does not count here, unlike isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fileUrl)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.State status = audioCacheService.getState(fileUrl);
		return status == CacheItem.State.DOWNLOADING;
	}

	/**
	 * Allows a download unless the file is queued, downloading, downloaded or playing; for example
	 * NONE, CANCELLED or ERROR allow it. False with no cache service.
	 */
	private boolean canStartDownload(String fileUrl)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.State status = audioCacheService.getState(fileUrl);

		return status != CacheItem.State.QUEUED
				&& status != CacheItem.State.DOWNLOADING
				&& status != CacheItem.State.DOWNLOADED
				&& status != CacheItem.State.PLAYING;
	}

	/**
	 * Allows streaming unless the file is already streaming, downloading, downloaded, playing or
	 * paused; QUEUED still allows it. False with no cache service.
	 */
	private boolean canStartStreaming(String fileUrl)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.State status = audioCacheService.getState(fileUrl);

		return status != CacheItem.State.STREAMING
				&& status != CacheItem.State.DOWNLOADING
				&& status != CacheItem.State.DOWNLOADED
				&& status != CacheItem.State.PLAYING
				&& status != CacheItem.State.PAUSED;
	}

	/**
	 * No-op without the cache service, so the previous status text stays.
	 */
	private void updateCacheStatus(String fileUrl)
	{
		if (audioCacheService != null)
		{
			CacheItem.State status = audioCacheService.getState(fileUrl);
			showCacheStatus(status);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its own description.
	 */
	private void showCacheStatus(CacheItem.State status)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (status != CacheItem.State.STOPPED && status != CacheItem.State.READY)
			{
				String statusDescription = status.getDescription(this);

				statusText.setText(statusDescription);
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	/**
	 * Used for free text that has no cache state, such as buffering, download progress and error
	 * messages.
	 */
	private void setStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	/**
	 * Used when a download ends, is cancelled or fails, and when another episode is shown.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Leaves the bar alone when no progress above 0 is stored for the url.
	 */
	private void restorePlaybackProgress(String audioUrl)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(audioUrl);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(FormatUtils.formatTime(progress));
				}
			}
		}
	}

	private void pausePlayback()
	{
		// Pause only if the service is playing this episode.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
		{
			// The cache entry is marked PAUSED here directly, before the pause request goes out.
			if (audioCacheService != null)
			{
				audioCacheService.setState(getCurrentFileUrl(), CacheItem.State.PAUSED);
			}

			// Sent through startService with the PAUSE action rather than a direct call; any
			// STATE_CHANGED broadcast that follows updates the buttons.
			Intent pauseIntent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Url of the episode on screen, or an empty string when there is no playlist or no item at
	 * trackIndex; every broadcast handler compares incoming urls with this value.
	 */
	private String getCurrentFileUrl()
	{
		AudioItem currentItem = null;
		String fileUrl = "";

		if (playlist != null)
		{
			currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
			{
				fileUrl = currentItem.url;
			}
		}

		return fileUrl;
	}

	/**
	 * True when the bound service holds this playlist, whatever track of it the service is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index, not the service's track index, with trackIndex.
	 */
	private boolean isPlaylistAtTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isPlaylistActive: the service's track index must also equal trackIndex.
	 */
	private boolean isServiceOnThisTrack()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Like resolveCacheStatus without a fallback: NONE when the cache service is unbound.
	 */
	private CacheItem.State getCacheStatus(String audioUrl)
	{
		CacheItem.State audioCacheStatus = CacheItem.State.NONE;
		if (audioCacheService != null)
		{
			audioCacheStatus = audioCacheService.getState(audioUrl);
		}

		return audioCacheStatus;
	}

	/**
	 * Reuses this instance for a new launch: adopts the manager's current playlist if there is one
	 * and shows TRACK_INDEX; an intent without that extra only replaces the stored intent.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist currPlaylist = Podcast_1580493829_92059439d0_PlaylistManager.getCurrentPlaylist();
			if (currPlaylist != null)
			{
				playlist = currPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Delegates to the shared parentChecker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return Podcast_1580493829_92059439d0_Episode.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * The same array onCreate searches when it resolves parentIndex.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1580493829_92059439d0_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioService audioService;

	/**
	 * Builds the controls and wires the buttons, resolves parentIndex, then restores the saved
	 * track index, which onStart prefers over the intent extra.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1580493829_92059439d0_activity_title);

		// Inflates the episode controls into the stub; NO_ID lets the inflated layout keep its own
		// root id.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);

			View musicControlsView = musicControls.inflate();

			if (musicControlsView == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on either button or on the container opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsContainer == null)
		{
			buttonsContainer = findViewById(R.id.buttons);
		}

		if (buttonsContainer != null)
		{
			registerForContextMenu(buttonsContainer);
		}

		if (parentIndex == -1)
		{
			// find the index of the podcast activity among the parent activity classes
			int[] activityClassArrays = {R.array.activity_000_classes};
			// Compares the package prefix plus each relative class name with the full podcast
			// activity name; the labeled break leaves both loops at the first match, and no match
			// leaves -1.
			int activityIndex = -1;

			search:
			for (int arrayId : activityClassArrays)
			{
				String[] activityClasses = getResources().getStringArray(arrayId);
				String packagePrefix = getPackageName() + ".";

				for (int i = 0; i < activityClasses.length; i++)
				{
					if ("com.belbedex.AbdulrahmanAlmasoudi.Podcast_1580493829_92059439d0".equals(packagePrefix + activityClasses[i]))
					{
						activityIndex = i;
						break search;
					}
				}
			}

			parentIndex = activityIndex;
		}

		if (savedInstanceState != null)
		{
			// getInt returns 0 when the key is absent; onSaveInstanceState always writes it.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				final Intent intent = getIntent();

				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);

					playlist = Podcast_1580493829_92059439d0_PlaylistManager.getCurrentPlaylist();

					showTrack(index);
				}
			}
		}

		// onDelayedAdLoad repeats this same banner load.
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyAccentColor to take the color from the toolbar theme.
		applyAccentColor(-1);
	}

	/**
	 * Stores a tint and applies it to the play and pause icons and to the current time, status,
	 * total time, track and date texts. -1 means look up the toolbar theme's color; if that theme
	 * attribute does not resolve, accentColor keeps its previous value and is applied again.
	 */
	private void applyAccentColor(int newColor)
	{
		if (newColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				newColor = ThemeUtils.getColorValue(ThemeUtils.getResourceValue(this, toolbarThemeResId));
				accentColor = newColor;
			}
		}
		else
		{
			accentColor = newColor;
		}

		ImageView imageView;
		TextView textView;

		imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN keeps the icon's shape and replaces its color with the accent.
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int lightVibrantSwatch, int vibrantSwatch)
	{
		// -1 means no light swatch is available; the backgrounds are then left as they are.
		if (lightVibrantSwatch != -1)
		{
			toolbarSwatchColor = lightVibrantSwatch;

			LinearLayout musicControlsContainer = findViewById(R.id.music_controls);
			if (musicControlsContainer != null)
			{
				musicControlsContainer.setBackgroundColor(toolbarSwatchColor);
			}

			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// A vibrant swatch of -1 falls back to the theme color inside applyAccentColor.
		applyAccentColor(vibrantSwatch);
	}

	/**
	 * Brings the screen up to date and connects everything. The track is the current trackIndex if
	 * set, from saved state or an earlier start, else TRACK_INDEX from the intent. The audio
	 * service is only bound here, while startService for it happens when playback starts; the
	 * cache service is both started and bound. Both binds are guarded by their requested flags,
	 * and the seek bar is set up last.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			// Only fills a missing playlist; one adopted from the audio service on an earlier
			// start is kept.
			playlist = Podcast_1580493829_92059439d0_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			int theIndex = -1;
			boolean gotIndex = false;

			if (trackIndex != -1)
			{
				theIndex = trackIndex;
				gotIndex = true;
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					theIndex = intent.getIntExtra("TRACK_INDEX", -1);
					gotIndex = true;
				}
			}

			if (gotIndex && theIndex != -1)
			{
				showTrack(theIndex);
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioServiceConnected && !audioBindRequested)
		{
			// bind to the audio service
			audioBindRequested = true;

			Intent serviceIntent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The START intent carries the same PLAYER_TYPE value that onServiceConnected checks
			// before adopting the service's playlist.
			serviceIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYER_TYPE", 2);

			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			// start the service and bind to it
			cacheBindRequested = true;

			Intent serviceIntent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);

			bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Already bound from an earlier start: switch and merge again, as onServiceConnected
			// does on first connect.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast_1580493829_92059439d0_cache.dat");
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.belbedex.AbdulrahmanAlmasoudi.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				// Local broadcasts only, so these receivers hear only broadcasts sent inside this
				// app's process.
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
			}
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheIntentFilter = new IntentFilter("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DOWNLOADED");
			audioCacheIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DELETED");
			audioCacheIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.CANCELLED");
			audioCacheIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ERROR");
			audioCacheIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.LOADED");
			audioCacheIntentFilter.addAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DOWNLOADING");
			audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
			}
		}

		// Has effect only if the audio service is already bound; otherwise onServiceConnected
		// calls it when the connection arrives.
		setupSeekBar();
	}

	/**
	 * Saves the cache, then undoes onStart: unbinds each service whose bind was requested, clears
	 * the flags and references, unregisters the receivers and drops the cached seekBar and
	 * statusText. Clearing the flags is what lets the next onStart bind anew.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Runs before the cache service is unbound, while audioCacheService may still be set; it
		// may also be null here.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioServiceConnected || audioBindRequested)
		{
			// A bind that was requested but never connected still has to be unbound.
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusText = null;
		// Nulling seekBar also ends any running seekBarUpdater chain, whose run checks it first.
		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Read back under the same key in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds menu items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References kept for updateGotoTrackItem, updateMenuItems and onPrepareOptionsMenu, which
		// set their visibility.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// Share stays in the menu only when shareEnabled is set.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes visibility each time the menu is shown or invalidated. Goto current track needs
	 * the service to hold this playlist with a current index other than -1 and other than
	 * trackIndex. The download actions need showDownloadActions, the cache service and a playlist,
	 * and Cancel here covers QUEUED as well as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int activePlaylistTrackIndex = playlist.getCurrentIndex();

				gotoCurrentTrackItem.setVisible(samePlaylist && activePlaylistTrackIndex != -1 && activePlaylistTrackIndex != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (showDownloadActions && audioCacheService != null && playlist != null)
		{
			// disable Download option if the file is in the cache

			String currentFileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(currentFileUrl);

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canStartDownload(currentFileUrl));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFileUrl));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(isDownloadable && audioCacheService.isCached(getCurrentFileUrl()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.preferences:
				// Brings up the preference
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				return true;

			// Moves the screen, not the player, to the playlist's current index; toasts report a
			// missing track or playlist, and every path reports the item handled.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);

						return true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;

			case R.id.download:
				// Direct call when bound, otherwise a DOWNLOAD intent with AUTOPLAY false to the
				// cache service, which starts it if needed.
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case R.id.cancel_download:
				// No fallback intent: cancelling needs the bound cache service.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}

				return true;

			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFileUrl());
				}
				else
				{
					intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}

				return true;

			case R.id.rewind:
				// Seeks the service to 0 and clears the stored progress of the playlist's current
				// item, which is the service's track; the bar is reset only when that track is the
				// one on screen.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.url, 0);
						}
					}

					if (getSeekBar() != null && isServiceOnThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;

			case R.id.stop:
				// Acts when the service holds this playlist, even while it plays another track of
				// it.
				if (isPlaylistActive())
				{
					intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;

			// Builds "title (author, subtitle, date) url" from whichever parts exist: author A
			// with a parseable date gives "T (A, date) url", and no author, subtitle or date gives
			// "T url". With no playlist the activity title is used, and with no item at trackIndex
			// the text is empty. The result is inserted into the listening_to string and sent as
			// plain text.
			case R.id.share:
				String trackName = getTitle().toString();
				if (playlist != null)
				{
					String shareText = "";
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String trackInfo = currentItem.title;
						String artist = currentItem.author;
						String album = currentItem.subtitle;
						String pubDate = currentItem.pubDate;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;

						if (hasArtist || hasAlbum || hasPubDate)
						{
							trackInfo += " (";
							if (hasArtist)
							{
								trackInfo += artist;
								if (hasAlbum)
								{
									trackInfo += ", " + album;
								}

								if (hasPubDate)
								{
									Date pubDateValue = DateParser.parse(pubDate);
									if (pubDateValue != null)
									{
										// Abbreviated date without the time of day.
										int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
										String pubDateFormatted = DateUtils.formatDateTime(this, pubDateValue.getTime(), flags);

										trackInfo += ", " + pubDateFormatted;
									}
								}
							}
							else if (hasAlbum)
							{
								trackInfo += album;

								if (hasPubDate)
								{
									Date pubDateValue = DateParser.parse(pubDate);
									if (pubDateValue != null)
									{
										int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
										String pubDateFormatted = DateUtils.formatDateTime(this, pubDateValue.getTime(), flags);

										trackInfo += ", " + pubDateFormatted;
									}
								}
							}
							else if (hasPubDate)
							{
								Date pubDateValue = DateParser.parse(pubDate);
								if (pubDateValue != null)
								{
									int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
									String pubDateFormatted = DateUtils.formatDateTime(this, pubDateValue.getTime(), flags);

									trackInfo += pubDateFormatted;
								}
							}

							trackInfo += ")";
						}

						trackInfo += " ";
						trackInfo += currentItem.url;

						shareText = trackInfo;
					}

					trackName = shareText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackName));

				startActivity(intent);

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			// Plays in the preferred playMode; the Stream context item is the way to force
			// streaming.
			startAudioService(playMode);

			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			// pausePlayback checks that the service is on this episode, so a click while another
			// episode plays does nothing.
			pausePlayback();
		}
	}

	/**
	 * Builds the episode menu with ids 11 to 19, each handled in onContextItemSelected. A
	 * downloadable episode not in the cache gets download, cancel, stream, pause and stop entries
	 * as its state allows; any other episode gets play, pause and stop. Rewind and Delete are
	 * checked in both cases. Without the cache service or a playlist only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentFileUrl()))
			{
				if (showDownloadActions && canStartDownload(getCurrentFileUrl()))
				{
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				if (canStartStreaming(getCurrentFileUrl()))
				{
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isServiceOnThisTrack() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					// Without a service isServiceOnThisTrack is false, so Play is always offered.
					if (!isServiceOnThisTrack() || !audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isServiceOnThisTrack() || !audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}

					if (isServiceOnThisTrack() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				// Rewind is offered only when the bar is past 0; seekBar may be null after onStop
				// until it is looked up again.
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentFileUrl()))
			{
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds the item only if the menu has no item with that id yet, so repeated checks or items
	 * added by the super call cannot create duplicates.
	 */
	final static private void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId)
	{
		MenuItem item = menu.findItem(itemId);
		if (item == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case 11:
			{
				// Download And Play
				if (playlist != null)
				{
					// Download and play needs an item at trackIndex; without one nothing is
					// requested.
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// Each autoplay PendingIntent gets a fresh id from RequestCodes so that
						// separate requests stay distinct.
						int nextId = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast_1580493829_92059439d0.createPlayPendingIntent(Podcast_1580493829_92059439d0_Episode.this, playlist, trackIndex, currentItem.title, nextId);

						if (audioCacheService != null)
						{
							// Direct call when bound; otherwise the same request goes out as a
							// DOWNLOAD intent with AUTOPLAY true and the PendingIntent attached.
							audioCacheService.downloadFile(getCurrentFileUrl(), false, true, autoplayIntent);
						}
						else
						{
							intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY", true);
							intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}

						getActivityTitleForAnalytics();
					}
				}

				return true;
			}

			case 12:
			{
				// Download
				if (audioCacheService != null)
				{
					// Same request as the Download item of the options menu.
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;
			}

			case 13:
			{
				// Cancel Download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}

				return true;
			}

			case 14:
			{
				// Stream ignores the preferred mode and always passes STREAM.
				startAudioService(PlayMode.STREAM);

				getActivityTitleForAnalytics();

				return true;
			}

			case 15:
			{
				// Play uses the preferred mode, like the Play button.
				startAudioService(playMode);

				getActivityTitleForAnalytics();

				return true;
			}

			case 16:
			{
				// Checked again when the item is chosen, not only when the menu was built.
				if (isServiceOnThisTrack())
				{
					pausePlayback();
				}

				return true;
			}

			case 17:
			{
				if (isPlaylistActive())
				{
					intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}

			case 18:
			{
				// Same rewind as the options menu: service to 0, stored progress cleared, bar
				// reset only for this track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.url, 0);
						}
					}

					if (getSeekBar() != null && isServiceOnThisTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;
			}

			case 19:
			{
				// Delete
				if (audioCacheService != null)
				{
					// Direct delete when bound; otherwise a DELETE intent carries the url to the
					// cache service.
					audioCacheService.deleteFile(getCurrentFileUrl());
				}
				else
				{
					intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}

				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Copies the service position onto the bar once a second. It writes only when the service is
	 * on this playlist and track, and reschedules itself only while playing, so a pause or stop
	 * ends the chain and setupSeekBar starts a new one.
	 */
	private final Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean currentTrack = (audioService.trackIndex == trackIndex);

				if (samePlaylist && currentTrack)
				{
					int pos = audioService.getPosition();
					// A position of 0 or less shows 0:00 rather than a formatted time.
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(FormatUtils.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Starts playback of the episode on screen. A bound service first gets this playlist and
	 * autoplay. Local and asset files play directly; a downloadable, non-live episode plays from
	 * the cache if cached, streams in STREAM mode, or is otherwise downloaded with the current
	 * position saved. Each play request carries TRACK_INDEX, PLAYER_TYPE and SEEK_TO from the bar,
	 * and the same position is stored in the cache. Any other episode, such as a live stream,
	 * starts nothing here.
	 */
	private void startAudioService(PlayMode mode)
	{
		// An invalid trackIndex, including -1, makes the whole call a no-op.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
			{
				Intent intent;
				int position;

				if (currentItem.isLocalFile() || currentItem.isAssetFile())
				{
					// play directly without the cache
					intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYER_TYPE", 2);
					position = getSeekPosition();
					intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.SEEK_TO", position);

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(currentItem.url, position);
					}

					showCacheStatus(CacheItem.State.PLAYING);
					startAndBindAudioService(intent);
				}
				else if (!currentItem.trackType.isLiveStream() && currentItem.isDownloadable())
				{
					if (audioCacheService == null)
					{
						// Downloadable episodes need the cache service even to decide between
						// playing, streaming and downloading.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else if (audioCacheService.isCached(currentItem.url))
					{
						intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYER_TYPE", 2);
						position = getSeekPosition();
						intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.SEEK_TO", position);
						audioCacheService.setProgress(currentItem.url, position);

						// Shows STREAMING when the service already streams this same url, else
						// PLAYING.
						showCacheStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
						startAndBindAudioService(intent);
					}
					else if (mode == PlayMode.STREAM)
					{
						intent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYER_TYPE", 2);
						position = getSeekPosition();
						intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.SEEK_TO", position);
						audioCacheService.setProgress(currentItem.url, position);

						// The reverse of the cached case: PLAYING only if the service already
						// plays a cached file for this url, else STREAMING.
						showCacheStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().url) && audioService.isPlayingCachedFile() ? CacheItem.State.PLAYING : CacheItem.State.STREAMING);
						startAndBindAudioService(intent);
					}
					else if (canStartDownload(currentItem.url))
					{
						String fileUrl = currentItem.url;
						if (fileUrl != null && fileUrl.length() > 0)
						{
							// A download needs external storage; otherwise a toast explains and
							// nothing else changes.
							if (StorageUtils.isExternalStorageAvailable())
							{
								audioCacheService.setProgress(currentItem.url, getSeekPosition());

								// Passes true where the menu Download actions pass false; a false
								// return means the cache service did not start the download.
								if (!audioCacheService.download(fileUrl, true))
								{
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the audio service's local broadcasts while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belbedex.AbdulrahmanAlmasoudi.broadcast.STATE_CHANGED".equals(action))
			{
				// Extract data included in the Intent
				String state = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.STATE");

				// Defaults to 0 when the extra is missing, so such a broadcast takes the
				// other-player branch.
				int currentPlayerType = intent.getIntExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.CURRENT_ITEM");

				// Only react when the music player reports on the track shown here
				if (currentPlayerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra holds the name of a PlaybackState constant, and valueOf
					// turns it back into the enum.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						setupSeekBar();
						startTimeBlink();

						CacheItem.State cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.State.PLAYING);
						showCacheStatus(cacheStatus);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopTimeBlink();
						showCacheStatus(CacheItem.State.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startTimeBlink();

						CacheItem.State cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.State.STOPPED);
						showCacheStatus(cacheStatus);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startTimeBlink();

						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);

							if (currentItem != null)
							{
								if (currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(currentItem.url)))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else // another player or another track is active
				{
					// A broadcast about another player or another track resets this screen to
					// idle: bar at 0, Play shown, time text blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startTimeBlink();
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILE");
				// Only positions for the url on screen are applied, both to the bar and to the
				// progress stored in the cache.
				if (isCurrentTrack(fileUrl))
				{
					int seek = intent.getIntExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(seek);
						setCurrentTimeText(FormatUtils.formatTime(seek));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(fileUrl, seek);
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to update for the now-playing text
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local name shadows the field, hence the qualified this.trackIndex below; a
				// missing extra gives -1, which is passed on to showTrack.
				int trackIndex = intent.getIntExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TRACK_INDEX", -1);

				if (trackIndex != Podcast_1580493829_92059439d0_Episode.this.trackIndex)
				{
					// audio service playlist changed to a new track
					showTrack(trackIndex);
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the audio service is bound.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.State.ERROR);
				}
			}
		}
	}

	/**
	 * Timer to blink the currentTime TextView on and off
	 */
	private boolean timeBlinkVisible;

	/**
	 * TimeBlinker runs this runnable while started; each run flips currentTimeText between visible
	 * and invisible, and does nothing before that view has been looked up.
	 */
	private TimeBlinker timeBlinker = new TimeBlinker(
			new Runnable()
			{
				public void run()
				{
					if (currentTimeText != null)
					{
						if (timeBlinkVisible)
						{
							currentTimeText.setVisibility(View.VISIBLE);
						}
						else
						{
							currentTimeText.setVisibility(View.INVISIBLE);
						}

						timeBlinkVisible = !timeBlinkVisible;
					}
				}
			});

	private void stopTimeBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.stop();
		}
	}

	/**
	 * Needs currentTimeText already cached by setCurrentTimeText; the text is made visible at once
	 * so blinking starts from visible.
	 */
	private void startTimeBlink()
	{
		if (timeBlinker != null && currentTimeText != null)
		{
			timeBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reacts to cache service broadcasts that concern the episode on screen, matched by url
	 * against getCurrentFileUrl; LOADED is matched by cache file name instead. Most branches
	 * refresh the status text and the menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.LOADED".equals(action))
			{
				// Extract data included in the Intent
				String filename = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
				if (filename != null)
				{
					// The two names are the files passed to switchToFile and mergeAndDelete.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1580493829_92059439d0_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Extract data included in the Intent
				String fromUri = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Extract data included in the Intent
				String fromUri = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						hideDownloadProgress();
						updateMenuItems();

						showCacheStatus(CacheItem.State.DOWNLOADED);

						if (audioCacheService != null && playlist != null)
						{
							// -1 means no service is bound, or it is on another episode. In that
							// case only the DOWNLOADED state is stored, and the saved progress is
							// left as it was.
							int playerPosition = -1;
							// Only the service's position for this same url is worth keeping with
							// the DOWNLOADED state.
							if (audioService != null && isCurrentTrack(audioService.getCurrentItem().url))
							{
								playerPosition = audioService.getPosition();
							}

							if (playerPosition != -1)
							{
								audioCacheService.setProgressAndState(fromUri, playerPosition, CacheItem.State.DOWNLOADED);
							}
							else
							{
								audioCacheService.setState(fromUri, CacheItem.State.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DELETED".equals(action))
			{
				// Extract data included in the Intent
				String fromUri = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							// After 4500 ms the deleted message is replaced by the player state if
							// the service is playing or paused, otherwise by the cache state, and
							// the menu items are refreshed.
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showCacheStatus(CacheItem.State.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showCacheStatus(CacheItem.State.PAUSED);
										}
										else if (audioCacheService != null)
										{
											CacheItem.State cacheStatus = audioCacheService.getState(getCurrentFileUrl());
											showCacheStatus(cacheStatus);
										}
									}
									else if (audioCacheService != null)
									{
										CacheItem.State cacheStatus = audioCacheService.getState(getCurrentFileUrl());
										showCacheStatus(cacheStatus);
									}

									updateMenuItems();
								}
							}, 4500);
						}

						// The toast is shown at once, while the status line still reads deleted.
						Toast.makeText(Podcast_1580493829_92059439d0_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Extract data included in the Intent
				String fromUri = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						showCacheStatus(CacheItem.State.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ERROR".equals(action))
			{
				// Extract data included in the Intent
				String fromUri = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILE");

				// ERROR and STATUS_CHANGE carry the url in the FILE extra, not in FROM_URI.
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						String error = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, error));
						}
						else
						{
							showCacheStatus(CacheItem.State.ERROR);
						}

						updateMenuItems();
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Extract data included in the Intent
				String fromUri = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILE");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast_1580493829_92059439d0_Episode.this.getCurrentFileUrl()))
					{
						String statusString = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.STATUS");

						if (statusString != null)
						{
							// STATUS must hold the name of a CacheItem.State constant for valueOf.
							CacheItem.State status = CacheItem.State.valueOf(statusString);
							showCacheStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows byte progress, cancellation and errors from the file downloader for the episode on
	 * screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Extract data included in the Intent
				String fromUri = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						long progressBytes = intent.getLongExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TOTAL_BYTES", 0);

						// With a known total the text shows progress out of total and the bar is
						// updated; without one only the byte count is shown and the bar is left
						// alone.
						if (totalBytes > 0)
						{
							setStatusText(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							// Both byte counts go through toUnits before reaching the bar, so
							// maximum and progress share one scale; the bar hides once progress
							// reaches the total.
							int progressDownloaded = FormatUtils.toUnits(progressBytes);
							int progressTotal = FormatUtils.toUnits(totalBytes);

							if (downloadProgress == null)
							{
								downloadProgress = findViewById(R.id.download_progress);
							}

							if (downloadProgress != null)
							{
								downloadProgress.setMax(progressTotal);
								downloadProgress.setProgress(progressDownloaded);

								downloadProgress.setVisibility((progressDownloaded < progressTotal) ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusText(FormatUtils.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Extract data included in the Intent
				String fromUri = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						showCacheStatus(CacheItem.State.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Extract data included in the Intent
				String fromUri = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileUrl()))
					{
						String error = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
						{
							// A non-empty message from the downloader is shown in the error
							// format; otherwise the generic ERROR description is used.
							setStatusText(context.getString(R.string.error_message, error));
						}
						else
						{
							showCacheStatus(CacheItem.State.ERROR);
						}

						// Any failure hides the progress bar and refreshes the menu so Download
						// can be offered again when the state allows.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
}
