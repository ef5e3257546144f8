/*
 * Holding the button down schedules a repeating runnable that clicks while the view stays enabled
 * and pressed; lifting or cancelling the touch removes it.
 */
package se.obvonia.customui.XViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An image button that, held down, clicks again and again until it is let go or disabled.
 */
public class XAutoClickImageButton extends XImageButton {

    private static final long FIRST_DELAY = 500, REPEAT_DELAY = 100;

    private final Runnable autoClick = new Runnable() {
        @Override
        public void run() {
            // Stops by itself once the view is no longer pressed, even if no UP or CANCEL reaches
            // onTouchEvent.
            if (isEnabled() && isPressed()) {
                performClick();
                postDelayed(this, REPEAT_DELAY);
            }
        }
    };

    public XAutoClickImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The first repeat comes at 500 ms and then one every 100 ms: held for one second, the
            // button clicks at 500, 600, 700, 800, 900 and 1000 ms, six times.
            postDelayed(autoClick, FIRST_DELAY);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            cancelPendingAutoClicks();
        }
        return super.onTouchEvent(event);
    }

    /** Stops the clicks of a held button. */
    public void cancelPendingAutoClicks() {
        removeCallbacks(autoClick);
    }
}
