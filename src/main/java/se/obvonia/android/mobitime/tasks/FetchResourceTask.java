/*
 * AsyncTask that looks up the region's type-0 identifier for the first name, fetches its bytes and
 * runs them through preProcess on the worker thread. Any exception, including the 404 raised for
 * missing bytes, is returned as the result instead of thrown. onPostExecute routes such a result
 * to onError and any other value to onSuccess, on the UI thread.
 */
package se.obvonia.android.mobitime.tasks;

import android.os.AsyncTask;

import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.net.HttpException;

/**
 * Fetches a resource of the region by name and has it processed off the UI thread; the result or
 * the error is told on the UI thread. A resource the server does not have is a 404.
 */
public class FetchResourceTask extends AsyncTask<String, Void, Object> {

    public interface IOnPreProcess {
        Object process(byte[] bytes) throws Exception;
    }

    public interface IOnDownloaded {
        void onSuccess(Object result);

        void onError(Exception e);
    }

    private final int region;
    private final IOnPreProcess preProcess;
    private final IOnDownloaded downloaded;

    public FetchResourceTask(int region, IOnPreProcess preProcess, IOnDownloaded downloaded) {
        this.region = region;
        this.preProcess = preProcess;
        this.downloaded = downloaded;
    }

    @Override
    protected Object doInBackground(String... names) {
        try {
            // Only names[0] is used; any further names are ignored.
            byte[] bytes = ResourceIdentifier.getIdentifier(region, 0, names[0]).getResource();
            if (bytes == null) {
                throw new HttpException(404);
            }
            return preProcess.process(bytes);
        } catch (Exception e) {
            // Because errors travel as the result, a preProcess that itself returns an Exception
            // object is also reported through onError.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            downloaded.onError((Exception) result);
        } else {
            downloaded.onSuccess(result);
        }
    }
}
