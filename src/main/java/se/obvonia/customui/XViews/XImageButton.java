/*
 * Tints an image button with colors taken from the region stored in the hosting activity's intent.
 * Construction reads color indexes from layout attributes and resolves a first set of colors. Each
 * time the window becomes visible, the region is reloaded and the view joins the default EventBus,
 * and it leaves the bus when hidden. Region events swap the region and recolor the view. The
 * background gets a state list built from the clickable indexes, while the image gets a SRC_ATOP
 * filter whose color comes from a second state list for the current drawable state.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XImageButton extends AppCompatImageButton {

    /**
     * One color index per entry of attrIdxs, in the same order; slot 4 holds the drawable color.
     */
    private int[] colorIndexes;

    private Region region;
    /**
     * Stays null until setColors has run, and drawableStateChanged checks that before filtering
     * the image.
     */
    private ColorStateList tintList;
    private ColorStateList backGroundTintList;

    int[] attrIdxs = new int[]{
            R.styleable.XImageButton_regionColorEnabled,
            R.styleable.XImageButton_regionColorDisabled,
            R.styleable.XImageButton_regionColorPressed,
            R.styleable.XImageButton_regionColorFocused,
            R.styleable.XImageButton_regionColorDrawable
    };

    public XImageButton(Context context) {
        super(context);
        init(context, null);
    }


    public XImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }



    public XImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        // DEFAULT_BUTTON_INDEX is passed as the default index for this view's attributes.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XImageButton, attrIdxs, RegionColorExtractor.DEFAULT_BUTTON_INDEX);
        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        Activity act = null;
        // Resolve the hosting activity, possibly wrapped in a ContextWrapper
        if (context instanceof Activity) {
            act = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context ctx = ((ContextWrapper) context).getBaseContext();
            // Only one wrapper level is unwrapped; a deeper chain leaves act null, so no region is
            // read and no colors are set here.
            if (ctx instanceof Activity)
                act = (Activity) ctx;
        }
        if (act != null) {
            // If the intent carries no region, region becomes null and setColors still runs with
            // it.
            region = (Region) act.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors() {
        if (colorIndexes != null) {
            backGroundTintList = RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes));
            // An unset drawable index of -1 falls back to the default button text index, and the
            // result is written back into the array, so later recolors see a real index.
            colorIndexes[4] = colorIndexes[4] != -1 ? colorIndexes[4] : RegionColorExtractor.DEFAULT_BUTTON_TEXT_INDEX;
            int selectedColor = RegionColorExtractor.getColor(region, colorIndexes[4]);
            int disabledColor = RegionColorExtractor.getDisabledColor(selectedColor);
            tintList = BrandHelper.createStateList(disabledColor, selectedColor, selectedColor, selectedColor);
            // Picks the color for the current state once; later state changes are handled in
            // drawableStateChanged.
            int color = tintList.getColorForState(getDrawableState(), tintList.getDefaultColor());
            Drawable image = getDrawable();
            if (image != null)
                image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            BrandHelper.tintBackground(this, backGroundTintList);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs on every state change so that pressed, focused or disabled states show the matching
        // background color.
        BrandHelper.tintBackground(this, backGroundTintList);

        if (tintList != null) {
            int[] state = getDrawableState();
            int defaultColor = tintList.getDefaultColor();
            int color = tintList.getColorForState(state, defaultColor);
            Drawable image = getDrawable();
            if (image != null)
                image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void onEventMainThread(NewRegionsFetchedEvent event) {
        // Without a known region there is no id to look up, so the fetched list is ignored.
        if (region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent e) {
        // The event's region is taken as given, even when it is null.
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
                // Registering on every VISIBLE call can meet a subscriber that is already
                // registered; EventBus throws in that case, and the catch absorbs it.
                EventBus.getDefault().register(this);
            } catch (EventBusException ignored) {
            }
        } else {
            // Stops event delivery while the window is not visible.
            EventBus.getDefault().unregister(this);
        }
    }
}
