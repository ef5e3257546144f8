/*
 * A text view whose text colors, and optionally its background tint, come from a region and follow
 * region changes. Construction and each return to a visible window read the region from the
 * hosting activity's intent and run setColors. While visible, the view is registered on the
 * default EventBus, whose onEventMainThread handlers replace the region and recolor. setRegion
 * does the same for a caller-supplied region. The background tint list is kept in a field so that
 * drawableStateChanged can apply it again after each state change.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XTextView extends AppCompatTextView{
    /**
     * The slots of colorIndexes follow this order: 0 enabled, 1 disabled, 2 pressed, 3 focused, 4
     * background.
     */
    int[]   attrIdxs = new int[] {
            R.styleable.XTextView_regionColorEnabled,
            R.styleable.XTextView_regionColorDisabled,
            R.styleable.XTextView_regionColorPressed,
            R.styleable.XTextView_regionColorFocused,
            R.styleable.XTextView_regionColorBackground
    };
    private int[] colorIndexes;
    private Region region;
    private ColorStateList backGroundTintList;


    public XTextView(Context context) {
        super(context);
        init(context, null);
    }

    public XTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // No slot is forced to a value here; a -1 in slot 4 simply makes setColors skip the
        // background tint.
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XTextView, attrIdxs, RegionColorExtractor.DEFAULT_TEXT_INDEX);
        findRegionAndSetColors(context);
    }

    private void findRegionAndSetColors(Context context) {
        // Only one ContextWrapper layer is unwrapped; if no Activity is found, region and colors
        // stay as they were.
        Activity act = null;
        if(context instanceof Activity){
            act = (Activity) context;
        }
        else if(context instanceof ContextWrapper){
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if(baseContext instanceof Activity)
                act = (Activity) baseContext;
        }
        if(act != null) {
            region = (Region) act.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors(){
        if(colorIndexes != null) {
            // Without a background index, backGroundTintList keeps its earlier value, or null if
            // none was ever built, and drawableStateChanged still passes that value on.
            if(colorIndexes[4] != -1){
                int color = RegionColorExtractor.getColor(region, colorIndexes[4]);
                // Applied here for the current state; drawableStateChanged reapplies it on each state
                // change.
                backGroundTintList = BrandHelper.createStateList(RegionColorExtractor.getDisabledColor(color)
                        , RegionColorExtractor.getPressedColor(color)
                        , RegionColorExtractor.getFocusedColor(color)
                        , color);
                BrandHelper.tintBackground(this, backGroundTintList);

            }
            // Text colors for all states come from resolveClickableColors over every slot, whether
            // or not a background tint was set.
            setTextColor(RegionColorExtractor.createColorStateList(RegionColorExtractor.resolveClickableColors(region, colorIndexes)));
        }
    }

    public void onEventMainThread(NewRegionsFetchedEvent event) {
        // Ignored until a region is known; after that, the region with the same regionId is taken
        // from the new list.
        if(region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    /**
     * Sets the region directly; the next return to a visible window rereads the intent and
     * replaces it whenever an Activity is found.
     */
    public void setRegion(Region region){
        this.region = region;
        onNewRegion();
    }

    public void onEventMainThread(UpdateUIEvent event) {
        region = event.region;
        onNewRegion();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        BrandHelper.tintBackground(this, backGroundTintList);
    }

    private void onNewRegion(){
        setColors();
        invalidate();
    }
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Registration follows window visibility, so a hidden view gets no events; rereading the
        // intent on each show catches region changes made meanwhile.
        if(visibility == VISIBLE){
            findRegionAndSetColors(this.getContext());
            try{
                EventBus.getDefault().register(this);
            }catch(EventBusException e){
                //Note: EventBusException is thrown when EventBus is already registered..
            }
        }
        else
            EventBus.getDefault().unregister(this);
    }
}
