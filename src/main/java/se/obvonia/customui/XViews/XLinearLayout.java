/*
 * Gives a LinearLayout a region-based background color and translation set as fractions of its own
 * size. The background index comes from one layout attribute, and a missing attribute leaves the
 * background untouched. The region is read from the activity intent at construction and on each
 * return to visibility, and EventBus events swap it while the view is registered. The x and y
 * fraction setters convert a fraction into a pixel translation. If the layout has no size yet,
 * they defer through a single shared pre-draw listener that reapplies both axes before the first
 * draw.
 */
package se.obvonia.customui.XViews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XLinearLayout extends LinearLayout {

    private int[] colorIndexes;

    private Region region;
    /**
     * Last requested vertical fraction, kept so a deferred pre-draw pass can apply it once the
     * height is known.
     */
    private float yFraction = 0;
    private float xFraction = 0;
    /**
     * At most one pending listener is shared by both axes; null means none is installed.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    int[] attrIdxs = new int[]{R.styleable.XLinearLayout_regionColorBackground};


    public XLinearLayout(Context context) {
        super(context);
        init(context, null);
    }

    public XLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public XLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // A default index of -1 means an absent attribute stays -1 instead of being replaced by a
        // color.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XLinearLayout, attrIdxs, -1);
        // With no background index, colorIndexes is dropped so that setColors never overwrites a
        // background set elsewhere.
        if (colorIndexes != null && colorIndexes[0] == -1) {
            colorIndexes = null;
        }

        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity act = null;
        // Resolve the hosting activity, possibly wrapped in a ContextWrapper
        if (context instanceof Activity) {
            act = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context ctx = ((ContextWrapper) context).getBaseContext();
            // Unwraps just one ContextWrapper level.
            if (ctx instanceof Activity)
                act = (Activity) ctx;
        }
        if (act != null) {
            // A missing extra gives a null region before the background color is resolved.
            region = (Region) act.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors() {
        if (colorIndexes != null) {
            // Only slot 0 exists, since attrIdxs has a single entry.
            int linearLayoutBackground = RegionColorExtractor.getColor(region, colorIndexes[0]);
            setBackgroundColor(linearLayoutBackground);
        }
    }

    public void onEventMainThread(NewRegionsFetchedEvent event) {
        // The region id is needed to pick the replacement from the fetched list, so without a
        // current region nothing happens.
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent e) {
        // Replaces the region unconditionally, null included.
        region = e.region;
        onNewRegion();
    }

    private void onNewRegion() {
        setColors();
        invalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            findRegionAndSetColors(getContext());
            try {
                // EventBus throws when the view is already registered, for example after repeated
                // VISIBLE calls; the catch absorbs that.
                EventBus.getDefault().register(this);
            } catch (EventBusException ignored) {
            }
        } else {
            // Unregisters whenever the window is hidden or gone.
            EventBus.getDefault().unregister(this);
        }
    }

    public void setYFraction(float fraction) {
        this.yFraction = fraction;

        // Height is 0 before layout, so a translation computed now would always be 0; the request
        // is stored and applied at the next pre-draw instead.
        if (getHeight() == 0) {
            // If the x setter already installed a listener, that one will reapply both fractions,
            // so no second listener is added.
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself first so it runs once. It then re-reads the
                        // fields of both axes, so the latest fractions set before drawing win.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        setXFraction(XLinearLayout.this.xFraction);
                        setYFraction(XLinearLayout.this.yFraction);
                        // Returning true lets this frame draw with the new translation in place.
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }

            return;
        }

        // Example: with a height of 400 px and a fraction of -0.5, translationY is -200, moving
        // the layout up by half its height.
        float translationY = getHeight() * fraction;
        setTranslationY(translationY);
    }

    public void setXFraction(float fraction) {
        this.xFraction = fraction;

        // Mirrors setYFraction, but the width decides whether to defer.
        if (getWidth() == 0) {
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        // If the width is still 0 here, setXFraction installs a new listener, and
                        // the layout retries on the next pre-draw.
                        setXFraction(XLinearLayout.this.xFraction);
                        setYFraction(XLinearLayout.this.yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }

            return;
        }

        // Example: with a width of 300 px and a fraction of 1, translationX is 300, shifting the
        // layout one full width to the right.
        float translationX = getWidth() * fraction;
        setTranslationX(translationX);
    }

    /**
     * Returns the stored fraction, not the current translation divided by the height.
     */
    public float getYFraction() {
        return this.yFraction;
    }

    public float getXFraction() {
        return this.xFraction;
    }
}
