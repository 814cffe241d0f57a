package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton.)
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
