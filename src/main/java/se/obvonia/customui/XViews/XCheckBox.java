/*
 * Check box whose button tint and text color follow a region's palette. It reads per-state color
 * indexes from XML attributes, takes the region from the hosting activity's intent and recolors.
 * It re-reads the region and subscribes to the default EventBus whenever its window becomes
 * visible, and unsubscribes when hidden. Region events replace the region and recolor.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XCheckBox extends AppCompatCheckBox {
    private Region region;
    /**
     * Slots follow the attrIdxs order: 0 enabled, 1 disabled, 2 pressed, 3 focused, 4 text. A
     * value of -1 in slot 4 is replaced by the default text index.
     */
    private int[] colorIndexes;
    int[] attrIdxs = new int[]{
            R.styleable.XCheckBox_regionColorEnabled,
            R.styleable.XCheckBox_regionColorDisabled,
            R.styleable.XCheckBox_regionColorPressed,
            R.styleable.XCheckBox_regionColorFocused,
            R.styleable.XCheckBox_regionColorText
    };

    public XCheckBox(Context context) {
        super(context);
        init(context, null);
    }

    public XCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Unset attributes fall back to the accent index rather than the button index used by
        // XButton.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XCheckBox, attrIdxs, RegionColorExtractor.DEFAULT_ACCENT_INDEX);
        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity activity = null;
        // Unwraps at most one ContextWrapper layer to find the activity; without one, neither the
        // region nor the colors change.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context realContext = ((ContextWrapper) context).getBaseContext();
            if (realContext instanceof Activity) {
                activity = (Activity) realContext;
            }
        }
        if (activity != null) {
            // A missing extra leaves the region null, and setColors still runs with it.
            region = (Region) activity.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors() {
        if (colorIndexes == null) return;
        // The state list from slots 0 to 3 tints the check mark through the support tint API,
        // which follows state changes without a drawableStateChanged override.
        setSupportButtonTintList(RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes)));
        // The default is written back into slot 4, so later recolors reuse it.
        colorIndexes[4] = colorIndexes[4] != -1 ? colorIndexes[4] : RegionColorExtractor.DEFAULT_TEXT_INDEX;
        int c = RegionColorExtractor.getColor(region, colorIndexes[4]);
        // The derived disabled color takes the first slot and c fills the other three.
        setTextColor(BrandHelper.createStateList(RegionColorExtractor.getDisabledColor(c), c, c, c));

    }

    public void onEventMainThread(NewRegionsFetchedEvent event) {
        // Only a view that already holds a region looks up the fetched copy by its regionId.
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent event) {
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
            // Refreshes the region from the intent when shown, and listens for region events only
            // while visible.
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
}
