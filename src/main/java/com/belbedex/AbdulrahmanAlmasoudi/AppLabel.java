package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;

/**
 * The app's label, which shared texts fall back to.
 */
final class AppLabel {
    private AppLabel() {
    }

    static int getResId(Context context) {
        // This is 0 when the manifest gives the label as plain text instead of a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of resId, or the app's label when resId is not a string. */
    static String getText(Context context, int resId) {
        // Ids of 0 or below name no resource, so the label loaded from the package is used.
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
