package com.belbedex.AbdulrahmanAlmasoudi;

/**
 * (Skeleton.)
 */
public class StreamInfoTask extends InfoFetchTask<String> {
    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        return null;
    }
}
