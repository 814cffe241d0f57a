package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.res.AssetFileDescriptor;

/**
 * (Skeleton.)
 */
public class AssetInfoTask extends InfoFetchTask<AssetFileDescriptor> {
    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
