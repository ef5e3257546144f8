/*
 * Colors a radio button from the region found in the hosting activity's intent. The button's
 * compound drawable is tinted with a state list from the clickable color indexes, and the text
 * gets a state list built from one selected color and its disabled shade. The region is reloaded
 * each time the window becomes visible and is swapped by EventBus events while the view is
 * registered, and each change rebuilds both lists.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatRadioButton;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XRadioButton extends AppCompatRadioButton {

    /**
     * One index per entry of attrIdxs; slot 4 is the text color.
     */
    private int[] colorIndexes;

    private Region region;

    int[] attrIdxs = new int[]{
            R.styleable.XRadioButton_regionColorEnabled,
            R.styleable.XRadioButton_regionColorDisabled,
            R.styleable.XRadioButton_regionColorPressed,
            R.styleable.XRadioButton_regionColorFocused,
            R.styleable.XRadioButton_regionColorText
    };


    public XRadioButton(Context context) {
        super(context);
        init(context, null);
    }

    public XRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // DEFAULT_ACCENT_INDEX is passed as the default index for these attributes.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XRadioButton, attrIdxs, RegionColorExtractor.DEFAULT_ACCENT_INDEX);
        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity act = null;
        // Resolve the hosting activity, possibly wrapped in a ContextWrapper
        if (context instanceof Activity) {
            act = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context ctx = ((ContextWrapper) context).getBaseContext();
            // Only a single wrapper level is checked for an Activity.
            if (ctx instanceof Activity)
                act = (Activity) ctx;
        }
        if (act != null) {
            // With no extra in the intent, region becomes null before colors are resolved.
            region = (Region) act.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors() {
        if (colorIndexes != null) {

            ColorStateList csl = RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes));
            // Uses the AppCompat support tint so the state list also applies on platforms without
            // native button tinting.
            setSupportButtonTintList(csl);


            // A text index of -1 falls back to the default text index, and the result is stored in
            // the array.
            colorIndexes[4] = colorIndexes[4] != -1 ? colorIndexes[4] : RegionColorExtractor.DEFAULT_TEXT_INDEX;
            int selectedColor = RegionColorExtractor.getColor(region, colorIndexes[4]);
            int disabledColor = RegionColorExtractor.getDisabledColor(selectedColor);
            // Built from the disabled shade and three copies of the selected color, so the text
            // only changes color when it is disabled.
            setTextColor(BrandHelper.createStateList(disabledColor, selectedColor, selectedColor, selectedColor));
        }
    }

    public void onEventMainThread(NewRegionsFetchedEvent event) {
        // The current region's id drives the lookup, so nothing happens without one.
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent e) {
        // Assigned unconditionally, including null.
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
                // EventBus throws if the view is already registered; the catch absorbs that on
                // repeated VISIBLE calls.
                EventBus.getDefault().register(this);
            } catch (EventBusException ignored) {
            }
        } else {
            // Unregisters while the window is not visible.
            EventBus.getDefault().unregister(this);
        }
    }
}
