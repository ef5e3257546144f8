/*
 * Base for read tasks: subclasses implement readSync, and doInBackground calls it and maps any
 * exception to null, so the listener cannot tell a failure from a null result.
 */
package se.obvonia.android.mobitime.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Reads stored data: off the UI thread with execute(), telling the listener on the UI thread
 * (with null when the read failed), or blocking with readSync().
 */
public abstract class ReadDataTask extends AsyncTask<Void, Void, Object> {

    public interface IOnDataFetched {
        void onDataFetched(Object data, Bundle metaData);
    }

    private final IOnDataFetched listener;

    protected ReadDataTask(IOnDataFetched listener) {
        this.listener = listener;
    }

    /** Reads the data on the calling thread. */
    public abstract Object readSync() throws Exception;

    @Override
    protected Object doInBackground(Void... params) {
        try {
            return readSync();
        } catch (Exception e) {
            // The exception is neither logged nor passed on; it only becomes null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object data) {
        if (listener != null) {
            // metaData is always null here, and a null listener means the result is dropped.
            listener.onDataFetched(data, null);
        }
    }
}
