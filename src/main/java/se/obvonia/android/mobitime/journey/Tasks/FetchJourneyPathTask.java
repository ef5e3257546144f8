/*
 * Downloads a journey's map path in the background and hands the outcome to a listener on the UI
 * thread. doInBackground loads the first URI, parses the bytes into a JourneyMapPath and wraps it
 * in a JourneyPathTaskResult. Any exception thrown on the way, parse errors included, is wrapped
 * instead, so the listener always gets a result object rather than an exception.
 */
package se.obvonia.android.mobitime.journey.Tasks;

import android.os.AsyncTask;

import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.journey.Models.JourneyPathTaskResult;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;

/** Fetches the map path of a journey (/cgi/mtc/jmp) and tells it on the UI thread. */
public class FetchJourneyPathTask extends AsyncTask<String, Void, JourneyPathTaskResult> {

    public interface IOnPathDownloaded {
        void onDownloaded(JourneyPathTaskResult result);
    }

    private final IOnPathDownloaded listener;

    public FetchJourneyPathTask(IOnPathDownloaded listener) {
        this.listener = listener;
    }

    @Override
    protected JourneyPathTaskResult doInBackground(String... uris) {
        // Only uris[0] is used; any further arguments are ignored.
        try {
            JourneyMapPath path = new JourneyMapPath(new ProtocolBufferInput(XConnector.load(uris[0], null)));
            return new JourneyPathTaskResult(JourneyPathTaskResult.RESULT_PATH, path);
        } catch (Exception e) {
            return new JourneyPathTaskResult(JourneyPathTaskResult.RESULT_ERROR, e);
        }
    }

    @Override
    protected void onPostExecute(JourneyPathTaskResult result) {
        listener.onDownloaded(result);
    }
}
