package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;

/**
 * Names of the app's screens, as listed in the activity_000_classes array.
 */
final class ActivityUtils {
    private ActivityUtils() {
    }

    /** The class name at index in activity_000_classes, or "" when the index is not in it. */
    static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative index, or one at or past the array's length, gives the empty string instead
        // of an exception.
        return (index >= 0 && index < names.length) ? names[index] : "";
    }
}
