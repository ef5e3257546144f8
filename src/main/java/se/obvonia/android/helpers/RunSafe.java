/*
 * Sets a view's content description from a string resource, and does nothing for a null view.
 */
package se.obvonia.android.helpers;

import android.view.View;

import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * Marks views with a content description, so that UI automation can find them by text.
 */
public class RunSafe {

    public static void setDebugContentDescription(int stringId, View view) {
        if (view != null) {
            view.setContentDescription(MobiTimeApplication.instance.getString(stringId));
        }
    }
}
