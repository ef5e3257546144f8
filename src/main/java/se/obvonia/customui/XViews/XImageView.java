/*
 * Applies a region-driven SRC_ATOP color filter to an image view, its drawable and its background.
 * The region comes from the hosting activity's intent at construction and on every return to
 * visibility. It can also be replaced through setRegion or through EventBus events received while
 * the view is registered. A state list built from the four clickable color indexes is rebuilt on
 * each recolor. drawableStateChanged picks the color for the current state from that list and
 * reapplies it to all three targets.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XImageView extends AppCompatImageView {

    private static final String TAG = "XImageView";
    /**
     * Holds one index per entry of attrIdxs; only four slots are read, and there is no separate
     * drawable color.
     */
    private int[] colorIndexes;

    private Region region;
    private int regionID = -1;
    private ColorStateList tintList;

    int[] attrIdxs = new int[]{
            R.styleable.XImageView_regionColorEnabled,
            R.styleable.XImageView_regionColorDisabled,
            R.styleable.XImageView_regionColorPressed,
            R.styleable.XImageView_regionColorFocused
    };
    /**
     * Log tag used by debug; it defaults to TAG and setDebugTag can replace it.
     */
    private String tag;

    public XImageView(Context context) {
        super(context);
        tag = TAG;
        init(context, null);
    }

    public XImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tag = TAG;
        init(context, attrs);
    }

    public XImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tag = TAG;
        init(context, attrs);
    }

    public void setDebugTag(String name) {
        tag = name;
    }

    private void debug(String message) {
        Log.d(tag, message);
        if (getId() == R.id.imageView) {
            Log.d(tag, "ID = BORDER");
        } else if (getId() == R.id.imageView2) {
            Log.d(tag, "ID = TICKET BLOBB");
        } else if (getId() == R.id.imageView3) {
            Log.d(tag, "ID = ICON");
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // DEFAULT_BORDERLESS_INDEX is passed as the default index for this view's attributes.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XImageView, attrIdxs, RegionColorExtractor.DEFAULT_BORDERLESS_INDEX);
        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity act = null;
        // Resolve the hosting activity, possibly wrapped in a ContextWrapper
        if (context instanceof Activity) {
            act = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context ctx = ((ContextWrapper) context).getBaseContext();
            // Only a single ContextWrapper layer is unwrapped; otherwise act stays null and colors
            // wait for an event or setRegion.
            if (ctx instanceof Activity)
                act = (Activity) ctx;
        }
        if (act != null) {
            // A missing extra sets region to null before the colors are resolved.
            region = (Region) act.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors() {
        if (colorIndexes != null) {
            tintList = RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes));
            // Uses the state list's default color whenever the current drawable state has no
            // match.
            int color = tintList.getColorForState(getDrawableState(), tintList.getDefaultColor());
            tintView(color);
        }
    }

    private void tintView(int color) {
        // Filters the view itself as well as its drawable and background, so all three layers show
        // the same color.
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        Drawable image = this.getDrawable();
        if (image != null) {
            // mutate gives this view its own drawable state, so the filter does not spread to
            // other users of the same resource.
            image.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        Drawable background = this.getBackground();
        if (background != null) {
            background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintList != null) {
            // Recomputed on each state change, so pressing or disabling the view switches all
            // three layers to that state's color.
            int color = tintList.getColorForState(getDrawableState(), tintList.getDefaultColor());
            tintView(color);
        }
    }

    public void onEventMainThread(NewRegionsFetchedEvent event) {
        if (regionID != -1) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            regionID = region.regionId;
        }
        // Requires a current region, because its id is used to find the matching entry in the
        // fetched list.
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    /**
     * Sets the region directly and recolors; when the window becomes visible again, a region found
     * in the activity intent replaces it.
     */
    public void setRegion(Region reg) {
        region = reg;
        onNewRegion();
    }

    public void onEventMainThread(UpdateUIEvent e) {
        // Accepted without checks, including null.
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
                // A repeated VISIBLE call would register twice; EventBus throws for an existing
                // subscriber, and the exception is ignored.
                EventBus.getDefault().register(this);
            } catch (EventBusException ignored) {
            }
        } else {
            // Leaves the bus whenever the window is not visible, so hidden views get no region
            // events.
            EventBus.getDefault().unregister(this);
        }
    }
}
