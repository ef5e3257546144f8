/*
 * Base for timetable screens: subclasses set rid and time, then call loadTimetable. It starts the
 * loading animation and parses the resource into timetable on a worker thread, then calls the
 * subclass's onTimetableLoaded on that same thread. A load or parse failure, or an exception from
 * onTimetableLoaded, stops the animation and shows a notification dialog; accepting that dialog
 * closes the screen through onAccept.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Models.Timetable;

/**
 * A screen showing one timetable resource (rid): the current one or, for a positive time, the one
 * that follows it. It is read off the UI thread; when that fails the user is told and the screen
 * closes.
 */
public abstract class AbstractTimetableActivity extends ActivityX implements SimpleNotificationDialogFragment.IOnNotificationAccept {

    public static final int REQUEST_LOAD_FAILED = 20;

    protected ResourceIdentifier rid;
    protected long time;
    protected Timetable timetable;

    /** Reads the timetable, then calls onTimetableLoaded on the same worker thread. */
    protected void loadTimetable() {
        startLoadingAnimation();
        startThreadWithRunnable(() -> {
            try {
                // A positive time selects the resource stored under the NEXT_TIMETABLE key at that
                // time; otherwise the current resource is read, with time passed as is.
                timetable = new Timetable(time > 0
                        ? rid.getResourceForKey(rid.getKey(TimeTableContinentalDaySelectionActivity.NEXT_TIMETABLE), time)
                        : rid.getResource(time));
                onTimetableLoaded();
            } catch (Exception e) {
                e.printStackTrace();
                stopLoadingAnimation();
                runOnUiThread(() -> {
                    // The failure can arrive after the user has left, so the dialog is added only
                    // while the activity is neither finishing nor destroyed.
                    if (!isActivityDestoyedOrFinishing()) {
                        getSupportFragmentManager().beginTransaction()
                                .add(new SimpleNotificationDialogFragment(null, getString(R.string.tr_16_769), REQUEST_LOAD_FAILED), "load_failed")
                                .commitAllowingStateLoss();
                    }
                });
            }
        }, true);
    }

    /** Shows the loaded timetable; runs on the worker thread. */
    protected abstract void onTimetableLoaded() throws Exception;

    @Override
    public void onAccept(int request) {
        if (request == REQUEST_LOAD_FAILED) {
            finish();
        } else {
            super.onAccept(request);
        }
    }
}
