package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here, with Robolectric as the host: runs the podcast's host stand-in, launches
 * the activity that the manifest's MAIN/LAUNCHER intent names, lets it settle, plays the first
 * episode with the list's play button, prints what the screen shows and saves a picture of it as
 * target/screen.png; then opens the second episode, downloads it before it plays and shows that
 * screen as target/episode.png. Robolectric's ShadowMediaPlayer stands in for the audio device: it plays the
 * feed's episodes, whose media info is registered here. Run by the README's start command, not by
 * the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PodcastHostServer.start(application);
        int[] seconds = {3, 2, 4}; // episode1-3.mp3, as the feed gives them
        for (int n = 1; n <= 3; n++) {
            // ShadowMediaPlayer plays only sources given media info with addMediaInfo and rejects
            // others, so each played url needs an entry.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/episode" + n + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(seconds[n - 1] * 1000, 0));
        }
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ServiceHost.settle();
        activity.findViewById(R.id.play).performClick();
        ServiceHost.settle();
        show(activity, new File("target/screen.png"));

        // The second episode, downloaded before it plays (the setting), on its own screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean(PodcastPreferences.KEY_DOWNLOAD_BEFORE_PLAYING, true).commit();
        String url = "http://localhost:8765/episode2.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(0, null).makeDownloadPath(url)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Robolectric only records startActivity, so the episode screen is built here from the
        // recorded intent; Android would start it itself.
        Activity episode = Robolectric.buildActivity(Podcast_1580493829_92059439d0_Episode.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ServiceHost.settle();
        episode.findViewById(R.id.play).performClick();
        ServiceHost.settleUntil(() -> ServiceHost.get(AudioService.class).isPlayingCachedFile(), 20000);
        show(episode, new File("target/episode.png"));
    }

    /** Prints the texts on the screen, top to bottom, and saves the screen as a PNG. */
    static void show(Activity activity, File picture) throws Exception {
        View screen = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getClass().getSimpleName() + " ----");
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- saved " + picture + " ----");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
