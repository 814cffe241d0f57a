package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.Consumer;

/**
 * What the tests share: the app's static state is cleared (Robolectric keeps statics between
 * tests), the podcast's host runs, and the list screen starts as the launcher starts it.
 */
final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * Run before each test. The broadcast manager is reset first so no receiver from the last test
     * hears this one. The host starts last, on the application it returns.
     */
    static Application prepareApp() throws Exception {
        // LocalBroadcastManager keeps one instance per process; the last test's receivers go with it.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static instance gone, the next getInstance call builds a fresh manager with no
        // receivers.
        instance.set(null, null);
        Podcast_1580493829_92059439d0_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1580494548_e64d8c5d2e_PlaylistManager.setCurrentPlaylist(null);
        AudioService.setPlaylist(null);
        // Both cache file names the tests touch, the shared one and the screen's older one, are
        // registered again with null.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast_1580493829_92059439d0_cache.dat", null);
        Application application = RuntimeEnvironment.getApplication();
        PodcastHostServer.start(application);
        return application;
    }

    /** Adds the podcast's four track arrays to an EXPAND intent, as the list sends them. */
    static Intent withTrackArrays(Intent expand) {
        String extra = "com.belbedex.AbdulrahmanAlmasoudi.PlaylistManager.extra.";
        return expand.putExtra(extra + "FILES_RES_ID", R.array.Podcast_1580493829_92059439d0_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Podcast_1580493829_92059439d0_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Podcast_1580493829_92059439d0_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Podcast_1580493829_92059439d0_track_types);
    }

    /** Starts the activity that the manifest's launcher intent names. */
    static ActivityController<Podcast_1580493829_92059439d0> launchList() {
        Application application = RuntimeEnvironment.getApplication();
        // The activity gets the launcher's own intent, with its action and category, as on a
        // device.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        return Robolectric.buildActivity(Podcast_1580493829_92059439d0.class, launch).setup();
    }

    /** Settles until the list shows the feed's episodes. */
    static Podcast_1580493829_92059439d0 launchLoadedList() {
        Podcast_1580493829_92059439d0 list = launchList().get();
        // The adapter is null until the feed loads. The result of the wait is ignored: on timeout
        // the list is still returned and later asserts fail. The extra settle lets work posted by
        // the load run.
        ServiceHost.settleUntil(() -> list.recyclerView.getAdapter() != null
                && list.recyclerView.getAdapter().getItemCount() > 0, 20000);
        ServiceHost.settle();
        return list;
    }

    /** Hands every local broadcast of the actions to heard, as the app's receivers get them. */
    static void listen(Consumer<Intent> heard, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter. This lets broadcasts that carry
        // the default category still reach heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.accept(intent);
            }
        }, filter);
    }

    /** The status text of the list's row at position, laid out as on a phone's screen. */
    static String rowStatus(Podcast_1580493829_92059439d0 list, int position) {
        RecyclerView recycler = list.recyclerView;
        // A RecyclerView makes view holders only when laid out, so without this the lookup returns
        // null. Only rows within the first 800 px can be read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.episode_status)).getText().toString();
    }

    /**
     * Takes the next started intent off the shadow's queue and starts that type with it, so the
     * extras the source sent reach the new activity.
     */
    static <T extends Activity> T nextStartedActivity(Activity from, Class<T> type) {
        Intent next = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
