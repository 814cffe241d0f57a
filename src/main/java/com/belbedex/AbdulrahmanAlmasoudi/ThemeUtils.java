package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme: the screens take their accent colour from the toolbar theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the current theme points to, or 0 when it is not set. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the final value. The resource id is 0 when that value is a
        // literal, such as an inline colour.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The accent colour that a theme style defines. */
    static TypedValue getResourceValue(Context context, int styleResId) {
        TypedValue value = new TypedValue();
        TypedArray array = context.obtainStyledAttributes(styleResId, new int[]{R.attr.colorAccent});
        array.getValue(0, value);
        // The array goes back to a pool and must not be used after this.
        array.recycle();
        return value;
    }

    static int getColorValue(TypedValue value) {
        // This is an ARGB colour only when the value is of a colour type.
        return value.data;
    }
}
