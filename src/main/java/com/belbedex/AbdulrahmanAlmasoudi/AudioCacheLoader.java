package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved in the file FILENAME of the app's files folder, registers it under
 * that name (AudioCacheService.registerCache) and broadcasts LOADED, or FILE_NOT_FOUND or ERROR;
 * each with the FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME");
        // Resolves in the app's private files folder; the name must not contain a path separator.
        File file = getFileStreamPath(fileName);
        // This stays FILE_NOT_FOUND when there is no such file, and nothing is registered.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            // With no delete listener, entries trimmed during the load leave the map, but their
            // files stay on disk.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            try {
                cache.load(file);
                // The map is registered only after a full load, so a half-read map is never found
                // under this name.
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result is the action's last part, so receivers can filter separately for LOADED,
        // FILE_NOT_FOUND and ERROR.
        Intent broadcast = new Intent("com.belbedex.AbdulrahmanAlmasoudi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.FILENAME", fileName);
        // Passed back unchanged for the receiver to act on; false when the request had none.
        broadcast.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
