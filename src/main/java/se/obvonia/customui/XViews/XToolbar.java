/*
 * A Toolbar whose background, title, subtitle, navigation icon and overflow icon take colors from
 * a region and follow region changes. Construction and each return to a visible window read the
 * region from the hosting activity's intent and run setColors. While visible, the toolbar is
 * registered on the default EventBus, whose onEventMainThread handlers replace the region and
 * recolor. The icon setters are overridden so that icons assigned later are tinted with the same
 * title color through brandDrawable.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XToolbar extends Toolbar {
    /**
     * The slots of colorIndexes follow this order: 0 is the background, 1 is the title and icon
     * color.
     */
    int[]   attrIdxs = new int[] {R.styleable.XToolbar_regionColorBackground, R.styleable.XToolbar_regionColorTitle};
    private int[] colorIndexes;
    private Region region;

    public XToolbar(Context context)
    {
        super(context);
        init(context, null);
    }

    public XToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public XToolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);

    }

    private void init(Context context, AttributeSet attrs) {
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XToolbar, attrIdxs, RegionColorExtractor.DEFAULT_MAIN_COLOR_INDEX);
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
            setBackgroundColor(RegionColorExtractor.getColor(region, colorIndexes[0]));
            // A -1 in the title slot is replaced with the default text index and written back, so
            // later setColors runs and brandDrawable see a real index.
            colorIndexes[1] = colorIndexes[1] != -1 ? colorIndexes[1] : RegionColorExtractor.DEFAULT_MAIN_COLOR_TEXT_INDEX;
            int color = RegionColorExtractor.getColor(region, colorIndexes[1]);
            setTitleTextColor(color);
            setSubtitleTextColor(color);
            // Icons already present are tinted here; icons set afterwards are tinted by the
            // overridden setters.
            BrandHelper.BrandDrawable(getNavigationIcon(),color);
            BrandHelper.BrandDrawable(getOverflowIcon(),color);
        }
    }

    private void brandDrawable(Drawable drawable){
        // colorIndexes is still null while the super constructor applies icons from XML
        if(colorIndexes != null && colorIndexes[1] != -1)
            BrandHelper.BrandDrawable(drawable, RegionColorExtractor.getColor(region, colorIndexes[1]));
    }

    @Override
    public void setNavigationIcon(Drawable icon) {
        // The drawable is tinted before the superclass stores and shows it.
        brandDrawable(icon);
        super.setNavigationIcon(icon);
    }

    @Override
    public void setNavigationIcon(int resId) {
        // With a resource id, the drawable only exists once super has loaded it, so it is fetched
        // and tinted afterwards.
        super.setNavigationIcon(resId);
        brandDrawable(getNavigationIcon());
    }

    @Override
    public void setOverflowIcon(Drawable icon) {
        brandDrawable(icon);
        super.setOverflowIcon(icon);
    }

    public void onEventMainThread(NewRegionsFetchedEvent event) {
        // Ignored until a region is known; after that, the region with the same regionId is taken
        // from the new list.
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
        // Registration follows window visibility, so a hidden toolbar gets no events; rereading
        // the intent on each show catches region changes made meanwhile.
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
