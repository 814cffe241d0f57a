package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an episode's audio the device's ringtone, notification sound or alarm sound: copies it
 * (from the web, a file or the app's assets) into the public folder for that kind of sound, enters
 * it in the MediaStore as that kind and sets it with RingtoneManager. Answers with the local
 * broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.belbedex.AbdulrahmanAlmasoudi.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing type stays -1 and makes store throw, which is answered with ERROR.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
        Intent result;
        try {
            // A missing item fails with a RuntimeException and is answered with ERROR as well.
            Uri uri = store(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, for example a NullPointerException, so their class
            // name is shown instead.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.belbedex.AbdulrahmanAlmasoudi.extra.ERROR_MESSAGE", getString(R.string.error_message, message));
        }
        // A receiver's filter must list CATEGORY_DEFAULT, since every category of the intent has
        // to be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the item's audio into the public folder for the type and returns its MediaStore entry. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs returns false for a folder that already exists, so the existing folder is checked
        // first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        File file = new File(dir, new File(Uri.parse(item.url).getPath()).getName());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown extension gives a null MIME type, which is stored as null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // Only the flag of the chosen type is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The path decides whether the entry goes to the internal or the external audio table.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        return uri;
    }

    /** The audio of a remote item from its server, of an asset from the playlist's folder, else of a file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            // A remote item is read straight from its URL.
            return new URL(item.url).openStream();
        }
        if (item.isAssetFile()) {
            // The folder is prefixed only when it is non-empty. For example "talks" and "ep.mp3"
            // give "talks/ep.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        return new FileInputStream(Uri.parse(item.url).getPath());
    }
}
