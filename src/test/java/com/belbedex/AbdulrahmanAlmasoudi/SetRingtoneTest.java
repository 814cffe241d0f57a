/*
 * Tests the ringtone service through Robolectric. Each test makes a ringtone request, waits for
 * the service's broadcast answer in `answers`, then checks the system's default sound for that
 * type and the media row behind it. setUp registers the in-memory MediaStoreProvider for the media
 * authority and marks external storage mounted, so the service has a place to write its copied
 * file and a provider for its row. Answers pile up in arrival order, so the nth request of a test
 * is read back as answers.get(n - 1).
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Every action and extra name used with the service starts with this.
     */
    private static final String PREFIX = "com.belbedex.AbdulrahmanAlmasoudi.SetRingtoneService.";
    /**
     * Holds every RINGTONE_SET or ERROR broadcast in the order it arrived. JUnit makes a new test
     * instance per test, so the list starts empty each time.
     */
    private final List<Intent> answers = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.prepareApp();
        MediaStoreProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The listener is registered before any request is made, so no answer can be sent before
        // it exists.
        AppTestSupport.listen(answers::add, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    /**
     * Runs services and the main looper through ServiceHost until at least count answers have
     * arrived, and fails after 20 seconds. It returns the count-th answer, counting from 1:
     * answer(3) returns answers.get(2).
     */
    private Intent answer(int count) {
        assertTrue(ServiceHost.settleUntil(() -> answers.size() >= count, 20000));
        return answers.get(count - 1);
    }

    @Test
    public void eachTypeMakesTheEpisodeThatSound() throws Exception {
        Podcast_1580493829_92059439d0 list = AppTestSupport.launchLoadedList();
        AudioItem episode = ((PodcastAdapter) list.recyclerView.getAdapter()).getItem(0);
        // Reads the expected bytes from the served episode file, named by the url's last segment:
        // an url ending in episode1.mp3 maps to stubs/podcast/episode1.mp3.
        byte[] audio = Files.readAllBytes(new File("stubs/podcast", Uri.parse(episode.url).getLastPathSegment()).toPath());
        // This app's configuration keeps the menu entries off, so the list screen's setAsRingtone is called as they would.
        Method setAsRingtone = list.getClass().getDeclaredMethod("setAsRingtone", int.class, int.class);
        setAsRingtone.setAccessible(true);
        // The three arrays are read together by index, so types[i] must sit beside its own flag
        // column and its own public folder name.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            // Index 0 is the first episode. Answers accumulate across the loop, so the request at
            // step i is answer i + 1.
            setAsRingtone.invoke(list, 0, types[i]);

            assertEquals(PREFIX + "RINGTONE_SET", answer(i + 1).getAction());
            // The default uri must name an inserted media row. Querying it returns all of that
            // row's stored columns.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                row.moveToFirst();
                // The provider keeps values as given, so the flag is compared as the string
                // "true".
                assertEquals("true", row.getString(row.getColumnIndex(flags[i])));
                assertEquals(episode.title, row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                File file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
                assertEquals(folders[i], file.getParentFile().getName());
                assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
            }
        }
    }

    @Test
    public void audioThatCantBeHadAnswersError() {
        // Nothing is served at this path, so fetching the audio cannot succeed.
        AudioItem missing = new AudioItem("http://localhost:8765/missing.mp3", "Gone", "", AudioItem.TrackType.AUDIO);
        // Starts the service directly with its three extras, so no list screen is needed.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", missing)
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));

        Intent answer = answer(1);
        assertEquals(PREFIX + "ERROR", answer.getAction());
        assertEquals("Error: http://localhost:8765/missing.mp3",
                answer.getStringExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ERROR_MESSAGE"));
        // A failed request must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
