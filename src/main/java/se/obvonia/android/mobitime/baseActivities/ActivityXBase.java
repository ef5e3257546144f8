/*
 * Shows message dialogs from any thread: Async posts building the dialog to the UI thread, and the
 * dialog is dropped when its activity is already finishing.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.mobitime.R;

/**
 * Base of the app's activities: message dialogs that may be asked for from any thread.
 */
public class ActivityXBase extends AppCompatActivity {

    /**
     * Shows the message without a title.
     */
    public static void showDialog(Context context, String message) {
        showDialog(context, null, message);
    }

    /** Shows a message with an OK button on the UI thread, unless the activity is closing. */
    public static void showDialog(final Context context, final String title, final String message) {
        Async.runOnUiThread(() -> {
            // Checked when the runnable runs, not when it is posted, so a screen that finished
            // meanwhile is skipped; a context that is not an Activity is never checked.
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            new AlertDialog.Builder(context, R.style.Dialog_Theme)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.tr_0_0, (dialog, which) -> dialog.dismiss())
                    .show();
        });
    }
}
