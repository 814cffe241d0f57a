package com.belbedex.AbdulrahmanAlmasoudi;

import android.os.Environment;

/**
 * The download cache lives on external storage.
 */
final class StorageUtils {
    private StorageUtils() {
    }

    static boolean isExternalStorageAvailable() {
        // Only a writable mount counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
