package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Looks up an asset file's information from its descriptor, which it then closes: the result is
 * its size in bytes (-1 when unknown).
 */
public class AssetInfoTask extends InfoFetchTask<AssetFileDescriptor> {
    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // The length is read first, because the descriptor can't be used once it is closed.
        long length = files[0].getLength();
        try {
            files[0].close();
        } catch (IOException e) {
            // Closing a read-only descriptor can't lose anything.
        }
        // The result is boxed as a Long; AssetFileDescriptor reports -1 when the length is
        // unknown.
        return length;
    }
}
