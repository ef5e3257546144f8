/*
 * Measures and lays out the cards only in the collapsed arrangement, and hands taps to a
 * CustomAnimatorAdapter. That adapter moves the cards itself, reading the select position, gap
 * sizes, show height and scroll delegate from here. addCard keeps the holder list in the same
 * order as the child views. onMeasure and onLayout share one formula, so the measured height ends
 * exactly at the last card's bottom.
 */
package se.obvonia.customui.cardstackview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of cards. Collapsed, each card is laid out below the visible part (its LayoutParams
 * mMinHeight) of the one before, pulled up by two overlap gaps so that they overlap. A tap on a
 * card goes to the animator adapter, which expands it (the card moves to the top, the others to a
 * stack at the bottom, getOverlapGapsCollapse() apart) or collapses the stack again.
 */
public class CustomCardStackView extends ViewGroup {

    public static final int DEFAULT_SELECT_POSITION = -1;
    public static final int ANIMATION_STATE_START = 0;
    public static final int ANIMATION_STATE_END = 1;

    /** The scroll position of the stack's content. */
    public interface ScrollDelegate {
        int getViewScrollY();
    }

    /** One card: its view, told when an animation of it ends. */
    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** state is ANIMATION_STATE_START or _END; willBeSelect tells whether the card is now the selected one. */
        public void onAnimationStateChange(int state, boolean willBeSelect) {
        }
    }

    public static class LayoutParams extends MarginLayoutParams {
        /** The height of the card that shows when the stack is collapsed. */
        public int mMinHeight;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Kept in the same order as the child views; indexOf on it gives a tapped card's position.
     */
    private final List<ViewHolder> holders = new ArrayList<>();
    private final ScrollDelegate scrollDelegate = new ScrollDelegate() {
        @Override
        public int getViewScrollY() {
            return getScrollY();
        }
    };
    private CustomAnimatorAdapter animatorAdapter;
    /**
     * DEFAULT_SELECT_POSITION (-1) means no card is expanded.
     */
    private int selectPosition = DEFAULT_SELECT_POSITION;
    private int overlapGaps;
    private int overlapGapsCollapse;
    private int numBottomShow = 3;
    private int showHeight;

    public CustomCardStackView(Context context) {
        this(context, null);
    }

    public CustomCardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 this gives 16 px here and 40 px for the gap in the collapsed bottom stack.
        overlapGaps = Math.round(8 * density);
        overlapGapsCollapse = Math.round(20 * density);
    }

    public void setAnimatorAdapter(CustomAnimatorAdapter animatorAdapter) {
        this.animatorAdapter = animatorAdapter;
    }

    /** Adds a card at the end of the stack; minHeight is the part that shows when collapsed. */
    public void addCard(final ViewHolder holder, int minHeight) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.mMinHeight = minHeight;
        addView(holder.itemView, lp);
        holders.add(holder);
        holder.itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animatorAdapter != null) {
                    // The index is looked up at tap time, so it follows the holder's current place
                    // in the list; with no adapter set, taps do nothing.
                    animatorAdapter.itemClick(holder, holders.indexOf(holder));
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Height is measured unbounded, so each card reports its full content height, which
            // the last card is laid out with.
            measureChildWithMargins(child, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Example at density 2 with no padding or margins: three cards with mMinHeight 100,
            // the last measuring 300, give 100 + (100 - 32) + (300 - 32) = 436.
            height += lp.topMargin + (i == getChildCount() - 1 ? child.getMeasuredHeight() : lp.mMinHeight) - (i != 0 ? 2 * overlapGaps : 0);
        }
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        // Recomputed on every measure; it is the content height without padding.
        showHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Lays the cards out collapsed, as the animator adapter's collapse does. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int preY = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Each card after the first is pulled up by 2 * overlapGaps; in the example above the
            // cards start at 0, 68 and 136, and the last ends at 436, matching onMeasure.
            int childY = preY + lp.topMargin - (i != 0 ? 2 * overlapGaps : 0);
            int left = getPaddingLeft() + lp.leftMargin;
            child.layout(left, childY, left + child.getMeasuredWidth(), childY + child.getMeasuredHeight());
            // The next card is placed from this card's visible part, not from its full height.
            preY = childY + lp.mMinHeight;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Together with the generate methods, this makes every child carry these LayoutParams,
        // which the casts in onMeasure and onLayout rely on.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height come from the source, so such children start with mMinHeight 0.
        return new LayoutParams(p);
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }

    /** How many cards the bottom stack of an expanded card shows. */
    public int getNumBottomShow() {
        return numBottomShow;
    }

    /** The height of the bottom stack: its cards getOverlapGapsCollapse() apart, the last one showing its collapsed height. */
    public int getMinNeededStackSize() {
        // Example: five cards, numBottomShow 3, a gap of 40 and mMinHeight 100 give min(3, 4) = 3
        // and 2 * 40 + 100 = 180; with one card or none the result is 0.
        int stacked = Math.min(numBottomShow, getChildCount() - 1);
        if (stacked <= 0) {
            return 0;
        }
        return (stacked - 1) * overlapGapsCollapse + ((LayoutParams) getChildAt(0).getLayoutParams()).mMinHeight;
    }

    /** The height the cards are shown in. */
    public int getShowHeight() {
        return showHeight;
    }

    public int getOverlapGaps() {
        return overlapGaps;
    }

    public int getOverlapGapsCollapse() {
        return overlapGapsCollapse;
    }

    public ScrollDelegate getScrollDelegate() {
        return scrollDelegate;
    }
}
