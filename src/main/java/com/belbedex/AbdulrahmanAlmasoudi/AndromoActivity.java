package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, shows its title in the toolbar (the theme's
 * action bar) and navigates Up to the parent screen named in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before anything looks up a view. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** Simple class names of the screens of this part of the app; the first other than this one is the parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclass views exist only after this call, so the toolbar setup below always runs after
        // the layout is set.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // The theme may supply no action bar; then neither the Up arrow nor hiding applies.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only on a detail screen that also has a parent to go back to.
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called by the screens once they have inflated their menu into menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when the framework accepts it and the screen asks for it; showMenu
        // false hides an inflated menu.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /** Colours picked from the toolbar image; -1 where there is none. */
    protected void onToolbarSwatchReady(int lightVibrantSwatch, int vibrantSwatch) {
    }

    /** Ads that wait for the screen to settle are loaded here. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here, and only when the screen says a parent is reachable;
        // every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentChecker.findParent(this);
            // findParent gives a simple class name, so the app's package is put in front to form
            // the full class name.
            Intent intent = new Intent().setClassName(this, getPackageName() + "." + parent);
            // CLEAR_TOP finishes the screens above an existing parent instead of stacking a new
            // copy; SINGLE_TOP reuses that instance instead of recreating it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This screen is finished too, so Back from the parent does not return here.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    static class ParentChecker {
        /** The first screen of the activity's list other than itself, or null. */
        static String findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                String self = activity.getClass().getSimpleName();
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    // The list may include the screen itself; it is skipped so a screen is never
                    // its own parent.
                    if (!self.equals(name)) {
                        return name;
                    }
                }
            }
            // Activities that are not AndromoActivity, and lists that are empty or hold only this
            // screen, have no parent.
            return null;
        }

        /** The navigation style is the same for every screen of this app. */
        boolean isReachable(Activity activity, String navigationStyle) {
            // navigationStyle plays no part; the list alone decides.
            return findParent(activity) != null;
        }
    }
}
