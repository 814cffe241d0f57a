package com.belbedex.AbdulrahmanAlmasoudi;

import android.os.AsyncTask;

/**
 * Looks up a track's information off the main thread and hands the result to its listener;
 * a cancelled lookup hands on nothing.
 */
public abstract class InfoFetchTask<P> extends AsyncTask<P, Void, Object> {

    public interface Listener {
        void onResult(Object result);
    }

    private final Listener listener;

    protected InfoFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onResult(result);
    }
}
