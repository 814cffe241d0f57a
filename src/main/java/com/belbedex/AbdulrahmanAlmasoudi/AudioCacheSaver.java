package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton.)
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
