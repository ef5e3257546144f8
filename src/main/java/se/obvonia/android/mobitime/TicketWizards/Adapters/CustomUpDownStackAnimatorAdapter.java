/*
 * Animates the cards of a CustomCardStackView between two layouts. In the expanded layout, the
 * clicked card moves to the top of the visible area, and the other cards either collapse into a
 * short stack near the bottom or move to the show height. In the collapsed layout, every card
 * returns to its laid-out position with overlap. itemClick toggles the shared expanded flag and
 * calls initAnimatorSet before the base expand or collapse step, and the two animator-set methods
 * fill the shared mSet with ObjectAnimators on View.Y. Below Ice Cream Sandwich, views are placed
 * directly and the holder is told the animation has ended.
 */
package se.obvonia.android.mobitime.TicketWizards.Adapters;

import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import se.obvonia.customui.XViews.XRelativeLayout;
import se.obvonia.customui.animations.EndAnimatorListener;
import se.obvonia.customui.cardstackview.CustomAnimatorAdapter;
import se.obvonia.customui.cardstackview.CustomCardStackView;

public class CustomUpDownStackAnimatorAdapter extends CustomAnimatorAdapter {
    /**
     * Chooses between collapse and expand on the next itemClick; flipped there and also settable
     * through setExpanded.
     */
    private boolean expanded;
    /**
     * When true, getDuration returns 0, so the animations finish at once.
     */
    private boolean noDuration;

    public CustomUpDownStackAnimatorAdapter(CustomCardStackView customCardStackView) {
        super(customCardStackView);
    }

    /**
     * @param noDuration The animation should only take 0 ms
     */
    public void setNoDuration(boolean noDuration) {
        this.noDuration = noDuration;
    }

    public void setExpanded(boolean newExpanded) {
        expanded = newExpanded;
    }

    @Override
    protected void itemExpandAnimatorSet(final CustomCardStackView.ViewHolder holder, int position) {
        View view = holder.itemView;
        view.clearAnimation();

        // Targets are in scrolled coordinates, so the scroll offset is added to reach the top of
        // the visible area below the padding; scrollY 200 and paddingTop 16 give y = 216.
        int topScroll = mCardStackView.getScrollY();
        int y = topScroll + mCardStackView.getPaddingTop();

        // Create animation for clicked view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ObjectAnimator a = ObjectAnimator.ofFloat(view, View.Y, view.getY(), y);
            mSet.play(a);
        } else {
            view.setY(y);
            holder.onAnimationStateChange(CustomCardStackView.ANIMATION_STATE_END, true);
        }

        // Create animation for global bottom cards
        int topStackOfBottomItems = mCardStackView.getMinNeededStackSize();
        // startTop is where the bottom stack begins: the view height minus the space the stacked
        // cards need, so height 1000 and a needed size of 120 give 880.
        int startTop = mCardStackView.getHeight() - topStackOfBottomItems;

        int totalChildCount = mCardStackView.getChildCount();

        // i walks all children, while j counts only the non-selected ones given a slot, so the
        // first getNumBottomShow of them are stacked and the rest take the other branch.
        for (int i = 0, j = 0; i < totalChildCount; i++) {
            if (i != mCardStackView.getSelectPosition()) {
                final ViewGroup child = (ViewGroup) mCardStackView.getChildAt(i);
                child.clearAnimation();

                if (j < mCardStackView.getNumBottomShow()) {
                    // Each stacked card sits j collapse gaps below startTop; with a gap of 20 the
                    // first three land at 880, 900 and 920 plus the scroll.
                    int height = topScroll + startTop + getCollapseStartTop(j);
                    j++;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        ObjectAnimator b = ObjectAnimator.ofFloat(child, View.Y, child.getY(),
                                height);

                        // After the increment, j == 1 marks the first stacked card; only it gets a
                        // listener that turns its override color off when the whole set ends.
                        if (j == 1)
                            mSet.addListener(new EndAnimatorListener(animator -> {
                                if (child instanceof XRelativeLayout) {
                                    ((XRelativeLayout)child).setOverrideColor(false, 0);
                                }
                            }));
                        mSet.playTogether(b);
                    } else {
                        child.setY(height);
                        holder.onAnimationStateChange(CustomCardStackView.ANIMATION_STATE_END, false);
                    }
                } else {
                    // Cards beyond the bottom-stack count go to the show height plus scroll.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        ObjectAnimator b = ObjectAnimator.ofFloat(child, View.Y, child.getY(),
                                mCardStackView.getShowHeight() + topScroll);
                        mSet.play(b);
                    } else {
                        child.setY(mCardStackView.getShowHeight() + topScroll);
                        holder.onAnimationStateChange(CustomCardStackView.ANIMATION_STATE_END, false);
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(CustomCardStackView.ViewHolder holder, int position) {
        // && binds tighter than ||, so clicks are ignored while the set runs, or when already
        // expanded with a single child.
        if (mSet != null && mSet.isRunning() || (expanded && mCardStackView.getChildCount() == 1))
            return;
        initAnimatorSet();

        if (expanded) {
            onItemCollapse(holder);
            expanded = false;
        }
        else {
            onItemExpand(holder, position);
            expanded = true;
        }

        // If only the expanded card left. Go to final state.
        if (mCardStackView.getChildCount() == 1) {
            mSet.end();
            expanded = true;
        }
    }

    @Override
    protected int getCollapseStartTop(int i) {
        // Linear offset: bottom card i sits i collapse gaps below the start of the bottom stack.
        return i * mCardStackView.getOverlapGapsCollapse();
    }

    @Override
    protected void itemCollapseAnimatorSet(final CustomCardStackView.ViewHolder holder) {
        // preY is the bottom edge of the previous card, starting at the top padding; each card's
        // target is that edge plus its top margin.
        int preY = mCardStackView.getPaddingTop();
        // Subtracting the delegate's scroll offset turns layout positions into on-screen targets.
        int offsetY = mCardStackView.getScrollDelegate().getViewScrollY();

        for (int i = 0; i < mCardStackView.getChildCount(); i++) {
            final ViewGroup child = (ViewGroup) mCardStackView.getChildAt(i);

            // The override color is turned on for every card here; the expand path turns it off
            // again only on the first bottom card.
            if (child instanceof XRelativeLayout) {
                ((XRelativeLayout)child).setOverrideColor(true, 0);
            }
            child.clearAnimation();
            CustomCardStackView.LayoutParams lp = (CustomCardStackView.LayoutParams) child.getLayoutParams();
            int childY = preY + lp.topMargin;
            // Every card after the first is pulled up by two overlap gaps; preY 300, topMargin 10
            // and a gap of 15 give 310 - 30 = 280.
            if (i != 0) {
                childY -= 2*mCardStackView.getOverlapGaps();
            }

            float destY = childY - offsetY;
            // Targets scrolled above the top are clamped to 0.
            if (destY < 0)
                destY = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ObjectAnimator b = ObjectAnimator.ofFloat(child, View.Y, child.getY(), destY);
                mSet.playTogether(b);
            } else {
                child.setY(destY);
                holder.onAnimationStateChange(CustomCardStackView.ANIMATION_STATE_END, false);
            }
            // The next card starts below this card's minimum height, measured from its unclamped
            // position.
            preY = childY + lp.mMinHeight;
        }
    }

    @Override
    public int getDuration() {
        return noDuration ? 0 : super.getDuration();
    }
}
