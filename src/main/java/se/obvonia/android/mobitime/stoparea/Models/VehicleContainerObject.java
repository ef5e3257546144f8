/*
 * Keeps one vehicle's presence on a Google map: a flat, rotated marker drawn as an arrow when
 * moving or a circle when still, a second marker showing the line name with a lateness image, and
 * a polyline tail of its coordinates while selected. init(map) creates both markers and must run
 * before update() does anything, since update(), the tail and the padded label position all use
 * the stored marker and map. update() is called repeatedly with the current time; it fades the
 * marker by the age of the last report, hides everything once too old, and refreshes position,
 * icon, label and tail. Icon bitmaps come from static helpers sharing one Paint and one cached
 * arrow Path, and cleanUp() or cleanUpMarkers() take everything off the map.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.Interval;
import se.obvonia.util.XUtils;

public class VehicleContainerObject {

    /**
     * Base marker dimensions, always scaled by DrawUtils.getImageSize before use; a still vehicle
     * uses the width for both sides, a moving one gets the taller canvas for its arrow, and
     * convertPadding shifts the label by half the scaled width.
     */
    private static final int MARKER_BITMAP_SIZE_WIDTH = 16;
    private static final int MARKER_BITMAP_SIZE_HEIGHT = 24;

    /**
     * Guards the four icon maps while clear() recycles their bitmaps and empties them.
     */
    private static final Object LOCK = new Object();

    private static final IntegerMap	vehicleImagesStillSelected = new IntegerMap();
    private static final IntegerMap vehicleImagesMovingSelected = new IntegerMap();
    private static final IntegerMap vehicleImagesStill = new IntegerMap();
    private static final IntegerMap vehicleImagesMoving = new IntegerMap();

    /**
     * Age window in milliseconds, compared against timeMS minus vehicle.time in update() and
     * passed with the alpha bounds to Interval.convert to turn report age into opacity.
     */
    public static final long AGE_START	= 65000;
    public static final long AGE_END	= 120000;

    /**
     * Opacity on a 0 to 255 scale: an unselected marker starts at ALPHA_MAX (150/255, about 0.59
     * as the float the map API takes), and any computed alpha at or below ALPHA_MIN hides the
     * marker.
     */
    public static final int ALPHA_MAX	= 150;
    public static final int ALPHA_MIN	= 32;

    /**
     * Shared by drawStill and drawMoving, which each set style and colour before drawing because
     * the previous call leaves its settings behind.
     */
    private static final Paint paint = new Paint();
    /**
     * Arrow outline built on the first drawMoving call from that canvas's size and reused for
     * every later arrow.
     */
    private static Path path;

    /**
     * Lateness type the label bitmap was last built for; the label is only redrawn when
     * getLatenessType() differs from it.
     */
    private int currentDeviation = Integer.MIN_VALUE;
    /**
     * Icon type last applied, letting setNewIcon skip redraws while the speed keeps the same type;
     * NONE makes the next change always redraw.
     */
    private MARKER_ICON currentMarkerIcon = MARKER_ICON.NONE;

    public Vehicle vehicle;
    public Marker marker;
    public Marker vehicleNumber;
    public Polyline tail;

    /**
     * Buffer returned by toList(); its contents are replaced on every call.
     */
    private ArrayList<LatLng> list = new ArrayList();
    private GoogleMap map;

    /**
     * Leaves marker and map unset, so update() and the icon setters do nothing until init is
     * called.
     */
    public VehicleContainerObject(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public VehicleContainerObject(Vehicle vehicle, GoogleMap map) {
        this.vehicle = vehicle;
        init(map);
    }

    public void init(GoogleMap map)  {
        init(map, false);
    }

    /**
     * Hashes line name, destination and departure time concatenated into one string; returns -1
     * once cleanUp has dropped the vehicle.
     */
    public int getID()  {
        if ( vehicle != null )  {
            return  (vehicle.lineName+vehicle.lineTowards+vehicle.deptime).hashCode();
        } else  {
            return -1;
        }
    }

    /**
     * Adds the vehicle marker and the label marker to the given map, both hidden unless
     * markerVisible is true; the map is kept for later tails and label positioning.
     */
    public void init(GoogleMap map, boolean markerVisible)  {
        if ( vehicle != null ) {

            this.map = map;

            BitmapDescriptor desc;
            Bitmap bmp;

            MarkerOptions options = new MarkerOptions();
            MarkerOptions numberOptions = new MarkerOptions();

            LatLng coord;
            // If reading the coordinate throws, both markers start at 0,0 until update() supplies
            // a position.
            try {
                coord = vehicle.coords.get(-1);
            }
            catch(ArrayIndexOutOfBoundsException e) {
                coord = new LatLng(0, 0);
            }

            options.visible(markerVisible);
            numberOptions.visible(markerVisible);
            options.position(coord);
            // convertPadding projects through this.map, which is why map is assigned before this
            // point.
            numberOptions.position(convertPadding(coord));

            options.flat(true);
            // A flat marker lies on the map surface, so this rotation turns with the map rather
            // than the screen.
            options.rotation(vehicle.course);
            options.alpha(ALPHA_MAX / 255f);
            options.zIndex(1);
            options.icon(getBitmapDescriptor(false));


            numberOptions.zIndex(1);
            this.marker = map.addMarker(options);
            this.marker.setAlpha(ALPHA_MAX / 255f);
            numberOptions.flat(true);

            // The label bitmap is null when there is no lateness type, no image or a drawing
            // error; the label marker is then added hidden. The bitmap is recycled once wrapped in
            // a descriptor.
            bmp = getLineDevBitmap(vehicle);
            if ( bmp != null ) {
                desc = BitmapDescriptorFactory.fromBitmap(bmp);
                numberOptions.icon(desc);
                bmp.recycle();
            } else  {
                numberOptions.visible(false);
            }
            this.vehicleNumber = map.addMarker(numberOptions);
        }
    }

    /**
     * Forces a redraw with the selected border even when the icon type is unchanged, which
     * setNewIcon alone would skip.
     */
    public void onSelected()    {
        if ( vehicle != null ) {
            setNewIconForced(vehicle.speed, true);
        }
    }

    public void onUnselected()  {
        if ( vehicle != null ) {
            setNewIconForced(vehicle.speed, false);
        }
    }

    /**
     * A selected vehicle is always fully opaque; an unselected one gets its alpha from report age,
     * and the ALPHA_MIN test decides between refreshing everything and hiding everything.
     */
    public void update(long timeMS, boolean isSelected)	{
        if ( marker != null ) {


            int alpha = 255;
            if ( !isSelected )  {
                // Receives the age with the AGE_START to AGE_END window and the ALPHA_MAX to 0
                // range, ending at 0 for the oldest reports.
                alpha = (int) Interval.convert(timeMS - vehicle.time, AGE_START, AGE_END, ALPHA_MAX, 0);
            }

            //Dont show if not in the predefined age interval.
            if (alpha > ALPHA_MIN) {

                //if vehicle needs to be visible, make sure it is.
                if (!marker.isVisible())
                    marker.setVisible(true);

                //Update position, color (speed) etc.
                LatLng coord = null;

                // A throw leaves coord null, which hides both markers below while icon, rotation
                // and alpha are still refreshed.
                try {
                    coord = vehicle.coords.get(-1);
                    //No catches means coord is never null, except if there was never good coordinates.
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                if (coord != null) {
                    marker.setPosition(coord);
                    // Also shows or hides the label depending on selection.
                    updateLineAndDev(coord, isSelected);
                } else {
                    marker.setVisible(false);
                    if (vehicleNumber != null) {
                        vehicleNumber.setVisible(false);
                    }
                }

                // Only redraws when speed switches between moving and still; selection changes go
                // through onSelected and onUnselected.
                setNewIcon(vehicle.speed, isSelected);
                marker.setRotation(vehicle.course);

                // Centres the icon on its position so the rotation turns it about its middle.
                marker.setAnchor(0.5f, 0.5f);

                marker.setAlpha((float) alpha / 255f);

                if (isSelected) {

                    // Built once per selection in vehicle.colors[7] at zIndex 2, above the markers
                    // at 1; later updates only replace its points.
                    if (tail == null) {
                        //If new tail, set it up.
                        PolylineOptions options = new PolylineOptions();
                        options.color(vehicle.colors[7]);
                        options.width(DrawUtils.getImageSize(4));
                        options.geodesic(false);
                        options.addAll(toList());
                        //Above vehicles
                        options.zIndex(2.0f);
                        tail = map.addPolyline(options);
                    } else {
                        //Update existing tail
                        tail.setPoints(toList());
                    }
                } else {
                    //Remove existing tail;
                    if (tail != null) {
                        // Clearing the field makes the next selection build a fresh polyline.
                        tail.remove();
                        tail = null;
                    }
                }
            }
            else    {
                //Else hide the marker
                if (marker.isVisible()) {
                    // Runs only while the marker is still visible, so hiding and tail removal
                    // happen once per fade-out.
                    marker.setVisible(false);
                    vehicleNumber.setVisible(false);
                    if (tail != null) {
                        tail.remove();
                        tail = null;
                    }
                }
            }
        }
    }

    /**
     * Reads the coordinate itself; if that read throws, nothing is changed.
     */
    public void updateLineAndDev(boolean isSelected) {
        try {
            updateLineAndDev(vehicle.coords.get(-1), isSelected);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * Hides the label when selected or without a coordinate; otherwise rebuilds its bitmap if the
     * lateness type changed and moves it beside the vehicle.
     */
    private void updateLineAndDev(LatLng coord, boolean isSelected) {

        if ( vehicleNumber == null )
            return;

        if ( coord == null )    {
            vehicleNumber.setVisible(false);
            return;
        }

        if ( !isSelected )  {
            // Draw line & deviation
            if (vehicle.getLatenessType() != currentDeviation) {
                Bitmap bmp = getLineDevBitmap(vehicle);
                // currentDeviation is left unchanged here, so the build is attempted again on the
                // next call.
                if ( bmp == null )  {
                    vehicleNumber.setVisible(false);
                    return;
                } else  {
                    BitmapDescriptor desc = BitmapDescriptorFactory.fromBitmap(bmp);
                    vehicleNumber.setIcon(desc);
                    bmp.recycle();
                    currentDeviation = vehicle.getLatenessType();
                }
            }

            //Set position, add some padding on the right for appearance.
            if (!vehicleNumber.isVisible())
                vehicleNumber.setVisible(true);
            // Recomputed on each update because the screen-space padding depends on the current
            // projection and zoom.
            vehicleNumber.setPosition(convertPadding(coord));

        }
        else {
            if (vehicleNumber.isVisible())
                vehicleNumber.setVisible(false);
        }
    }

    /**
     * Copies every coordinate, index 0 through size minus 1, into the shared buffer for the
     * polyline.
     */
    private List<LatLng> toList() {
        list.clear();
        for(int i=0; i<vehicle.coords.size(); i++)	{
            list.add(vehicle.coords.get(i));
        }

        return list;
    }

    public void setNewIcon(short speed, boolean selected)	{
        setNewIcon(speed > 0 ? MARKER_ICON.MOVING : MARKER_ICON.STILL, selected);
    }

    /**
     * Compares only the icon type; a selection change with the same type needs setNewIconForced.
     */
    public void setNewIcon(MARKER_ICON markerIcon, boolean selected)	{
        //One call for each, due to only selected colors is different.
        if ( markerIcon != currentMarkerIcon )	{
            setNewIconForced(markerIcon, selected);
        }
    }

    public void setNewIconForced(short speed, boolean selected)	{
        setNewIconForced(speed > 0 ? MARKER_ICON.MOVING : MARKER_ICON.STILL, selected);
    }

    /**
     * The bitmap is drawn from vehicle.speed itself; markerIcon is only recorded as the current
     * type.
     */
    private void setNewIconForced(MARKER_ICON markerIcon, boolean selected)	{
        if ( marker != null ) {
            BitmapDescriptor bitmapDescriptor = getBitmapDescriptor(selected);
            marker.setIcon(bitmapDescriptor);
            currentMarkerIcon = markerIcon;
        }
    }

    /**
     * Recycles the bitmap right after wrapping it, so each call draws a fresh one.
     */
    private BitmapDescriptor getBitmapDescriptor(boolean selected)	{
        Bitmap bmp = getBitmap(vehicle, selected);
        BitmapDescriptor desc = BitmapDescriptorFactory.fromBitmap(bmp);
        bmp.recycle();
        return desc;
    }

    /**
     * Lays out the line name plus a space in bold text on the left and the lateness image on the
     * right: width is text width plus image width, height the larger of image and text height.
     * Returns null for a lateness type of Integer.MIN_VALUE, a missing image or any exception;
     * callers recycle the result.
     */
    private static Bitmap getLineDevBitmap(Vehicle vehicle) {

        XPaint paint = new XPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(DrawUtils.getTextSize(14));
        paint.setFakeBoldText(true);

        try {
            if (vehicle.getLatenessType() != Integer.MIN_VALUE) {

                Bitmap bitmap = DrawUtils.getResourceImage(DrawUtils.RES_RTIMAGE[vehicle.getLatenessType()]);
                if (bitmap != null) {

                    String lineName = vehicle.lineName + " ";

                    int textWidth = (int) paint.measureText(lineName);
                    int width = textWidth + bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int textHeight = paint.getTextHeight();

                    /*
                    * Draw strings
                    */
                    Bitmap newBitmap = Bitmap.createBitmap(width, height > textHeight ? height : textHeight, Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(newBitmap);

                    drawLineDevBitmap(canvas, bitmap, lineName, textWidth, height, paint);

                    return newBitmap;
                }
            }
        }
        catch(Exception e)  {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both parts are centred on the canvas's vertical middle: the text baseline sits a quarter
     * text height below it, the image top half the image height above it. For a 40-pixel canvas
     * and 40-pixel image, y is 20 and the image is drawn at top 0, x = textWidth.
     */
    private static void drawLineDevBitmap(Canvas canvas, Bitmap bitmap, String lineName, int textWidth, int height, XPaint paint) {

        int y = canvas.getHeight() / 2;

        //X pos is automatically 0 as begins left.
        canvas.drawText(lineName, 0, y + (paint.getTextHeight() / 4), paint);

        canvas.drawBitmap(bitmap, textWidth, y - (height / 2), paint);

    }

    /**
     * Fills a circle spanning the canvas width. When selected, a full circle in the border colour
     * goes first and a smaller fill circle on top leaves a ring; a 32-pixel canvas gives centre
     * and radius 16 (integer division, so width 33 also gives 16), and a 4-pixel margin leaves
     * fill radius 12.
     */
    private static void drawStill(Canvas canvas, int colorFill, int colorBorder, boolean selected)	{

        float cXY = canvas.getWidth() / 2;
        float rFill = cXY;

        //Antialiasing
        paint.setAntiAlias(true);

        if ( selected )	{

            //Get size margin
            int sMargin = DrawUtils.getImageSize(2);

            paint.setStyle(Style.FILL);
            paint.setColor(colorBorder);
            // Stroke width does not affect FILL drawing; the ring comes from the smaller second
            // circle.
            paint.setStrokeWidth(sMargin);

            canvas.drawCircle(cXY, cXY, rFill, paint);

            rFill = cXY-sMargin;
        }
        else	{
            paint.setStyle(Style.FILL);
        }

        paint.setColor(colorFill);
        canvas.drawCircle(cXY, cXY, rFill, paint);
    }

    /**
     * Fills the cached arrow in the fill colour and, when selected, strokes the same path in the
     * border colour on top.
     */
    private static void drawMoving(Canvas canvas, int colorFill, int colorBorder, boolean isSelected)	{

        //The size distance of each line off the center.
        float sizeDef = DrawUtils.getImageSize(2);

        if ( path == null )	{

            //Scale that decides acuteness of the arrow.
            float scale;

            //Scale for triangle (less than 1 makes them butt, more than 1 crosses them).
            scale = 4f;

            //Get dimension of provided canvas.
            float width = canvas.getWidth();
            float height = canvas.getHeight();

            // For a 32 by 48 canvas, widthD2 is 16 and yOffset 12, so the path runs (0,48),
            // (16,36), (32,48), (16,0): an upward arrowhead with a notch cut into its base.
            float widthD2 = width/2f;
            float yOffset = height/scale;

            path = new Path();

            //This specifies the constant values. Start in the botton left.
            path.moveTo(0, height);
            //Bottom middle.
            path.lineTo(widthD2, height-yOffset);
            //Bottom right
            path.lineTo(width, height);
            //Middle North
            path.lineTo(widthD2, 0);
            path.close();
        }

        paint.setStyle(Style.FILL);
        paint.setAntiAlias(true);
		/*
		 *
		 *  LINE COLOR
		 *
		 */
        paint.setColor(colorFill);

        LogUtils.d("Color", Integer.toHexString(colorFill));

        //Create vector path.
        canvas.drawPath(path, paint);

        //If selected draw the line around.
        if ( isSelected )	{
            // Half the stroke lies outside the path, and where the path touches the canvas edges
            // that part is clipped.
            paint.setStyle(Style.STROKE);

            //Line color.
            paint.setColor(colorBorder);

            //Set stroke to match vehicle
            paint.setStrokeWidth(DrawUtils.getImageSize(2));

            //Only draw the extra line, when the drawPath is on scope.
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Returns a new bitmap owned by the caller: an arrow on a width by height canvas when speed is
     * positive, otherwise a circle on a width-square canvas, filled with vehicle.colors[4] and
     * bordered in black.
     */
    public static Bitmap getBitmap(Vehicle vehicle, boolean selected) {
        Bitmap bitmap;
        int fillColor 	=  vehicle.colors[4];
        int strokeColor	= 	Color.BLACK;

        if ( vehicle.speed > 0 )	{
            int w = DrawUtils.getImageSize(MARKER_BITMAP_SIZE_WIDTH);
            int h = DrawUtils.getImageSize(MARKER_BITMAP_SIZE_HEIGHT);
            bitmap = Bitmap.createBitmap(w, h, Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            drawMoving(canvas, fillColor, strokeColor, selected);
        } else	{
            int size = DrawUtils.getImageSize(MARKER_BITMAP_SIZE_WIDTH);
            bitmap = Bitmap.createBitmap(size, size, Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            drawStill(canvas, fillColor, strokeColor, selected);
        }

        return bitmap;
    }

    /**
     * Under LOCK, recycles every Bitmap value in each of the four icon maps and then empties them;
     * values of other types are skipped.
     */
    public static void clear()	{
        //Clear old icons
        synchronized (LOCK) {
            Object[] values;

            values = vehicleImagesStillSelected.values();
            for (int i = values.length - 1; i >= 0; i--) {
                if (values[i] instanceof Bitmap) {
                    ((Bitmap) values[i]).recycle();
                }
            }
            vehicleImagesStillSelected.clear();

            values = vehicleImagesMovingSelected.values();
            for (int i = values.length - 1; i >= 0; i--) {
                if (values[i] instanceof Bitmap) {
                    ((Bitmap) values[i]).recycle();
                }
            }
            vehicleImagesMovingSelected.clear();

            values = vehicleImagesStill.values();
            for (int i = values.length - 1; i >= 0; i--) {
                if (values[i] instanceof Bitmap) {
                    ((Bitmap) values[i]).recycle();
                }
            }
            vehicleImagesStill.clear();

            values = vehicleImagesMoving.values();
            for (int i = values.length - 1; i >= 0; i--) {
                if (values[i] instanceof Bitmap) {
                    ((Bitmap) values[i]).recycle();
                }
            }
            vehicleImagesMoving.clear();
        }
    }

    /**
     * Also drops the vehicle, after which getID returns -1 and the selection and update methods do
     * nothing.
     */
    public void cleanUp() {

        if ( marker != null )   {
            marker.remove();
            marker = null;
        }

        if ( tail != null ) {
            tail.remove();
            tail = null;
        }

        if ( vehicleNumber != null ) {
            vehicleNumber.remove();
            vehicleNumber = null;
        }

        map =  null;
        vehicle = null;
    }

    /**
     * Keeps the vehicle so init can run again with a map; resetting currentMarkerIcon to NONE
     * makes the next setNewIcon redraw.
     */
    public void cleanUpMarkers() {

        if ( marker != null ) {
            marker.remove();
            marker = null;
        }

        if ( tail != null ) {
            tail.remove();
            tail = null;
        }

        if ( vehicleNumber != null ) {
            vehicleNumber.remove();
            vehicleNumber = null;
        }

        map =  null;
        currentMarkerIcon = MARKER_ICON.NONE;
    }

    /**
     * True when m is either the vehicle marker or its label, so a click on either counts for this
     * vehicle; the tail is not checked.
     */
    public boolean onMarkerClick(Marker m) {
        if ( m != null )    {
            if ( m.equals(marker) ) {
                return true;
            } else if ( m.equals(vehicleNumber)) {
                return true;
            }
        }
        return false;
    }

    public enum MARKER_ICON	{
        NONE,
        MOVING,
        STILL,
    }

    /**
     * Moves coord half a scaled marker width right in screen pixels and projects back to latitude
     * and longitude; a 32-pixel width places the label 16 pixels right of the vehicle. A null
     * reverse projection keeps the original coordinate.
     */
    private LatLng convertPadding(LatLng coord) {
        Point screenPos = map.getProjection().toScreenLocation(coord);
        screenPos.x += DrawUtils.getImageSize(MARKER_BITMAP_SIZE_WIDTH)/2;
        LatLng padLoc = map.getProjection().fromScreenLocation(screenPos);
        if ( padLoc != null )  {
            coord = padLoc;
        }
        return coord;
    }

    /**
     * Containers are equal when their vehicles are equal by XUtils.equals, whatever their markers
     * or map.
     */
    @Override
    public boolean equals(Object o) {

        if (o == this)
            return true;

        if (o instanceof VehicleContainerObject) {
            VehicleContainerObject other = (VehicleContainerObject) o;

            return  (XUtils.equals(vehicle, other.vehicle));
        }
        return false;
    }
}
