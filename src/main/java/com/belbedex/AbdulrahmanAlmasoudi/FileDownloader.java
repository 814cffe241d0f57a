package com.belbedex.AbdulrahmanAlmasoudi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads an episode's url (FROM_URI) into the cache file TO_PATH, one at a time, and tells
 * AudioCacheService and the screens how it goes with local broadcasts: DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). Each
 * broadcast carries the extras of the request it answers. A CANCEL for a url ends its download,
 * whether it is running or still waiting.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.belbedex.AbdulrahmanAlmasoudi.FileDownloader.broadcast.";
    private static final String EXTRA = "com.belbedex.AbdulrahmanAlmasoudi.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** The time of the latest CANCEL for each url; it ends the downloads asked for before it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, not queued behind the download it ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        if (ACTION_CANCEL.equals(intent.getAction()) || uri == null || path == null) {
            return;
        }
        File file = new File(path);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            if (isCancelled(intent, uri)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                broadcast(intent, "DOWNLOADED");
                return;
            }
            broadcast(intent, "DOWNLOADING");
            connection = NetworkUtils.connect(new URL(uri));
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_response, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, getString(R.string.download_error_type, mimeType));
                return;
            }
            long total = Math.max(connection.getContentLength(), 0);
            if (!copy(intent, uri, connection.getInputStream(), part, total)) {
                part.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException(getString(R.string.unable_to_save_file, path));
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            part.delete();
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Copies the body into part with PROGRESS broadcasts; false when a cancel stopped it. */
    private boolean copy(Intent intent, String uri, InputStream in, File part, long total) throws IOException {
        part.getParentFile().mkdirs();
        long done = 0;
        long lastProgress = 0;
        broadcastProgress(intent, 0, total);
        try (InputStream input = in; OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                if (isCancelled(intent, uri)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = System.currentTimeMillis();
                    broadcastProgress(intent, done, total);
                }
            }
        }
        broadcastProgress(intent, done, Math.max(total, done));
        return !isCancelled(intent, uri);
    }

    private boolean isCancelled(Intent intent, String uri) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, result));
    }

    private static Intent result(Intent request, String result) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
