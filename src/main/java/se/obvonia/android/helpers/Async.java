/*
 * Static helpers that run work on a shared cached thread pool, post work to the main thread, and
 * start or stop the loading animation of ActivityX screens.
 */
package se.obvonia.android.helpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.obvonia.android.mobitime.baseActivities.ActivityX;

/**
 * Runs work off the UI thread and hands results back to it.
 */
public class Async {

    /**
     * A cached pool makes a new thread whenever none is idle, so submitted tasks do not queue
     * behind one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so posted runnables run on the UI thread in the order they were
     * posted.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public static void startWithRunnable(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        UI.post(runnable);
    }

    public static void startLoadingAnimation(Activity activity) {
        // Activities that are not ActivityX are ignored.
        if (activity instanceof ActivityX) {
            ((ActivityX) activity).startLoadingAnimation();
        }
    }

    public static void stopLoadingAnimation(Activity activity) {
        if (activity instanceof ActivityX) {
            ((ActivityX) activity).stopLoadingAnimation();
        }
    }
}
