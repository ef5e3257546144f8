/*
 * Edit text whose background, text and hint colors follow a region's palette. It reads six color
 * indexes from XML attributes, takes the region from the hosting activity's intent and builds a
 * state list for the background. drawableStateChanged applies that list: a shape background gets
 * the current state's color as its stroke, and any other background is tinted. The view re-reads
 * the region and subscribes to the default EventBus while its window is visible, and region events
 * trigger a recolor.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.util.ui.DrawUtils;

public class XEditText extends AppCompatEditText {

    private Region region;
    /**
     * Slots follow the attrIdxs order: 0 enabled, 1 disabled, 2 pressed, 3 focused, 4 text, 5
     * hint. A value of -1 in slots 4 or 5 means unset.
     */
    private int[] colorIndexes;
    /**
     * Built in setColors but only applied in drawableStateChanged, so it stays null until the
     * first recolor.
     */
    private ColorStateList backGroundTintList;
    int[] attrIdxs = new int[]{
            R.styleable.XEditText_regionColorEnabled,
            R.styleable.XEditText_regionColorDisabled,
            R.styleable.XEditText_regionColorPressed,
            R.styleable.XEditText_regionColorFocused,
            R.styleable.XEditText_regionColorText,
            R.styleable.XEditText_regionColorHint
    };

    public XEditText(Context context) {
        super(context);
        init(context, null);
    }

    public XEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Unset attributes fall back to the accent index.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XEditText, attrIdxs, RegionColorExtractor.DEFAULT_ACCENT_INDEX);
        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity activity = null;
        // Unwraps at most one ContextWrapper layer to reach the activity; without one, nothing is
        // recolored.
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

    /**
     * The attribute argument is a slot position from 0 to 5. An out-of-range value, or a null
     * array, throws inside the try, and the exception is printed and not rethrown.
     */
    public void setNewColorIndex(final int attribute, final int index) {
        try {
            colorIndexes[attribute] = index;
            setColors();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setColors() {
        if (colorIndexes == null) return;
        // Slots 0 to 3 form the state list; it is stored here and not applied until
        // drawableStateChanged.
        backGroundTintList = RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes));
        // The text and hint defaults are written back into their slots, so later recolors reuse
        // them.
        colorIndexes[4] = colorIndexes[4] != -1 ? colorIndexes[4] : RegionColorExtractor.DEFAULT_TEXT_INDEX;
        int c = RegionColorExtractor.getColor(region, colorIndexes[4]);
        setTextColor(BrandHelper.createStateList(RegionColorExtractor.getDisabledColor(c), c, c, c));
        colorIndexes[5] = colorIndexes[5] != -1 ? colorIndexes[5] : RegionColorExtractor.DEFAULT_TEXT_HINT;
        // The hint gets the same shape of list as the text: its derived disabled color first, then
        // hColor for the other three slots.
        int hColor = RegionColorExtractor.getColor(region, colorIndexes[5]);
        setHintTextColor(BrandHelper.createStateList(RegionColorExtractor.getDisabledColor(hColor), hColor, hColor, hColor));
        // The background list is applied through drawableStateChanged for the current state.
        refreshDrawableState();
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

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable background = getBackground();
        // The check is by type, so any GradientDrawable background gets a stroke and is never
        // tinted.
        if (background instanceof GradientDrawable) {
            if (backGroundTintList != null) {
                // Shape backgrounds get the state color as their stroke instead of a tint
                final int[] stateSet = getDrawableState();
                final int defColor = backGroundTintList.getDefaultColor();
                // For example, in a pressed state the list returns the pressed color, and only
                // states the list does not cover fall back to its default color.
                final int currentColor = backGroundTintList.getColorForState(stateSet, defColor);
                ((GradientDrawable) background).setStroke(DrawUtils.getImageSize(1), currentColor);
            }

        } else {
            // Every background that is not a shape is tinted, including when the list is still
            // null during construction.
            BrandHelper.tintBackground(this, backGroundTintList);
        }
    }

    private void onNewRegion() {
        setColors();
        invalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            // The region is refreshed from the intent on each show, and events are received only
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
