/*
 * A settings screen with one choice: download episodes before playing, or stream them. The
 * activity hosts a fragment that builds the preferences from XML, and getPlayMode turns the stored
 * switch value into a PlayMode.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The settings screen: whether episodes are downloaded before they play or streamed.
 */
public class PodcastPreferences extends AppCompatActivity {
    /**
     * The key under which the default shared preferences store the switch.
     */
    static final String KEY_DOWNLOAD_BEFORE_PLAYING = "download_before_playing";

    /**
     * When nothing is stored yet, the value defaults to false, so the mode is STREAM.
     */
    static PlayMode getPlayMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DOWNLOAD_BEFORE_PLAYING, false)
                ? PlayMode.DOWNLOAD : PlayMode.STREAM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
        }
    }
}
