/*
 * Tracks whether the app is in the foreground by counting started activities and by watching for
 * the UI-hidden memory trim. Each change is mirrored into MobiTimeApplication.isActive and its
 * foreground and background callbacks. The inBackground flag guards both directions, so each
 * change is reported once even when several signals arrive.
 */
package se.obvonia.android.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * Tells the application when it comes to the foreground (an activity resumes while it was in the
 * background) and when it leaves it (its UI is hidden, or no activity is started any more).
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Starts true, so the first activity to resume counts as entering the foreground.
     */
    private boolean inBackground = true;
    /**
     * The number of activities between onActivityStarted and onActivityStopped.
     */
    private int started;

    @Override
    public void onActivityResumed(Activity activity) {
        if (inBackground) {
            inBackground = false;
            MobiTimeApplication.isActive = true;
            MobiTimeApplication.instance.applicationDidEnterForeground(activity);
        }
    }

    private void enterBackground() {
        if (!inBackground) {
            inBackground = true;
            MobiTimeApplication.isActive = false;
            MobiTimeApplication.instance.applicationDidEnterBackground();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero so an unmatched stop cannot make the count negative. With two started
        // activities, two stops are needed before the app goes to the background.
        if (--started <= 0) {
            started = 0;
            enterBackground();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Other trim levels are ignored; only UI_HIDDEN marks the app's UI as no longer visible.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            enterBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
