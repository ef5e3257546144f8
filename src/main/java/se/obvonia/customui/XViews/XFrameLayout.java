/*
 * Frame layout with two jobs: an optional region-driven background color and translation by a
 * fraction of its own size. The background color index comes from an XML attribute and is applied
 * from the activity intent's region; the view re-reads it and listens for EventBus region events
 * while its window is visible. The fraction setters store their value and translate immediately
 * once the view has a size. Before layout they register a single shared pre-draw listener that
 * re-applies both stored fractions.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XFrameLayout extends FrameLayout {

    private Region region;
    /**
     * Holds one slot, the background color index, or is null when the attribute is unset, so
     * setColors leaves the layout's own background alone.
     */
    private int[] colorIndexes;
    int[] attrIdxs = new int[]{R.styleable.XFrameLayout_regionColorBackground};
    /**
     * Stored even when it cannot yet be applied, so the pre-draw listener can read the latest
     * value.
     */
    private float yFraction = 0.0f;
    private float xFraction = 0.0f;
    /**
     * Shared by both fraction setters; while it is non-null, later calls before layout add no
     * second listener.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    public XFrameLayout(Context context) {
        super(context);
        init(context, null);
    }

    public XFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public XFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // -1 is the default, so an unset attribute can be detected and dropped below.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XFrameLayout, attrIdxs, -1);
        if (colorIndexes != null) {
            if (colorIndexes[0] == -1) colorIndexes = null;
        }
        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity activity = null;
        // Unwraps at most one ContextWrapper layer to find the activity; without one, the region
        // and background are left unchanged.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context realContext = ((ContextWrapper) context).getBaseContext();
            if (realContext instanceof Activity) {
                activity = (Activity) realContext;
            }
        }
        if (activity != null) {
            region = (Region) activity.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors() {
        if (colorIndexes == null) return;
        // The whole background becomes this single color; no state list is used here.
        setBackgroundColor(RegionColorExtractor.getColor(region, colorIndexes[0]));
    }

    public void onEventMainThread(NewRegionsFetchedEvent event) {
        // Only a view that already holds a region swaps it for the fetched copy with the same
        // regionId.
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent event) {
        // Takes the event's region unconditionally.
        region = event.region;
        onNewRegion();
    }

    private void onNewRegion() {
        setColors();
        invalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            // Refreshes the region from the intent on each show, and subscribes only while the
            // window is visible.
            findRegionAndSetColors(getContext());
            try {
                EventBus.getDefault().register(this);
            } catch (EventBusException e) {
                // already registered
            }
        } else {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * For example, setYFraction(0.5) on a 200-pixel-tall view translates it by 100 pixels. If it
     * is called before layout, the value is kept and applied on the first pre-draw.
     */
    public void setYFraction(float yFraction) {
        this.yFraction = yFraction;
        if (getHeight() == 0) {
            // Not laid out yet; apply once the size is known
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself before re-applying both axes, so it runs at
                        // most once per add. Returning true lets the frame draw.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        setXFraction(XFrameLayout.this.xFraction);
                        setYFraction(XFrameLayout.this.yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }
        // The product is recomputed from the current height, so a later resize needs another call
        // to keep the same fraction.
        setTranslationY(getHeight() * yFraction);

    }

    /**
     * The horizontal counterpart of setYFraction: for example, -1 on a 300-pixel-wide view
     * translates it by -300 pixels.
     */
    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;
        // When one axis is deferred, the shared listener also re-applies the other axis, so a call
        // that already translated it is simply repeated with the same stored value.
        if (getWidth() == 0) {
            // Not laid out yet; apply once the size is known
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        setXFraction(XFrameLayout.this.xFraction);
                        setYFraction(XFrameLayout.this.yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }
        // Uses the width at call time; the translation is not updated if the width changes later.
        setTranslationX(getWidth() * xFraction);

    }

    /**
     * Returns the stored fraction, which may not be applied yet if the view has not been laid out.
     */
    public float getYFraction() {
        return yFraction;
    }

    public float getXFraction() {
        return xFraction;
    }
}
