/*
 * Button whose background and text colors follow a region's palette. Construction reads per-state
 * color indexes from XML attributes, then takes the region from the hosting activity's intent and
 * recolors. Each time the window becomes visible it repeats that lookup and subscribes to the
 * default EventBus, and it unsubscribes when hidden. Region events replace the region and recolor,
 * index setters change one slot and recolor, and every drawable state change re-applies the stored
 * background list. Colors added through addColorOverride replace individual resolved colors on the
 * next recolor.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.util.IntegerMap;

public class XButton extends AppCompatButton {
    private ColorStateList colorStateList;
    private Region region;
    /**
     * Slots follow the attrIdxs order: 0 enabled, 1 disabled, 2 pressed, 3 focused, 4 text. A
     * value of -1 in slot 4 means unset and is replaced by the default button text index in
     * setColors.
     */
    private int[] colorIndexes;
    /**
     * Maps a color index to a literal color that wins over the region's color for that index;
     * setColors reads both positive and negated keys.
     */
    private IntegerMap colorOverrides = new IntegerMap();
    int[] attrIdxs = new int[]{
            R.styleable.XButton_regionColorEnabled,
            R.styleable.XButton_regionColorDisabled,
            R.styleable.XButton_regionColorPressed,
            R.styleable.XButton_regionColorFocused,
            R.styleable.XButton_regionColorText
    };

    public XButton(Context context) {
        super(context);
        init(context, null);
    }

    public XButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Unset attributes fall back to the button default index; setColors returns early whenever
        // this array is null.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XButton, attrIdxs, RegionColorExtractor.DEFAULT_BUTTON_INDEX);
        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity activity = null;
        // Unwraps at most one ContextWrapper layer, so a view inflated with a wrapped activity
        // context still finds its activity. With no activity, the region and colors are left as
        // they were.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context realContext = ((ContextWrapper) context).getBaseContext();
            if (realContext instanceof Activity) {
                activity = (Activity) realContext;
            }
        }
        if (activity != null) {
            // If the intent has no region, null is stored and setColors still runs with it.
            region = (Region) activity.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    public void setEnabledColorIndex(int index) {
        try {
            // Any exception from this write or from the recolor is printed and not rethrown.
            colorIndexes[0] = index;
            setColors();
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEnabledTextColorIndex(int index) {
        try {
            colorIndexes[4] = index;
            setColors();
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the color; it shows on the next setColors call, for example from an index
     * setter, a region event or the window becoming visible.
     */
    public void addColorOverride(int index, int color) {
        colorOverrides.put(index, color);
    }

    private void setColors() {
        if (colorIndexes == null) return;
        // Overrides are keyed by color index; a negated index overrides the secondary/disabled color
        int[] colors = RegionColorExtractor.resolveClickableColors(region, colorIndexes);
        // For example, with slot 0 = 7, an override under key 7 replaces the enabled color and one
        // under key -7 replaces colors[1].
        if (colorOverrides.containsKey(colorIndexes[0])) colors[0] = (Integer) colorOverrides.get(colorIndexes[0]);
        if (colorOverrides.containsKey(-colorIndexes[0])) colors[1] = (Integer) colorOverrides.get(-colorIndexes[0]);
        colorStateList = RegionColorExtractor.createColorStateList(colors);
        // Writing the default back into slot 4 means later calls keep it, and
        // setEnabledTextColorIndex(-1) resets the text to the default.
        colorIndexes[4] = colorIndexes[4] == -1 ? RegionColorExtractor.DEFAULT_BUTTON_TEXT_INDEX : colorIndexes[4];
        final int textColorIndex = colorIndexes[4];
        int c = RegionColorExtractor.getColor(region, textColorIndex);
        // Text overrides use the same keying: the text index replaces c, and its negation replaces
        // the derived disabled color.
        c = colorOverrides.containsKey(textColorIndex) ? (Integer) colorOverrides.get(textColorIndex) : c;
        int disColor = RegionColorExtractor.getDisabledColor(c);
        disColor = colorOverrides.containsKey(-textColorIndex) ? (Integer) colorOverrides.get(-textColorIndex) : disColor;
        // The derived disabled color goes in the first slot and c in the other three.
        setTextColor(BrandHelper.createStateList(disColor, c, c, c));
        BrandHelper.tintBackground(this, colorStateList);
    }

    /**
     * EventBus delivers onEventMainThread methods on the main thread. Only a view that already
     * holds a region swaps it for the freshly fetched copy with the same regionId.
     */
    public void onEventMainThread(NewRegionsFetchedEvent event) {
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent event) {
        // Takes the event's region unconditionally, even when the view had none before.
        region = event.region;
        onNewRegion();
    }

    private void onNewRegion() {
        setColors();
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Re-applies the stored list on each state change, such as pressed, focused or enabled, so
        // the tint keeps matching the current state.
        BrandHelper.tintBackground(this, colorStateList);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            // Re-reading the intent here picks up a region set while the view was hidden. The
            // subscription lasts only while the window is visible.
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
