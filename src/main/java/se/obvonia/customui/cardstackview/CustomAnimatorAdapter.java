/*
 * Drives the expand and collapse of a card stack. itemClick is left to the subclass. onItemExpand
 * and onItemCollapse update the stack's selected position, let the subclass fill mSet through the
 * abstract builders, add an end listener and start the set. The builders are expected to call
 * initAnimatorSet first, because mSet is shared between runs and each run adds its listener to
 * whatever set mSet holds.
 */
package se.obvonia.customui.cardstackview;

import android.animation.AnimatorSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import se.obvonia.customui.animations.EndAnimatorListener;

/**
 * Moves the cards of a CustomCardStackView when one is tapped: a subclass fills mSet with the
 * animators of an expand (the tapped card is selected) or a collapse, and this class runs it.
 */
public abstract class CustomAnimatorAdapter {

    public static final int ANIMATION_DURATION = 400;

    protected CustomCardStackView mCardStackView;
    protected AnimatorSet mSet;

    public CustomAnimatorAdapter(CustomCardStackView cardStackView) {
        mCardStackView = cardStackView;
    }

    /** Starts an empty set for the next expand or collapse. */
    protected void initAnimatorSet() {
        mSet = new AnimatorSet();
        mSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // Taken from getDuration, so a subclass can change the 400 ms for every animator in the
        // set.
        mSet.setDuration(getDuration());
    }

    /** Selects the card at the position and runs the expand animation. */
    protected void onItemExpand(final CustomCardStackView.ViewHolder holder, int position) {
        // Set before the builder runs, so the expand animators can read the new selection from the
        // stack.
        mCardStackView.setSelectPosition(position);
        itemExpandAnimatorSet(holder, position);
        mSet.addListener(new EndAnimatorListener(animator -> holder.onAnimationStateChange(CustomCardStackView.ANIMATION_STATE_END, true)));
        mSet.start();
    }

    /** Clears the selection and runs the collapse animation. */
    protected void onItemCollapse(final CustomCardStackView.ViewHolder holder) {
        // Built before the selection is cleared, so the collapse animators still see the card that
        // was expanded.
        itemCollapseAnimatorSet(holder);
        mCardStackView.setSelectPosition(CustomCardStackView.DEFAULT_SELECT_POSITION);
        mSet.addListener(new EndAnimatorListener(animator -> holder.onAnimationStateChange(CustomCardStackView.ANIMATION_STATE_END, false)));
        mSet.start();
    }

    /** Told by the stack when the card at the position is tapped. */
    public abstract void itemClick(CustomCardStackView.ViewHolder holder, int position);

    protected abstract void itemExpandAnimatorSet(CustomCardStackView.ViewHolder holder, int position);

    protected abstract void itemCollapseAnimatorSet(CustomCardStackView.ViewHolder holder);

    /** The offset of the i-th card of the bottom stack from the stack's top. */
    protected abstract int getCollapseStartTop(int i);

    public int getDuration() {
        return ANIMATION_DURATION;
    }
}
