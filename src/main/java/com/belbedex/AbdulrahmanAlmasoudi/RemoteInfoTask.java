package com.belbedex.AbdulrahmanAlmasoudi;

/**
 * (Skeleton.)
 */
public class RemoteInfoTask extends InfoFetchTask<String> {
    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        return null;
    }
}
