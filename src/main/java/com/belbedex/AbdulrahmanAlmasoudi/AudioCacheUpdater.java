package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton.)
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
