package com.belbedex.AbdulrahmanAlmasoudi;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a track's information off the main thread and hands the result to its listener;
 * a cancelled lookup hands on nothing.
 */
public abstract class InfoFetchTask<P> extends AsyncTask<P, Void, Object> {

    public interface Listener {
        void onResult(Object result);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;

    protected InfoFetchTask(Listener listener) {
        this.listener = listener;
    }

    /** A connection to url that gives up after the lookups' timeout. */
    static HttpURLConnection connect(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onResult(result);
    }
}
