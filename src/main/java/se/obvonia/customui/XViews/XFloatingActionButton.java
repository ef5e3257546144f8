/*
 * Floating action button whose background follows a region's palette and whose icon is tinted with
 * the region's text color. It reads per-state color indexes from XML attributes, takes the region
 * from the hosting activity's intent and recolors. It re-reads the region and subscribes to the
 * default EventBus whenever its window becomes visible, and unsubscribes when hidden. The
 * background list is re-applied on every drawable state change.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.Log;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XFloatingActionButton extends FloatingActionButton {
    private static final String TAG = "XFloatingActionButton";
    private ColorStateList colorStateList;
    private Region region;
    private int regionID = -1;
    /**
     * Slots follow the attrIdxs order: 0 enabled, 1 disabled, 2 pressed, 3 focused, 4 text. Here
     * the text slot colors the icon, and -1 there means the default button text index.
     */
    private int[] colorIndexes;
    int[] attrIdxs = new int[]{
            R.styleable.XFloatingActionButton_regionColorEnabled,
            R.styleable.XFloatingActionButton_regionColorDisabled,
            R.styleable.XFloatingActionButton_regionColorPressed,
            R.styleable.XFloatingActionButton_regionColorFocused,
            R.styleable.XFloatingActionButton_regionColorText
    };
    /**
     * The log tag used by debug; setDebugTag replaces the class-name default.
     */
    private String tag = TAG;

    public XFloatingActionButton(Context context) {
        super(context);
        init(context, null);
    }

    public XFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setDebugTag(String tagg) {
        this.tag = tagg;
    }

    /**
     * Logs the message, then a label when the view's id matches one of three known layout ids.
     */
    private void debug(String s) {
        Log.d(tag, s);
        int currentID = getId();
        if (currentID == R.id.imageView)
            Log.d(tag, "ID = BORDER");
        else if (currentID == R.id.imageView2)
            Log.d(tag, "ID = TICKET BLOBB");
        else if (currentID == R.id.imageView3)
            Log.d(tag, "ID = ICON");
    }

    private void init(Context context, AttributeSet attrs) {
        // Unset attributes fall back to the button index, as in XButton.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XFloatingActionButton, attrIdxs, RegionColorExtractor.DEFAULT_BUTTON_INDEX);
        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity activity = null;
        // Unwraps at most one ContextWrapper layer to find the activity; without one, the region
        // and colors are left unchanged.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context realContext = ((ContextWrapper) context).getBaseContext();
            if (realContext instanceof Activity) {
                activity = (Activity) realContext;
            }
        }
        if (activity != null) {
            // A missing extra stores null, and setColors still runs with it.
            region = (Region) activity.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }


    /**
     * Writes slot 0 and recolors; any exception, including one from a null index array, is printed
     * and not rethrown.
     */
    public void setEnabledColorIndex(int index) {
        try {
            colorIndexes[0] = index;

            setColors();
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the icon color slot; passing -1 restores the default on the recolor.
     */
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
     * The background list is applied here for the current state, and again in drawableStateChanged.
     */
    private void setColors() {
        if (colorIndexes == null) return;
        colorStateList = RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes));
        // The default is written back into slot 4, so later calls keep it.
        colorIndexes[4] = colorIndexes[4] != -1 ? colorIndexes[4] : RegionColorExtractor.DEFAULT_BUTTON_TEXT_INDEX;
        int c = RegionColorExtractor.getColor(region, colorIndexes[4]);
        // Tint the icon with the text color
        DrawableCompat.setTint(DrawableCompat.wrap(getDrawable()), c);
        BrandHelper.tintBackground(this, colorStateList);
    }

    /**
     * Only a view that already holds a region looks up the fetched copy by its regionId.
     */
    public void onEventMainThread(NewRegionsFetchedEvent event) {
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent event) {
        // Takes the event's region unconditionally, even when none was held.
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
        // Re-applies the stored list so the background follows pressed, focused and enabled
        // changes.
        BrandHelper.tintBackground(this, colorStateList);

    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            // The intent is re-read on each show, so a region set while hidden still applies;
            // events arrive only while visible.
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
