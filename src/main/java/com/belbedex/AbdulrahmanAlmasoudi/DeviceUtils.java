package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;

/**
 * Screen facts for the grid layout.
 */
final class DeviceUtils {
    private DeviceUtils() {
    }

    /** A tablet has a smallest width of 600 dp or more. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
