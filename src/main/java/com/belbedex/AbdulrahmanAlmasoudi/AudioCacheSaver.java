package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (AudioCacheService.registerCache) to that file in
 * the app's files folder, and broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Goes to the foreground before any file work, so the requirement is met even when the
        // save takes a while.
        showNotification(this);
        String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
        // Only a map registered under this name can be saved; without one, the result is ERROR.
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                // Written under the same name in the app's files folder, which is where
                // AudioCacheLoader reads it from.
                cache.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Receivers filter on the SAVED or ERROR suffix.
        Intent broadcast = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** A service started with startForegroundService must show a notification while it works. */
    static void showNotification(Service service) {
        // startForeground rejects id 0, and a resource id is never 0. On Android 8 and later, the
        // "audio_cache" channel must already exist for the notification to show.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.saving_downloads))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }
}
