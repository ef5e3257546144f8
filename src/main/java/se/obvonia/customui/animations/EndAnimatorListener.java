/*
 * Adapts a one-method interface to AnimatorListenerAdapter, so a lambda receives onAnimationEnd
 * while the other callbacks stay empty.
 */
package se.obvonia.customui.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener that only takes the end of the animation, as a lambda.
 */
public class EndAnimatorListener extends AnimatorListenerAdapter {

    public interface OnEnd {
        void onAnimationEnd(Animator animator);
    }

    private final OnEnd onEnd;

    public EndAnimatorListener(OnEnd onEnd) {
        this.onEnd = onEnd;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Passes the animator through; onEnd must not be null.
        onEnd.onAnimationEnd(animator);
    }
}
