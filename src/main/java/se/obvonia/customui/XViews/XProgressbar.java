/*
 * Colors a ProgressBar from the region found in the hosting activity's intent. Its background gets
 * a state list from the clickable color indexes and is retinted on each drawable state change. On
 * Lollipop and later, the indeterminate drawable gets a SRC_ATOP filter in the color from index
 * slot 4. The region is refreshed when the window becomes visible, through EventBus events while
 * the view is registered, and through setRegion.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XProgressbar extends ProgressBar {

    private static final String TAG = "XProgressbar";
    
    /**
     * One index per entry of attrIdxs, in the same order, so slot 4 is the regionColorText
     * attribute.
     */
    private int[] colorIndexes;

    private Region region;
    private int regionID = -1;
    /**
     * Null until setColors runs; it is reused by drawableStateChanged.
     */
    private ColorStateList colorStateList;

    /**
     * The color attributes are read from the XFloatingActionButton styleable, and init passes that
     * same styleable.
     */
    int[] attrIdxs = new int[]{
            R.styleable.XFloatingActionButton_regionColorEnabled,
            R.styleable.XFloatingActionButton_regionColorDisabled,
            R.styleable.XFloatingActionButton_regionColorPressed,
            R.styleable.XFloatingActionButton_regionColorFocused,
            R.styleable.XFloatingActionButton_regionColorText
    };
    private String tag;

    public XProgressbar(Context context) {
        super(context);
        tag = TAG;
        init(context, null);
    }

    public XProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tag = TAG;
        init(context, attrs);
    }

    public XProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tag = TAG;
        init(context, attrs);
    }

    public void setDebugTag(String name) {
        tag = name;
    }

    private void init(Context context, AttributeSet attrs) {
        // DEFAULT_MAIN_COLOR_INDEX is passed as the default index for these attributes.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XFloatingActionButton, attrIdxs, RegionColorExtractor.DEFAULT_MAIN_COLOR_INDEX);
        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity act = null;
        // Resolve the hosting activity, possibly wrapped in a ContextWrapper
        if (context instanceof Activity) {
            act = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context ctx = ((ContextWrapper) context).getBaseContext();
            // Only one ContextWrapper layer is unwrapped; without an Activity, colors wait for an
            // event or setRegion.
            if (ctx instanceof Activity)
                act = (Activity) ctx;
        }
        if (act != null) {
            // Region becomes null when the intent has no such extra.
            region = (Region) act.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors() {
        if (colorIndexes != null) {
            colorStateList = RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes));
            BrandHelper.tintBackground(this, colorStateList);
            // An index of -1 falls back to the main color index and is written back into the
            // array.
            colorIndexes[4] = colorIndexes[4] != -1 ? colorIndexes[4] : RegionColorExtractor.DEFAULT_MAIN_COLOR_INDEX;
            int selectedColor = RegionColorExtractor.getColor(region, colorIndexes[4]);
            // The filter is applied only on Lollipop and later; older versions get only the
            // background tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable d = getIndeterminateDrawable();
                if (d != null)
                    d.mutate().setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public void onEventMainThread(NewRegionsFetchedEvent event) {
        // Ignored when no region is set, because the lookup needs the current region's id.
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent e) {
        // Taken as given, even when it is null.
        region = e.region;
        onNewRegion();
    }

    private void onNewRegion() {
        setColors();
        invalidate();
    }

    public void setRegion(Region reg) {
        // A later return to visibility reloads the region from the activity intent and can
        // override this value.
        region = reg;
        onNewRegion();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Keeps the background color in step with pressed, focused or enabled changes.
        BrandHelper.tintBackground(this, colorStateList);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            findRegionAndSetColors(getContext());
            try {
                // Register throws for an already registered subscriber; repeated VISIBLE calls hit
                // that and it is ignored.
                EventBus.getDefault().register(this);
            } catch (EventBusException ignored) {
            }
        } else {
            // No region events are delivered while the window is hidden.
            EventBus.getDefault().unregister(this);
        }
    }
}
