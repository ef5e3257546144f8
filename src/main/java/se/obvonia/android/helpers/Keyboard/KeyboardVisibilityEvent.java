/*
 * Adds a global layout listener to the activity's root view. It compares the visible window frame
 * with the view height and calls the listener only when the open state flips.
 */
package se.obvonia.android.helpers.Keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a listener when the soft keyboard of an activity opens or closes: the keyboard is taken to
 * be open while it covers more than a sixth of the window.
 */
public class KeyboardVisibilityEvent {

    public static void setEventListener(Activity activity, final KeyboardVisibilityEventListener listener) {
        final View root = activity.findViewById(android.R.id.content).getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visible = new Rect();
            // Starts false, so a first layout with the keyboard closed reports nothing.
            private boolean wasOpen;

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(visible);
                // More than a sixth covered counts as open. With a root height of 1800 and a
                // visible frame of 1000, 800 > 300, so the keyboard counts as open.
                boolean isOpen = root.getHeight() - visible.height() > root.getHeight() / 6;
                if (isOpen != wasOpen) {
                    wasOpen = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        });
    }
}
