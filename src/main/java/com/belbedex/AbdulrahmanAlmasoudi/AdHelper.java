package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ads around the screens. STAND-IN: the ad network is not part of this build, so no banner or
 * interstitial is ever shown; loadBanner and reset do nothing and startActivity opens the screen
 * at once, as it does when no interstitial is due.
 */
final class AdHelper {
    private AdHelper() {
    }

    /** Would fill the layout with a banner. */
    static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would restart the interstitial counter when the user returns to a screen. */
    static void reset() {
    }

    /** Opens the screen of andromoIntent; with an ad network, an interstitial may come first. */
    static void startActivity(Activity activity, AndromoIntent andromoIntent) {
        // The screen opens at once with no interstitial, so this works the same as calling
        // startActivity on the activity directly.
        activity.startActivity(andromoIntent.intent);
    }
}
