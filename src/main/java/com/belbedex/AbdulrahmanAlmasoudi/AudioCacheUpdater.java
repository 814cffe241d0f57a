package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one
 * (action SET_DOWNLOADED: the entry KEY of the file AUDIO_CACHE_FILENAME is downloaded to PATH,
 * and pinned). It changes the map registered under that name, or the one saved in the file, saves
 * it, and broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY ...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and send no broadcast.
        if (!"com.belbedex.AbdulrahmanAlmasoudi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // The same foreground notification as AudioCacheSaver, shown before any file work.
        AudioCacheSaver.showNotification(this);
        String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.KEY");
        String path = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            // A registered map is changed in place, so whoever holds it sees the download;
            // otherwise the file is loaded into a new map, which is then registered.
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null) {
                // No delete listener, so entries trimmed here keep their files.
                cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                // A missing file starts an empty map.
                if (file.exists()) {
                    cache.load(file);
                }
                AudioCacheService.registerCache(fileName, cache);
            }
            cache.setDownloadPath(key, path);
            // Pinned, so trimming never drops it and isCached reports it; each of these calls
            // creates the entry if it is missing.
            cache.setPinned(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            // Saved at once, so the file holds the download even if the process ends afterwards.
            cache.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so receivers get KEY, PATH and the rest exactly as
        // sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
