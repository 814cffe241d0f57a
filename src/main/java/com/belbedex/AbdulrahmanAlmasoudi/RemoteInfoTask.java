package com.belbedex.AbdulrahmanAlmasoudi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a remote file's information on its server without fetching it (an HTTP HEAD request):
 * the result is its size in bytes (-1 when the server doesn't tell), or null when it can't be had.
 */
public class RemoteInfoTask extends InfoFetchTask<String> {
    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            // Only the first URL is looked up.
            HttpURLConnection connection = NetworkUtils.connect(new URL(urls[0]));
            try {
                connection.setRequestMethod("HEAD");
                // Any status but 200 gives null. getContentLength gives -1 when the length is
                // missing or over Integer.MAX_VALUE.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getContentLength() : null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
