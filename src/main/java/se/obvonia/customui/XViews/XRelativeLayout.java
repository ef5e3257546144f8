/*
 * A RelativeLayout that paints its background from a region's color, keeps that color current
 * through EventBus events, can clip its children to a path, and exposes translation as fractions
 * of its own size. Construction and each return to a visible window read the region from the
 * hosting activity's intent and call setColors. While visible, the view is registered on the
 * default EventBus, so the two onEventMainThread handlers replace the region and recolor. An
 * explicit override color takes precedence over the region color, and the fraction setters share
 * one pre-draw listener to wait until the view has a size.
 */
package se.obvonia.customui.XViews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class XRelativeLayout extends RelativeLayout {
    /**
     * The order of these attributes fixes the slots of colorIndexes; slot 0 is the background
     * index read by setColors.
     */
    int[]   attrIdxs = new int[] {R.styleable.XRelativeLayout_regionColorBackground};
    private int[] colorIndexes;
    private Region region;
    private Path clippingPath;

    /**
     * When true, setColors paints colorOverride and ignores the region color entirely.
     */
    private boolean overrideColor;
    private int colorOverride;
    private float yFraction = 0f;
    private float xFraction = 0f;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    public XRelativeLayout(Context context) {
        super(context);
        init(context, null);
    }

    public XRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public XRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        colorIndexes = RegionColorExtractor.getColorIndexes(context, attrs, R.styleable.XRelativeLayout, attrIdxs, -1);
        // -1 is passed as the fallback, so a -1 in slot 0 means no background index was chosen:
        // colorIndexes becomes null, and setColors then changes the background only while an
        // override is active.
        if(colorIndexes != null && colorIndexes[0] == -1)
            colorIndexes = null;
        findRegionAndSetColors(context);
    }

    public void setClippingMask(Path path){
        clippingPath = path;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The clip is applied just before the children are drawn; View.draw paints the layout's
        // own background earlier, so the background stays unclipped. Passing null to
        // setClippingMask removes the clip on the next draw.
        if(clippingPath != null)
            canvas.clipPath(clippingPath);
        super.dispatchDraw(canvas);
    }


    private void findRegionAndSetColors(Context context) {
        // Only the context itself or one ContextWrapper layer is checked for an Activity; if none
        // is found, region and colors are left as they were.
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
            // If the intent has no such extra, region becomes null and is still handed to
            // RegionColorExtractor.getColor.
            region = (Region) act.getIntent().getSerializableExtra("key_region");
            setColors();
        }
    }

    private void setColors(){
        // Turning the override off while colorIndexes is null leaves the last override color on
        // screen.
        if(!overrideColor) {
            if (colorIndexes != null)
                setBackgroundColor(RegionColorExtractor.getColor(region, colorIndexes[0]));
        }
        else
            setBackgroundColor(colorOverride);
    }

    public void onEventMainThread(NewRegionsFetchedEvent event) {
        // Only a view that already has a region looks it up again, by regionId, in the freshly
        // fetched list.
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
        // Registration follows window visibility, so a hidden layout receives no events; rereading
        // the intent on each show picks up a region that changed in the meantime.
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

    public void setOverrideColor(boolean overrideColor, int colorOverride){
        this.overrideColor = overrideColor;
        this.colorOverride = colorOverride;
        setColors();
    }

    public void setYFraction(float fraction) {
        this.yFraction = fraction;

        // Height is 0 before the first layout, so the fraction is only stored here and applied
        // later by the pre-draw listener.
        if (getHeight() == 0) {
            // setXFraction shares this listener, so it re-applies both axes. The field is reset
            // when it runs, so a later deferral adds it again.
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing and clearing the listener before calling the setters lets them
                        // register a fresh one if a size is still 0.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        setXFraction(xFraction);
                        setYFraction(yFraction);
                        // Returning true lets the current frame go on drawing.
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }

        // Example: a height of 400 and a fraction of -0.25 give translationY -100.
        float translationY = getHeight() * fraction;
        setTranslationY(translationY);
    }

    public void setXFraction(float fraction) {
        this.xFraction = fraction;

        // Width is 0 before the first layout, so the stored fraction waits for the shared pre-draw
        // listener.
        if (getWidth() == 0) {
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        setXFraction(xFraction);
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }

        // Example: a width of 300 and a fraction of 1 give translationX 300, one full width to the
        // right.
        float translationX = getWidth() * fraction;
        setTranslationX(translationX);
    }

    public float getYFraction() {
        return this.yFraction;
    }

    public float getXFraction() {
        return this.xFraction;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
