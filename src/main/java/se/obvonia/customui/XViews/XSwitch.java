/*
 * A SwitchCompat whose track, thumb and text are tinted from a region's colors and recolored when
 * the region changes. Construction and each return to a visible window read the region from the
 * hosting activity's intent and call setColors. While visible, the switch is registered on the
 * default EventBus, whose onEventMainThread handlers replace the region and recolor. setColors
 * resolves an on/off pair for track and thumb and a text color that has a derived disabled state.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XSwitch extends SwitchCompat{
    /**
     * The slots of colorIndexes follow this order: 0 is on, 1 is off, 2 is text.
     */
    int[]   attrIdxs = new int[] {
            R.styleable.XSwitch_regionColorOn,
            R.styleable.XSwitch_regionColorOff,
            R.styleable.XSwitch_regionColorText
    };
    private int[] colorIndexes;
    private Region region;

    public XSwitch(Context context) {
        super(context);
        init(context, null);
    }

    public XSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XSwitch, attrIdxs, RegionColorExtractor.DEFAULT_ACCENT_INDEX);
        // A -1 in the off slot is replaced by the fixed index 64 before any color lookup.
        if(colorIndexes != null && colorIndexes[1] == -1)
            colorIndexes[1] = 64;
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
            int[] onOffColors = RegionColorExtractor.resolveOnOffColors(region, colorIndexes);
            // Track and thumb get separate state lists, both built from the same on/off pair.
            setTrackTintList(RegionColorExtractor.createOnOffColorStateList(onOffColors));
            setThumbTintList(RegionColorExtractor.createOnOffColorStateList(onOffColors));
            // Writing the default back into slot 2 means later calls skip this check.
            colorIndexes[2] = colorIndexes[2] != -1 ? colorIndexes[2] : RegionColorExtractor.DEFAULT_TEXT_INDEX;
            int color = RegionColorExtractor.getColor(region, colorIndexes[2]);
            // Only the disabled state gets a derived color; the other three states share the text
            // color.
            setTextColor(BrandHelper.createStateList(RegionColorExtractor.getDisabledColor(color), color, color, color));
        }
    }

    public void onEventMainThread(NewRegionsFetchedEvent event) {
        // The event is ignored until a region is known; after that, the region with the same
        // regionId is taken from the new list.
        if(region != null) {
            region = ActivityX.findRegion(event.regions, region.regionId);
            onNewRegion();
        }
    }

    public void onEventMainThread(UpdateUIEvent event) {
        region = event.region;
        onNewRegion();
    }

    private void onNewRegion(){
        setColors();
        invalidate();
    }
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Registration follows window visibility, so a hidden switch gets no events; rereading the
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
