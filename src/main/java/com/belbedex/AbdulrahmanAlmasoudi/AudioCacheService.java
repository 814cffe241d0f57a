/*
 * Keeps a map of downloaded audio entries for one named cache file at a time, and runs its
 * downloads, saves and loads through separate helper services whose outcomes come back as local
 * broadcasts. Callers bind to it or send it action intents; requests update the current
 * AudioCacheMap and may start FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater with extras. Four inner receivers apply the replies to the map and
 * re-broadcast them under this service's own actions. The current map is swapped by file name
 * through a static registry that outlives the service, and status changes stamp a time that
 * decides whether a save is due. A foreground notification stays up while downloads are counted as
 * active; when the count drops to zero, a due save starts and the notification is removed.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Static registry of maps by cache file name, shared by every instance and kept after
	 * onDestroy. It is created lazily as a ConcurrentHashMap by registerCache, so it stays null
	 * until the first registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads holding the foreground notification. Each showForegroundNotification
	 * adds one, and each finished, failed or cancelled download that is released subtracts one. It
	 * is clamped back to 0 if it would go below.
	 */
	private int activeDownloads;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Keys (download URIs) with a download in flight. It is created on first use and set back to
	 * null whenever it becomes empty, so every reader checks it for null first.
	 */
	private Set<String> downloadingNames;
	/**
	 * Name of the save now running, or "" when none. startSave ignores a second request for the
	 * same name, and the saver receiver ignores results whose name does not match it.
	 */
	private String pendingSaveName;
	/**
	 * Name of the load now running, or "" when none; loadFile and the loader receiver check it in
	 * the same way as the pending save name.
	 */
	private String pendingLoadName;
	/**
	 * Name of the file the current map belongs to; "" means the map is unnamed, and such a map is
	 * never saved because startSave rejects an empty name.
	 */
	private String currentFileName = "";
	/**
	 * When non-empty, this file is loaded as soon as the running save ends, whether the save
	 * succeeded, was cancelled or failed; loadFile clears it once that load has started.
	 */
	private String queuedFileName = "";
	/**
	 * changeTime and savedTime are wall-clock millis. A save is only needed while changeTime is
	 * later than savedTime. A finished save counts from the time it started (saveStartTime), so
	 * changes made while it runs are saved by the next one.
	 */
	private long changeTime;
	private long savedTime;
	private long saveStartTime;
	/**
	 * Given to every map this service creates or adopts. It turns each delete outcome into a
	 * DELETED broadcast or, on failure, an ERROR broadcast that carries a readable message.
	 */
	private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onFileDeleted(String key, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(key, filePath);
			}
			else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Starts as an unnamed map holding up to getMaxCacheSize() entries; onCreate replaces it only
	 * if it is null or the shared EMPTY map.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), fileDeleteListener);
	private AudioCacheController.StatusListener externalStatusListener;
	/**
	 * Attached to the current map, so that any status change stamps changeTime and makes
	 * isSaveNeeded true until a save that started after it has finished. The change is then
	 * broadcast, and passed to the external listener when one is set.
	 */
	private AudioCacheController.StatusListener internalStatusListener = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.State status) {
			changeTime = System.currentTimeMillis();
			broadcastStatusChanged(key, status);
			if (externalStatusListener != null) {
				externalStatusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration needs it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Capacity passed to every AudioCacheMap this service builds.
	 */
	static int getMaxCacheSize() {
		return 1024;
	}

	/**
	 * Counts one more active download and puts the service in the foreground. Every download uses
	 * the same non-zero id, so concurrent downloads share one notification, and progress updates
	 * replace it in place.
	 */
	private void showForegroundNotification(Notification notification) {
		final int NOTIFICATION_ID = R.id.audio_download_notification; //can't be 0
		++activeDownloads;
		startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * With a live instance, this saves at once and only if something changed. Without one, it
	 * starts the service with SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME, so onStartCommand
	 * applies the same check to currentFileName.
	 */
	static void requestSaveCache(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		}
		else {
			Intent saveIntent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ONLY_IF_CHANGED", true);
			context.startService(saveIntent);
		}
	}

	/**
	 * An empty or null key is ignored, and a null map removes the key. Registering another map
	 * under an existing name replaces the old one.
	 */
	public static void registerCache(String key, AudioCacheMap cacheMap) {
		if (key == null || key.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps != null) {
			if (cacheMap != null) {
				cacheMaps.put(key, cacheMap);
			}
			else {
				cacheMaps.remove(key);
			}
		}
	}

	/**
	 * Writes a "notfound_<name>" flag to the private "AudioCacheService" preferences;
	 * mergeAndDelete reads it so that it never tries to load that file again. apply() writes in
	 * the background, so the flag may reach disk after this returns.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		//save it to preferences
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}

	/**
	 * The saver intent carries only the file name, so the map is registered under that name just
	 * before the saver starts. Repeating the name of the running save does nothing. A different
	 * name replaces pendingSaveName and saveStartTime, so only the newest save's SAVED reply is
	 * taken.
	 */
	private void startSave(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(pendingSaveName)) {
			return;
		}
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(fileName, cache);
		saveIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME", fileName);
		pendingSaveName = fileName;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * Makes the map for fileName current. If none is registered under that name, it builds an
	 * empty map and optionally copies the outgoing (unnamed) entries into it. Then it registers it
	 * and asks the loader to read the file. When the loader's LOADED for the current file arrives,
	 * the receiver calls this again with merging on, taking whatever map is registered under the
	 * name by then.
	 */
	private void setCurrentFile(String fileName, boolean mergeCurrent) {
		AudioCacheMap newCache = findCache(fileName);
		if (newCache == null) {
			AudioCacheMap unnamedCache = cache;
			cache = new AudioCacheMap(getMaxCacheSize(), fileDeleteListener);
			// The first switch away from the unnamed cache keeps its entries in the named map.
			if (mergeCurrent && unnamedCache != null) {
				cache.mergeFrom(unnamedCache);
			}
			cache.setStatusListener(internalStatusListener);
			registerCache(fileName, cache);
			// The loader answers by broadcast, later on the main thread, so currentFileName is set
			// below well before the receiver compares the answer against it.
			loadFile(fileName);
		}
		else {
			// An adopted map gets this service's listeners, so its changes stamp changeTime and
			// are broadcast like those of a map built here.
			newCache.setFileDeleteListener(fileDeleteListener);
			newCache.setStatusListener(internalStatusListener);
			// The outgoing entries are merged only when asked for, and never when the registered
			// map is already the current one, so a map is never merged into itself.
			if (mergeCurrent && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		currentFileName = fileName;
	}

	/**
	 * Returns null for an empty or null key, and when nothing has been registered yet.
	 */
	public static AudioCacheMap findCache(String key) {
		if (key == null || key.length() <= 0) {
			return null;
		}
		if (cacheMaps != null) {
			return cacheMaps.get(key);
		}
		return null;
	}

	/**
	 * Saves the current map under currentFileName, but only when something changed since the last
	 * finished save. With an unnamed map, startSave returns without starting anything.
	 */
	private void saveIfChanged() {
		if (!isSaveNeeded()) {
			return; //no need to save cache if it isn't changed
		}
		startSave(currentFileName, cache);
	}

	/**
	 * Example: a change at 1000 ms and a save started at 1500 ms, then another change at 1700 ms.
	 * When that save finishes, savedTime becomes 1500, and 1700 > 1500 keeps a save due.
	 */
	private boolean isSaveNeeded() {
		return (changeTime > savedTime);
	}

	/**
	 * This always saves the map that is current now, under the given name. switchToFile calls it
	 * before swapping maps, so the outgoing map is the one saved.
	 */
	private void saveFile(String fileName) {
		startSave(fileName, cache);
	}

	/**
	 * The status travels as its enum constant name, and the entry key travels under the FILE
	 * extra.
	 */
	final void broadcastStatusChanged(String key, CacheItem.State status) {
		Intent intent = new Intent();
		intent.setAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.STATUS", status.name());
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The message goes with the key so that listeners can tie the error to one entry.
	 */
	final void broadcastErrorFor(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error with FILE set to "" and no message. It is used when there is no message to
	 * pass on or no entry to name, such as a failed load or save.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike the other key-based broadcasts, this one puts the name under FILENAME; it is sent for
	 * cancelled loads and saves.
	 */
	final void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when a requested download is skipped because the file is already on disk at savePath.
	 */
	private void broadcastAlreadyInCache(String key, String savePath) {
		Intent intent = new Intent();
		intent.setAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", key);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TO_PATH", savePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String savePath) {
		Intent intent = new Intent();
		intent.setAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", key);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TO_PATH", savePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String savePath) {
		Intent intent = new Intent();
		intent.setAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", key);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TO_PATH", savePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String savePath) {
		Intent intent = new Intent();
		intent.setAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", key);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TO_PATH", savePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent once a loaded file (or a merged one) has become part of the current map.
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Adding a key that is already present has no effect, so a key repeated while it downloads is
	 * tracked only once.
	 */
	private void markDownloading(String key) {
		if (downloadingNames == null) {
			downloadingNames = new ArraySet<>();
		}
		downloadingNames.add(key);
	}

	final boolean isDownloading(String key) {
		return (downloadingNames != null && key != null && downloadingNames.contains(key));
	}

	/**
	 * A plain download: an existing cached file is kept, and no PendingIntent is fired on
	 * completion.
	 */
	public boolean download(String uri, boolean autoplay) {
		return downloadFile(uri, false, autoplay, null);
	}

	/**
	 * Returns true when the request is already running, already satisfied or handed to the
	 * downloader, and returns false for an empty URI, a null cache or no network. Cached entries
	 * whose file still exists are reset to READY and reported without using the network. A cached
	 * entry whose file has gone missing is downloaded again, as if overwriteExisting were true.
	 */
	public boolean downloadFile(String uri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
		boolean alreadyDownloading = isDownloading(uri);
		if (alreadyDownloading) {
			return true;
		}
		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}
		if (!overwriteExisting && cache.isCached(uri)) {
			String path = cache.getFilePath(uri);
			if (new File(path).exists()) {
				cache.setState(uri, CacheItem.State.READY);
				broadcastAlreadyInCache(uri, path);
				return true;
			}
		}
		if (!NetworkUtils.isAvailable()) {
			return false;
		}
		// The entry is marked QUEUED before the downloader starts, so that cancelDownload can
		// already cancel it while it waits.
		setState(uri, CacheItem.State.QUEUED);
		File dirFile = new File(cache.getDirectory());
		// The cache directory must exist before a download path inside it is made; the result of
		// mkdirs is not checked.
		dirFile.mkdirs();
		String savePath = cache.makeDownloadPath(uri);
		cache.setDownloadPath(uri, savePath);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", uri);
		downloadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TO_PATH", cache.getFilePath(uri));
		downloadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY", autoplay);
		// AUDIO_CACHE_FILENAME lets the receivers tell, when the reply arrives, whether the
		// download still belongs to the current map or to a file that was switched away from.
		downloadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUDIO_CACHE_FILENAME", currentFileName); //designates the file this belongs to
		downloadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		downloadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.OVERWRITE", false);
		// Responses of type text/html are listed as unacceptable for an audio download.
		ArrayList<String> badMimeTypes = new ArrayList<>();
		badMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra(
				"com.belbedex.AbdulrahmanAlmasoudi.extra.UNACCEPTABLE_MIME_TYPES",
				badMimeTypes);
		// The notification goes up before the downloader starts, with empty text until the first
		// PROGRESS broadcast names the file. This call also adds to activeDownloads.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		startService(downloadIntent);
		// The key is tracked only after the downloader has been started; while it is tracked,
		// repeated requests return true at the top of this method.
		markDownloading(uri);
		return true;
	}

	/**
	 * Needs a non-empty URI, a cached entry and an available network, and in that case it returns
	 * true even if nothing is deleted. An existing file is deleted in the background; on success
	 * the entry is unpinned, reset to READY and reported, and on failure an error is broadcast. A
	 * file that is already gone is only unpinned and reset, with no broadcast.
	 */
	public boolean deleteFile(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && cache.isCached(fromUri)) {
			final String path = cache.getFilePath(fromUri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteComplete(boolean success) {
							if (success) {
								cache.setPinned(fromUri, false);
								cache.setState(fromUri, CacheItem.State.READY);
								broadcastDeleted(fromUri, path);
							}
							else {
								broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}
				else {
					cache.setPinned(fromUri, false);
					cache.setState(fromUri, CacheItem.State.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries can be cancelled. The downloader reports back with a
	 * CANCELLED broadcast, which FileDownloaderReceiver handles by marking the entry and releasing
	 * the foreground.
	 */
	public void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheItem.State status = cache.getState(uri);
			if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI", uri);
				cancelIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUDIO_CACHE_FILENAME", currentFileName); //designates the file this belongs to
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Asks the loader to read another cache file so that its entries can be merged into the
	 * current map and the file removed. It is skipped for the current file and for files already
	 * flagged as not found. The work finishes in the MERGE_AND_DELETE path of the loader receiver.
	 */
	public void mergeAndDelete(String fileNameToDelete) {
		if (fileNameToDelete.length() > 0) {
			boolean notFound = false;
			if (fileNameToDelete.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean("notfound_" + fileNameToDelete, false);
				}
			}
			if (!notFound && !fileNameToDelete.equals(currentFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME", fileNameToDelete);
				loadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * Example: current "a", switch to "b". The map for "a" is registered and saved under "a", and
	 * then "b" is adopted if registered, or else started empty and loaded. From an unnamed map,
	 * the switch instead keeps the unnamed entries by merging them into "b". The same name does
	 * nothing.
	 */
	public void switchToFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName != null && currentFileName.length() > 0) {
					registerCache(currentFileName, cache); //preserves it so we can switch back to it later
					saveFile(currentFileName);
				}
				else {
					setCurrentFile(fileName, true);
					return;
				}
			}
			setCurrentFile(fileName, false);
		}
	}

	/**
	 * Each accessor below passes the call to the current map and returns a neutral default ("",
	 * false, NONE, -1 or an empty item) when onDestroy has cleared it.
	 */
	public String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	public String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}

	public String getDownloadPath(String key) {
		if (cache != null) {
			return cache.getDownloadPath(key);
		}
		return "";
	}

	public boolean isCached(String uri) {
		if (cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}

	@Override
	public CacheItem.State getState(String key) {
		if (cache != null) {
			return cache.getState(key);
		}
		return CacheItem.State.NONE;
	}

	@Override
	public int getProgress(String key) {
		if (cache != null) {
			return cache.getProgress(key);
		}
		return -1;
	}

	public void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public void setProgressAndState(String key, int progress, CacheItem.State state) {
		if (cache != null) {
			cache.setProgressAndState(key, progress, state);
		}
	}
	public void setState(String key, CacheItem.State state) {
		if (cache != null) {
			cache.setState(key, state);
		}
	}
	public boolean hasEntry(String key) {
		if (cache != null) {
			return cache.hasEntry(key);
		}
		return false;
	}

	public CacheItem getCacheItem(String key) {
		if (cache != null) {
			return cache.getCacheItem(key);
		}
		return CacheItem.empty();
	}

	public void setPinned(String key, boolean newPinned) {
		if (cache != null) {
			cache.setPinned(key, newPinned);
		}
	}

	/**
	 * Binding hands out a ServiceBinder holding this instance. Because onUnbind returns true,
	 * Android calls onRebind when clients bind again.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * The builder is made once on the "audio_cache" channel and reused. Each build keeps whatever
	 * text and progress an earlier call set, unless a later call overrides them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The channel is created before any download can call startForeground, because Android O and
	 * later need it to exist. Each receiver is created and registered at most once, and the
	 * pending names are reset to "" so that no save or load is treated as running.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer already built a map; this only covers a null cache or the shared
		// EMPTY map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getMaxCacheSize(), fileDeleteListener);
		}
		// The listener is attached here so that changes are stamped and broadcast from the start,
		// even if no file is ever switched to.
		cache.setStatusListener(internalStatusListener);
		// FileDownloader reports its five stages through local broadcasts; all of them reach
		// FileDownloaderReceiver.
		if (downloaderReceiver == null) {
			final String ACTION_DOWNLOADED = "com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.DOWNLOADED";
			final String ACTION_PROGRESS = "com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.PROGRESS";
			final String ACTION_CANCELLED = "com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.CANCELLED";
			final String ACTION_ERROR = "com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.ERROR";
			final String ACTION_DOWNLOADING = "com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.DOWNLOADING";
			IntentFilter filter = new IntentFilter(ACTION_DOWNLOADED);
			filter.addAction(ACTION_DOWNLOADING);
			filter.addAction(ACTION_PROGRESS);
			filter.addAction(ACTION_CANCELLED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// AudioCacheSaver's results settle pendingSaveName and savedTime, and then start any
		// queued load.
		if (saverReceiver == null) {
			final String ACTION_SAVED = "com.belbedex.AbdulrahmanAlmasoudi.AudioCacheSaver.broadcast.SAVED";
			final String ACTION_CANCELLED = "com.belbedex.AbdulrahmanAlmasoudi.AudioCacheSaver.broadcast.CANCELLED";
			final String ACTION_ERROR = "com.belbedex.AbdulrahmanAlmasoudi.AudioCacheSaver.broadcast.ERROR";
			IntentFilter filter = new IntentFilter(ACTION_SAVED);
			filter.addAction(ACTION_CANCELLED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				pendingSaveName = "";
				localBroadcastManager.registerReceiver(saverReceiver, filter);
			}
		}
		// AudioCacheLoader's results settle pendingLoadName, or finish a merge-and-delete.
		if (loaderReceiver == null) {
			final String ACTION_LOADED = "com.belbedex.AbdulrahmanAlmasoudi.AudioCacheLoader.broadcast.LOADED";
			final String ACTION_NOTFOUND = "com.belbedex.AbdulrahmanAlmasoudi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			final String ACTION_CANCELLED = "com.belbedex.AbdulrahmanAlmasoudi.AudioCacheLoader.broadcast.CANCELLED";
			final String ACTION_ERROR = "com.belbedex.AbdulrahmanAlmasoudi.AudioCacheLoader.broadcast.ERROR";
			IntentFilter filter = new IntentFilter(ACTION_LOADED);
			filter.addAction(ACTION_NOTFOUND);
			filter.addAction(ACTION_CANCELLED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				pendingLoadName = "";
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
			}
		}
		// AudioCacheUpdater's results finish the bookkeeping for downloads that were tagged with
		// another cache file.
		if (updaterReceiver == null) {
			final String ACTION_SAVED = "com.belbedex.AbdulrahmanAlmasoudi.AudioCacheUpdater.broadcast.SAVED";
			final String ACTION_CANCELLED = "com.belbedex.AbdulrahmanAlmasoudi.AudioCacheUpdater.broadcast.CANCELLED";
			final String ACTION_ERROR = "com.belbedex.AbdulrahmanAlmasoudi.AudioCacheUpdater.broadcast.ERROR";
			IntentFilter filter = new IntentFilter(ACTION_SAVED);
			filter.addAction(ACTION_CANCELLED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Handles the action intents: START only makes sure the service is running, and SET_ITEM does
	 * nothing. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no FILENAME is given.
	 * START_NOT_STICKY stops Android from recreating the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.START")) { //successfully started (binder not needed)
			//do nothing
		}
		else if (action.equals("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ONLY_IF_CHANGED", false);
			// Example: ONLY_IF_CHANGED=true with nothing changed since the last finished save
			// skips the save; without that extra, the file is always saved.
			if (!onlyIfChanged || isSaveNeeded()) {
				saveFile(fileName);
			}
		}
		else if (action.equals("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		}
		else if (action.equals("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");
			boolean overwriteExisting = intent.getBooleanExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY_INTENT"); //null is an acceptable value
			downloadFile(uri, overwriteExisting, autoplay, autoplayIntent);
		}
		else if (action.equals("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");

			deleteFile(uri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The receivers are unregistered first, so no reply from a helper reaches this instance after
	 * this point. The last save runs after that; its map stays reachable through the static
	 * registry even though cache is cleared below. Clearing the listeners stops the detached map
	 * from calling back into this service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.setStatusListener(null);
			cache.setFileDeleteListener(null);
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Applies FileDownloader stages to the current map. A stage counts when its tag names the
	 * current file or the current map already has the key; every other stage is ignored here,
	 * apart from the hand-off of a finished download.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String sourceFileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUDIO_CACHE_FILENAME");
			// A null tag never matches, so an untagged stage counts only when the current map
			// already holds the key.
			boolean isCurrentFile = (sourceFileName != null && sourceFileName.equals(currentFileName));
			if ("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentFile || cache.hasEntry(key))) {
					String savePath = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TO_PATH");
					cache.setState(key, CacheItem.State.DOWNLOADING);
					markDownloading(key);
					broadcastDownloading(key, savePath);
				}
			}
			if ("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentFile || cache.hasEntry(key))) {
					String savePath = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TO_PATH");
					// A finished download is pinned and marked DOWNLOADED, and the status listener
					// then stamps changeTime so that the next save records it.
					cache.setPinned(key, true);
					cache.setState(key, CacheItem.State.DOWNLOADED);
					boolean initiatedPlay = intent.getBooleanExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY", false);
					if (initiatedPlay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is ignored, so a stale autoplay target
								// does not stop the rest of the bookkeeping.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// This must be computed before the key is removed below, because isDownloading
					// would then always be false.
					boolean releaseForeground = isCurrentFile || isDownloading(key);
					if (downloadingNames != null) {
						downloadingNames.remove(key);
						if (downloadingNames.isEmpty()) {
							downloadingNames = null;
						}
					}
					broadcastDownloaded(key, savePath);
					// When the last active download ends, a due save starts and the shared
					// notification is removed; no other path removes the notification.
					if (releaseForeground) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				//a download for another cache file is recorded in that file's map
				if (!isCurrentFile) {
					// The updater gets every original extra plus the file name, key and path, and
					// it records the download in that file's map. Its SAVED reply is handled by
					// AudioCacheUpdaterReceiver. If the current map also holds the key, the branch
					// above has already updated it and released the foreground.
					String savePath = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TO_PATH");
					if (sourceFileName != null && !sourceFileName.isEmpty() && key != null && !key.isEmpty() && savePath != null && !savePath.isEmpty()) {
						Intent updateIntent = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUDIO_CACHE_FILENAME", sourceFileName); //designates the file this belongs to
						updateIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.KEY", key);
						updateIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PATH", savePath);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentFile || cache.hasEntry(key))) {
					// Missing byte counts default to 0.
					long progress = intent.getLongExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.TO_PATH");
					//send notification to update the notification progress bar
					final int NOTIFICATION_ID = R.id.audio_download_notification; //can't be 0
					// Only the last path part is shown, for example "/x/y/a.mp3" gives "a.mp3". A
					// path with no '/' is split at '\\', and one with neither separator is shown
					// whole; a null path shows "".
					String filename = "";
					if (path != null) {
						int slash = path.lastIndexOf('/');
						if (slash < 0) {
							slash = path.lastIndexOf('\\');
						}
						if (slash < 0) {
							filename = path;
						}
						else {
							filename = path.substring(slash + 1);
						}
					}
					Notification updateNotification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Using the foreground notification's id replaces that notification instead of
					// adding a second one.
					notificationManager.notify(NOTIFICATION_ID, updateNotification);
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentFile || cache.hasEntry(key))) {
					cache.setState(key, CacheItem.State.ERROR);
					String message = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						// The downloader's message is passed on under this service's ERROR action;
						// without one, the generic error is sent.
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILE", key);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}
					// Unlike the DOWNLOADED branch, the key is untracked only when the foreground
					// is released.
					boolean releaseForeground = isCurrentFile || isDownloading(key);
					if (releaseForeground) {
						if (downloadingNames != null) {
							downloadingNames.remove(key);
							if (downloadingNames.isEmpty()) {
								downloadingNames = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentFile || cache.hasEntry(key))) {
					// The entry is kept with a CANCELLED state rather than removed, and the
					// foreground is released as on error.
					cache.setState(key, CacheItem.State.CANCELLED);
					boolean releaseForeground = isCurrentFile || isDownloading(key);
					if (releaseForeground) {
						if (downloadingNames != null) {
							downloadingNames.remove(key);
							if (downloadingNames.isEmpty()) {
								downloadingNames = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Finishes downloads whose tag named a cache file that was no longer current. A key still
	 * tracked is released from the foreground count here; a key already released by
	 * FileDownloaderReceiver only gets the DOWNLOADED broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PATH");
					boolean initiatedPlay = intent.getBooleanExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY", false);
					if (initiatedPlay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isDownloading(key)) {
						if (downloadingNames != null) {
							downloadingNames.remove(key);
							if (downloadingNames.isEmpty()) {
								downloadingNames = null;
							}
						}
						// The broadcast is sent before the count drops, so listeners hear of the
						// download before the notification can be removed.
						broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.KEY");
				// A cancelled or failed update for a tracked key releases it like a finished one,
				// but sends no broadcast.
				if (key != null && key.length() > 0 && isDownloading(key)) {
					if (downloadingNames != null) {
						downloadingNames.remove(key);
						if (downloadingNames.isEmpty()) {
							downloadingNames = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.KEY");
				if (key != null && key.length() > 0 && isDownloading(key)) {
					if (downloadingNames != null) {
						downloadingNames.remove(key);
						if (downloadingNames.isEmpty()) {
							downloadingNames = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Applies AudioCacheLoader results. A merge-and-delete load folds the loaded file into the
	 * current one. A plain load is used only if it is still for the current file and, for cancel,
	 * error and not-found results, only if it matches pendingLoadName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean merged = false;
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// Example: current "b", mergeAndDelete("a"). The map registered as "a"
							// takes in b's entries and becomes current, and it is registered as
							// "b". The file "a" is deleted and flagged not found, and "a" is
							// dropped from the registry.
							AudioCacheMap newCache = findCache(fileName);
							if (newCache != null) {
								newCache.setFileDeleteListener(fileDeleteListener);
								newCache.setStatusListener(internalStatusListener);
								if (newCache != cache && cache != null) {
									newCache.mergeFrom(cache);
								}
								cache = newCache;
								registerCache(currentFileName, cache); //preserves merged cache to be able to switch back to it
								// getFileStreamPath looks in the app's private files directory;
								// the delete result is ignored, since the not-found flag already
								// stops another attempt.
								File file = getFileStreamPath(fileName);
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onDeleteComplete(boolean success) {
										}
									}).execute(filePath);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								merged = true;
							}
						}
						// The stamp makes the merged map count as changed, so the next save writes
						// it under the current name.
						if (merged) {
							changeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName)) {
						setCurrentFile(fileName, true);
						if (fileName.equals(queuedFileName)) {
							queuedFileName = "";
						}
						changeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						pendingLoadName = "";
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingLoadName)) {
					broadcastCancelled(fileName);
					pendingLoadName = "";
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.MERGE_AND_DELETE", false);
				// For a merge-and-delete, a missing file is flagged so mergeAndDelete never asks
				// for it again; no error is broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(pendingLoadName)) {
					broadcastError();
					pendingLoadName = "";
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					//nothing to do
				}
				else if (fileName != null && fileName.equals(pendingLoadName)) {
					broadcastError();
					pendingLoadName = "";
				}
			}
		}
	}

	/**
	 * Applies AudioCacheSaver results for the running save only. Each of the three outcomes clears
	 * pendingSaveName and then starts the queued load, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					// Saving from saveStartTime, not from now, keeps changes made during the save
					// counted as unsaved.
					savedTime = saveStartTime;
					broadcastSaved(fileName);
					pendingSaveName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					broadcastCancelled(fileName);
					pendingSaveName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					broadcastError();
					pendingSaveName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.belbedex.AbdulrahmanAlmasoudi.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts the loader unless the name is empty or the same load is already running. A different
	 * name replaces pendingLoadName, so replies for the earlier load are then dropped. A queued
	 * load of the same name is taken as done.
	 */
	final void loadFile(String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		if (fileName.equals(pendingLoadName)) {
			return;
		}
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME", fileName);
		pendingLoadName = fileName;
		startService(loadIntent);
		if (fileName.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}
}
